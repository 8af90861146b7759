/*
 * Process-wide singleton that merges command-line options and variables into one Inputs view.
 * parseCommandLineArgs builds a CommandLineParser, feeds its options and then its variables into
 * lazily created Options and Variables objects, and gathers their errors into one shared, ordered
 * message set. Many accessors return false, null or empty results until parseCommandLineArgs,
 * loadOptions or loadVariables has set the initialized flag. Parser-derived queries check for a
 * parser instead, since loadOptions and loadVariables set the flag without creating one.
 */
package com.oracle.cie.nextgen.common.inputs.impl;

import com.oracle.cie.nextgen.common.NLS;
import com.oracle.cie.nextgen.common.inputs.apis.Input;
import com.oracle.cie.nextgen.common.inputs.apis.Inputs;
import com.oracle.cie.nextgen.common.inputs.apis.Option;
import com.oracle.cie.nextgen.common.inputs.apis.Options;
import com.oracle.cie.nextgen.common.inputs.apis.Variable;
import com.oracle.cie.nextgen.common.inputs.apis.Variables;
import com.oracle.cie.nextgen.common.inputs.enums.OperationModeType;
import com.oracle.cie.nextgen.common.inputs.parser.CommandLineParser;
import com.oracle.cie.nextgen.common.utils.Util;
import com.oracle.xmlns.oui.options.ContextEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InputsImpl implements Inputs {
	/**
	 * Holds the shared instance. reset replaces it with a new object, so a reference cached before
	 * the reset keeps the old state.
	 */
	private static Inputs inputs = new InputsImpl();
	
	private CommandLineParser _cmdParser;
	private Options options;
	private Variables variables;
	/**
	 * Insertion-ordered set, so a repeated message appears once and messages keep the order they
	 * were added in.
	 */
	private Set<String> _errMsgs;
	private boolean initialized = false;
	
	private InputsImpl() {
		options = new OUIOptions();
	}
	
	public static Inputs getInstance() {
		return inputs;
	}
	
	public void reset() {
		inputs = new InputsImpl();
	}
	
	/**
	 * Returns the current shared instance rather than a copy, so only one Inputs object is handed
	 * out.
	 */
	public Inputs clone() {
		return getInstance();
	}
	
	/**
	 * Processes options with no command-line map and with invalid arguments ignored, then marks
	 * the object initialized without creating a parser.
	 */
	public void loadOptions() throws InputHandlerException {
		getOptions().processCommandLine(null, true);
		initialized = true;
	}
	
	public void loadVariables() throws InputHandlerException {
		getVariables().processCommandLine(null, true);
		initialized = true;
	}
	
	@Override
	public boolean parseCommandLineArgs(String[] args) throws InputHandlerException {
		return parseCommandLineArgs(args, false);
	}
	
	/**
	 * The parser is created and the flag set before isHelpRequested is consulted, because that
	 * method returns false while uninitialized. ignoreInvalidArgs is read from the parsed
	 * arguments themselves. Option and unknown-argument errors are skipped when help is requested.
	 * Variables are processed only when processOnlyOptions is false. A help request clears all
	 * messages and returns true. Otherwise the result is true only if the message set is empty,
	 * and that set includes messages left from earlier calls because it is not cleared here.
	 */
	@Override
	public boolean parseCommandLineArgs(String[] args, boolean processOnlyOptions) throws InputHandlerException {
		_cmdParser = new CommandLineParser(args, processOnlyOptions);
		initialized = true;
		
		boolean ignoreInvalidArgs = _cmdParser.isOptionPassed("ignoreInvalidArgs" ,true);
		boolean optionSetup = getOptions().processCommandLine(_cmdParser.getOptions(), ignoreInvalidArgs);
		
		//validate the option arguments
		if(!isHelpRequested()){
			
			if(_cmdParser.isInvalidArgsPassed() && !ignoreInvalidArgs){
				String errMsg = NLS.getMsg("invalid.arguments", Util.getString(_cmdParser.getInvalidArgs()));
				getErrorMessages().add(errMsg);
			}
			
			if(!optionSetup) {
				getErrorMessages().addAll(getOptions().getErrorMessages());
			}
		}
		
		if(!processOnlyOptions){
			boolean varSetup = getVariables().processCommandLine(_cmdParser.getVariables(), ignoreInvalidArgs, isHelpRequested());
			if(!varSetup) {
				getErrorMessages().addAll(getVariables().getErrorMessages());
			}
		}
		
		if(isHelpRequested()) {
			getErrorMessages().clear();
			return true;
		}
		
		return Util.isEmpty(getErrorMessages());
	}

	@Override
	public Map<String, Option> getValidOptions() {
		return getOptions().getValidOptions();
	}
	
	@Override
	public Map<String, Variable> getValidVariables() {
		return getVariables().getValidVariables();
	}
	
	@Override
	public Map<String, Variable> getInstallerVariables() {
		return getVariables().getInstallerVariables();
	}

	@Override
	public Map<String, Variable> getProductVariables() {
		return getVariables().getProductVariables();
	}

	@Override
	public Map<String, Variable> getComponentVariables() {
		
		return getVariables().getComponentVariables();
	}
	
	@Override
	public boolean setVariable(String name, Object value) {
		if(!initialized()) return false;
		
		return getVariables().setVariable(name, value);
	}
	
	@Override
	public boolean setVariables(Map<String, Object> vars) {
		if(!initialized()) return false;
		
		return getVariables().setVariables(vars);
	}

	@Override
	public boolean updateVariable(String name, String value) {
		if(!initialized()) return false;
		
		return getVariables().updateVariable(name, value);
	}

	@Override
	public boolean updateVariables(Map<String, String> variables) {
		if(!initialized()) return false;
		
		return getVariables().updateVariables(variables);
	}

	@Override
	public boolean isHelpRequested() {
		if(!initialized()) return false;
		
		return getOptions().isHelpRequested();
	}
	
	@Override
	public Map<String, String> getOptionsHelpDetails() {
		if(!initialized()) return new HashMap<String, String>(0);
		return getOptions().getHelpDetails();
	}
	
	/**
	 * Option entries go in first, so a variable with the same key overwrites the option's help
	 * text. That key keeps the position where it was first inserted.
	 */
	@Override
	public Map<String, String> getHelpDetails() {
		if(!initialized()) return new HashMap<String, String>(0);
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.putAll(getOptions().getHelpDetails());
		map.putAll(getVariables().getHelpDetails());
		return map;
	}
	
	/**
	 * Options is built in the constructor and rebuilt here only if it is null; Variables is first
	 * created by its own getter on first use.
	 */
	@Override
	public Options getOptions() {
		if(options == null) options = new OUIOptions();
		return options;
	}

	@Override
	public Variables getVariables() {
		if(variables == null) variables = new OUIVariables();
		return variables;
	}

	/**
	 * Option keys take precedence. Any other key falls through to the variables lookup, which may
	 * return null.
	 */
	@Override
	public Input getInput(String key) {
		if(!initialized()) return null;
		
		if(getOptions().isOptionKey(key)) {
			return getOptions().getOption(key);
		}
		
		return getVariables().getVariable(key);
	}

	@Override
	public Input getOptionInput(String option) {
		return getOptions().getOption(option);
	}

	@Override
	public Input getVariableInput(String variable) {
		return getVariables().getVariable(variable);
	}

	@Override
	public Set<String> getErrorMessages() {
		if(_errMsgs == null) _errMsgs = new LinkedHashSet<String>();
		return _errMsgs;
	}

	@Override
	public String getCommandLineUsageHelp() {
		return "install.sh [-option] [-option optValue] [variable=value] [variable={value1,value2,...,valueN}]";
	}

	@Override
	public boolean setOption(String name) {
		if(!initialized()) return false;
		
		return setOption(name, null);
	}

	/**
	 * Clears earlier messages first, so after a failure getErrorMessages holds only the errors
	 * reported by the Options object for this call.
	 */
	@Override
	public boolean setOption(String name, String value) {
		if(!initialized()) return false;
		
		getErrorMessages().clear();
		
		if(getOptions().setOption(name, value)) return true;
		
		getErrorMessages().addAll(getOptions().getErrorMessages());
		
		return false;
	}

	@Override
	public boolean isPostInstallOperation() {
		if(!initialized()) return false;
		
		return getOptions().isPostInstallOperation();
	}
	
	@Override
	public ContextEnum getInstallContext() {
		if(!initialized()) return null;
		
		return getOptions().getInstallContext();
	}
	
	/**
	 * Returns an empty map when no parser exists, which is the case before parsing or after only
	 * loadOptions or loadVariables.
	 */
	@Override
	public Map<String, String> getJVMProperties() {
		if(_cmdParser != null) {
			return _cmdParser.getJVMProperties();
		}
		return new HashMap<String, String>(0);
	}

	@Override
	public Set<String> getJVMOptions() {
		if(_cmdParser != null) {
			return _cmdParser.getJVMOptions();
		}
		return new HashSet<String>(0);
	}

	@Override
	public boolean isOptionSet(String option) {
		if(!initialized()) return false;
		
		Option foundOption = getOptions().getOption(option);
		
		if(foundOption != null) {
			return foundOption.isValueSet();
		}
		
		return false;
	}
	
	@Override
	public OperationModeType getOperationModeType() {
		if(!initialized()) return null;
		
		return getOptions().getOperationModeType();
	}
	
	@Override
	public String getOptionPrefix() {
		return getOptions().getOptionPrefix();
	}

	/**
	 * Returns false when no parser exists, even if the input was set by other means.
	 */
	@Override
	public boolean passedAsCmdLine(String inputName) {
		if(_cmdParser != null) {
			return _cmdParser.isInputPresent(inputName, true);
		}
		return false;
	}

	@Override
	public String getStringValue(String inputName) {
		if(!initialized()) return null;
		
		Input input = getInput(inputName);
		
		if(input != null) return input.getStringValue();
		
		return null;
	}
	
	/**
	 * Gives an empty set until parseCommandLineArgs has created a parser.
	 */
	@Override
	public Set<String> getCommandLineOptions() {
		if(_cmdParser == null) return new HashSet<String>(0);
		return _cmdParser.getOptions().keySet();
	}
	
	@Override
	public Set<String> getCommandLineVariables() {
		if(_cmdParser == null) return new HashSet<String>(0);
		return _cmdParser.getVariables().keySet();
	}
	
	private boolean initialized() {
		return initialized;
	}

	/**
	 * Does not check the initialized flag. When the object is uninitialized, getOperationModeType
	 * returns null, and that null is passed to the variables check. Failure messages are appended
	 * to the shared set without clearing earlier ones.
	 */
	@Override
	public boolean validateMandatoryVariables() {
		if(getVariables().validateMandatoryVariables(getOperationModeType())) {
			return true;
		}
		else {
			getErrorMessages().addAll(getVariables().getErrorMessages());
			return false;
		}
	}

	@Override
	public void unsetVariable(String name) {
		if(initialized()) {
			getVariables().unsetVariable(name);	
		}
	}
	
	/**
	 * Lists the parser's rejected arguments first, followed by names the Options object did not
	 * recognize. It reads _cmdParser directly, so parseCommandLineArgs must have run first.
	 */
	@Override
    public List<String> getInvalidArgs() {
        List<String> unknown = new ArrayList<String>();
        unknown.addAll(_cmdParser.getInvalidArgs());
        unknown.addAll(options.getUnknownInputs());
        return unknown;
    }
}
