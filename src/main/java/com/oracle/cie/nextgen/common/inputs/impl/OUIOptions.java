package com.oracle.cie.nextgen.common.inputs.impl;

import com.oracle.cie.nextgen.common.NLS;
import com.oracle.cie.nextgen.common.inputs.apis.Option;
import com.oracle.cie.nextgen.common.inputs.apis.Options;
import com.oracle.cie.nextgen.common.inputs.enums.DataType;
import com.oracle.cie.nextgen.common.inputs.enums.OperationModeType;
import com.oracle.cie.nextgen.common.inputs.helpers.InputsUtil;
import com.oracle.cie.nextgen.common.inputs.parser.OptionsParser;
import com.oracle.cie.nextgen.common.utils.Util;
import com.oracle.xmlns.oui.options.ContextEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Identifies all the options which are passed through command-line or properties file against the declared options.
 */
public class OUIOptions extends OUIInputs implements Options {

	// Holds the options source as key and the options belonging to the source as values.
	private Map<String, Map<String, Option>> _ouiOptions;
	// Holds the unknown options read from the command line, as option=value.
	private List<String>                     _unknownInputs;
	// Holds the operation mode, i.e Install, Advisor, Patch ...
	private String                           operationMode;
	// Holds the installation cycle : post install or not
	private ContextEnum                      installContext = ContextEnum.ALL;

	public OUIOptions() {
		OptionsParser.reset();
		try {
			// Allocated before the call that can throw, so the list exists even when the parser
			// fails and the exception is only printed.
			_unknownInputs = new ArrayList<String>();
			isCaseSensitive = OptionsParser.getInstance().isCaseSensitive();
		} catch (InputHandlerException e) {
			// absorbing the exception
			e.printStackTrace();
		}
	}

	/**
	 * Get the options passed through command-line or properties file argument against the declared options and validate them.
	 */
	@Override
	public boolean processCommandLine(Map<String, String> cmdOptions, boolean ignoreInvalidArgs) throws InputHandlerException {
		try {
			// A null map means no arguments: the default operation is chosen and only declared
			// values are published.
			if (cmdOptions == null)
				cmdOptions = new HashMap<String, String>(0);
			this.ignoreInvalidArgs = ignoreInvalidArgs;
			clearError();
			OptionsParser op = OptionsParser.getInstance();
			// Registers the operation option names before setupOperation compares passed names
			// against them in their declared spelling.
			if (!isCaseSensitive)
				addCaseMap(op.getOperationOptions());
			_passedInputs = new HashSet<String>(cmdOptions.keySet());
			// Validate the operation mode also the mutually exclusiveness of the options.
			setupOperation(op);
			// Conflict checks gate everything after them. With any mutually exclusive options,
			// dependent-option errors are not reported and no option is loaded or set.
			// Dependent-option errors likewise stop every passed value from being applied.
			if (!Util.isEmpty(_invalidDistinctInputs))
				addErrorMsg(NLS.getMsg("options.mutuvally.exclusive", Util.getString(_invalidDistinctInputs)));
			else if (!Util.isEmpty(_invalidDependentInputs))
				for (String key : _invalidDependentInputs.keySet())
					addErrorMsg(NLS.getMsg("options.mutuvally.dependent", key, _invalidDependentInputs.get(key)));
			else {
				// Get the available options based on the operation mode.
				_ouiOptions = op.getOptions(operationMode);
				// Declared values are published first, so a value passed on the command line
				// overwrites its default at the same property. This call also registers every
				// declared name for case-insensitive lookup, which getOption needs in the loop
				// below.
				setToSystemProperties();
				// Validate and set the options value.
				for (String option : cmdOptions.keySet())
					setOptionValue(option, cmdOptions.get(option));
				addInvalidMsg("options.invalid", "options.value.missing", "options.invalid.value");
			}
		} catch (Exception e) {
			throw new InputHandlerException(e);
		}
		return Util.isEmpty(getErrorMessages());
	}

	/**
	 * Set the options value as system property
	 */
	private void setToSystemProperties() {
		if (Util.isEmpty(_ouiOptions))
			return;
		for (String prefix : _ouiOptions.keySet()) {
			Map<String, Option> options = _ouiOptions.get(prefix);
			for (String option : options.keySet()) {
				if (!isCaseSensitive)
					addCaseMap(option);
				Object value = options.get(option).getValue();
				// Null values are skipped. The source key is prepended with no separator, so it
				// must already end in one.
				if (value != null)
					System.setProperty(prefix + option, value.toString());
			}
		}
	}

	// Validate the operation mode and the mutual exclusiveness of the options
	private void setupOperation(OptionsParser op) throws InputHandlerException {
		Set<String> operations = InputsUtil.getInterSection(op.getOperationOptions(), getDeclaredKeys(_passedInputs));
		if (_invalidDistinctInputs == null)
			_invalidDistinctInputs = new HashSet<String>();
		// check against the available operation options
		if (Util.isEmpty(operations))
			operationMode = op.getDefaultOperation();
		else if (operations.size() == 1) {
			// With exactly one operation option passed, it becomes the mode. With two or more, all
			// are reported as mutually exclusive and operationMode keeps its previous value (null
			// on the first call). getContext below still receives that value.
			for (String s : operations)
				operationMode = s;
		} else
			_invalidDistinctInputs.addAll(operations);
		// Set the installation cycle : post install or not
		installContext = op.getContext(operationMode);
		Map<String, Set<String>> uniqueGroups = op.getUniqueGroups();
		if (!Util.isEmpty(uniqueGroups)) {
			// check against the distinct inputs
			for (String group : uniqueGroups.keySet()) {
				Set<String> mutuvallyExclusiveOptions = uniqueGroups.get(group);
				// Registered before the intersection below, which compares passed names in their
				// declared spelling.
				if (!isCaseSensitive)
					addCaseMap(mutuvallyExclusiveOptions);
				// Two or more names from the same unique group mark all of them as conflicting;
				// one alone is accepted.
				Set<String> options = InputsUtil.getInterSection(mutuvallyExclusiveOptions, getDeclaredKeys(_passedInputs));
				// if there are more than one option from distinct inputs add them into invalid inputs
				if (!Util.isEmpty(options) && options.size() > 1)
					_invalidDistinctInputs.addAll(options);
			}
		}
		// Dependent options validation
		Map<String, Set<String>> dependentGroups = op.getDependentGroups();
		if (!Util.isEmpty(dependentGroups)) {
			for (String group : dependentGroups.keySet()) {
				Set<String> mutuvallyDependentOptions = dependentGroups.get(group);
				if (!isCaseSensitive)
					addCaseMap(mutuvallyDependentOptions);
				Set<String> input = InputsUtil.getInterSection(mutuvallyDependentOptions, getDeclaredKeys(_passedInputs));
				// A dependent group must be passed whole or not at all. Example: for group {a, b,
				// c} with only a passed, a is recorded against the missing b and c. Passing none
				// or all three records nothing.
				if (!Util.isEmpty(input) && input.size() != mutuvallyDependentOptions.size())
					_invalidDependentInputs.put(Util.getString(input),
							Util.getString(InputsUtil.getSubtraction(mutuvallyDependentOptions, input)));
			}
		}
	}

	// Validate the option and the to set value
	private boolean setOptionValue(String option, String value) {
		Option opt = getOption(option);
		if (opt != null) {
			if (value != null) {
				try {
					opt.setValue(InputsUtil.getValueObject(value, opt.getDataType()));
					// A failed validation adds an error message, which makes processCommandLine
					// return false.
					if (!opt.validate()) {
						addErrorMsg(opt.getErrorMessage());
						return false;
					}
					// set the option value to system properties
					System.setProperty(opt.getJavaSystemPropertyName(), value);
					return true;
				} catch (Exception e) {
					// A failure in conversion or in setValue lands here and is reported under the
					// invalid-value message key.
					_invalidValues.add(option);
				}
			} else if (DataType.BOOLEAN.equals(opt.getDataType())) {
				// A boolean option given without a value is a flag and means true. Any other type
				// without a value is reported as missing.
				opt.setValue(Boolean.TRUE);
				// set the option value to system properties
				System.setProperty(opt.getJavaSystemPropertyName(), Boolean.TRUE.toString());
				return true;
			} else
				_valueMissing.add(option);
		} else {
			// Unknown names are kept twice: as invalid for the error message, and as name=value in
			// _unknownInputs, where a missing value appears as "null".
			_invalidInputs.add(option);
			_unknownInputs.add(option + "=" + value);
		}
		return false;
	}

	/**
	 * Returns all the valid options which belong to any of the source mode. That is the option which is valid in any of the
	 * operation mode.
	 */
	@Override
	public Map<String, Option> getValidOptions() {
		if (!Util.isEmpty(_ouiOptions)) {
			Map<String, Option> options = new HashMap<String, Option>();
			// Returns a fresh merged copy. If two sources declare the same name, the one merged
			// last wins.
			for (String type : _ouiOptions.keySet())
				options.putAll(_ouiOptions.get(type));
			return options;
		}
		return new HashMap<String, Option>(0);
	}

	/**
	 * Returns all the valid options belongs to all the source mode along with the help details
	 */
	@Override
	public Map<String, String> getHelpDetails() {
		if (Util.isEmpty(_ouiOptions))
			return new HashMap<String, String>(0);
		// HashMap, so the help order is unspecified. Blank help texts are left out.
		Map<String, String> map = new HashMap<String, String>();
		for (String prefix : _ouiOptions.keySet()) {
			Map<String, Option> options = _ouiOptions.get(prefix);
			for (Map.Entry<String, Option> option : options.entrySet()) {
				String help = option.getValue().getHelp();
				if (!Util.isNullOrBlank(help, true))
					map.put(option.getKey(), help);
			}
		}
		return Collections.unmodifiableMap(map);
	}

	@Override
	public boolean isHelpRequested() {
		// False until processCommandLine or setOption has run. The passed name is compared in its
		// declared spelling.
		return _passedInputs != null && getDeclaredKeys(_passedInputs).contains("help");
	}

	// It returns help as help option
	@Override
	public String getHelpOption() {
		return "help";
	}

	/**
	 * Returns the option for the given name
	 * 
	 * @param option
	 *            the name of the option
	 */
	@Override
	public Option getOption(String option) {
		if (Util.isEmpty(_ouiOptions))
			return null;
		for (String prefix : _ouiOptions.keySet()) {
			// The first source whose map holds the key wins. Returns null when nothing matches or
			// no options are loaded yet.
			String key = InputsUtil.getOptionKey(option);
			if (!isCaseSensitive)
				key = getDeclaredKey(key);
			if (_ouiOptions.get(prefix).containsKey(key))
				return _ouiOptions.get(prefix).get(key);
		}
		return null;
	}

	/**
	 * Custom method to set option value through API
	 * 
	 * @param optionName
	 *            the name of the option whose value has to set
	 * @param value
	 *            the value of the option which has to set
	 * @return true if the value has been set, false otherwise.
	 */
	@Override
	public boolean setOption(String optionName, String value) {
		clearError();
		// Lets the API be used before processCommandLine. Without loaded options, though, every
		// name is reported invalid.
		if (_passedInputs == null)
			_passedInputs = new HashSet<String>();
		if (setOptionValue(InputsUtil.getOptionKey(optionName), value)) {
			// The name is recorded as given, not as its option key, and only on success.
			_passedInputs.add(optionName);
			return true;
		}
		addInvalidMsg("options.invalid", "options.value.missing", "options.invalid.value");
		return false;
	}

	/**
	 * Custom method to set boolean option value through API
	 * 
	 * @param optionName
	 *            the name of the option which has to set
	 * @return true if the option has been set, false otherwise
	 */
	@Override
	public boolean setOption(String optionName) {
		return setOption(optionName, TRUE);
	}

	/**
	 * Returns true if the installation cycle is within POST_INSTALL time frame.
	 */
	@Override
	public boolean isPostInstallOperation() {
		return ContextEnum.POST_INSTALL.equals(installContext);
	}

	/**
	 * Returns true if the prefix of the passed parameter is one of the declared option prefixes.
	 * 
	 * @param option
	 *            the option identifier passed through the program arguments.
	 */
	@Override
	public boolean isOptionKey(String option) {
		if (Util.isEmpty(_ouiOptions))
			return false;
		// Only the prefix part of the name is checked, not whether such an option is declared.
		return _ouiOptions.containsKey(InputsUtil.getOptionPrefix(option));
	}

	/**
	 * Returns the currently initiated operation
	 */
	@Override
	public OperationModeType getOperationModeType() {
		// operationMode is null until setupOperation picks a mode.
		return OperationModeType.getEnum(operationMode);
	}

	@Override
	public String getOptionPrefix() {
		return "oracle.installer.";
	}

	public String getSRVMPrefix() {
		return "oracle.srvm.";
	}

	/**
	 * Get the installation cycle
	 */
	@Override
	public ContextEnum getInstallContext() {
		return this.installContext;
	}

	public boolean isCaseSensitive() {
		return isCaseSensitive;
	}

	@Override
	public List<String> getUnknownInputs() {
		// Returns the internal list itself. It is never cleared, so unknown names accumulate over
		// every processCommandLine and setOption call.
		return this._unknownInputs;
	}

}
