package com.oracle.cie.nextgen.common.inputs.impl;

import com.oracle.cie.nextgen.common.NLS;
import com.oracle.cie.nextgen.common.inputs.apis.Variable;
import com.oracle.cie.nextgen.common.inputs.apis.Variables;
import com.oracle.cie.nextgen.common.inputs.enums.OperationModeType;
import com.oracle.cie.nextgen.common.inputs.enums.ValueSourceType;
import com.oracle.cie.nextgen.common.inputs.helpers.InputsUtil;
import com.oracle.cie.nextgen.common.inputs.parser.VariablesParser;
import com.oracle.cie.nextgen.common.utils.Util;
import com.oracle.xmlns.oui.variables.VariablesType;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Identifies all the variables which are passed through command-line or properties file against the declared variables.
 */
public class OUIVariables extends OUIInputs implements Variables {

	private final static Logger	_logger	= Logger.getLogger(OUIVariables.class.getName());

	// Holds the variables source as key and the corresponding object of variables as values
	private Map<String, Map<String, Variable>>	_ouiVariables;

	public OUIVariables() {
		VariablesParser.reset();
	}

	// Delegates to another method which handles the processing of variables
	@Override
	public boolean processCommandLine(Map<String, String> varMap, boolean ignoreInvalidArgs) throws InputHandlerException {
		return processCommandLine(varMap, ignoreInvalidArgs, false);
	}

	// Responsible for processing through the variables passed through command-line or properties file
	@Override
	public boolean processCommandLine(Map<String, String> varMap, boolean ignoreInvalidArgs, boolean isHelp) throws InputHandlerException {
		try {
			if (varMap == null)
				varMap = new HashMap<String, String>(0);
			clearError();
			VariablesParser parser = VariablesParser.getInstance();
			// Read on every call, before checkMutuvallyExclusiveVariables, which depends on it.
			isCaseSensitive = parser.isCaseSensitive();
			_passedInputs = new HashSet<String>(varMap.keySet());
			// Help mode skips the exclusivity and value checks but still loads the variables,
			// which getHelpDetails needs.
			if (!isHelp) {
				// validate the mutual exclusiveness
				checkMutuvallyExclusiveVariables();
				// Unlike options, a conflict here does not stop processing: the values below are
				// still applied.
				if (!Util.isEmpty(_invalidDistinctInputs))
					addErrorMsg(NLS.getMsg("variables.mutuvally.exclusive", Util.getString(_invalidDistinctInputs)));
			}
			// Get the available component,product and installer variables
			_ouiVariables = parser.getVariables();
			if (!isHelp)
				validateVariables(varMap);
		} catch (Exception e) {
			throw new InputHandlerException(e);
		}
		return Util.isEmpty(getErrorMessages());
	}

	// Validate and sets the variable value
	private void validateVariables(Map<String, String> varMap) {
		// Declared names are registered for case-insensitive lookup before any value is set, so
		// getVariable can resolve them.
		if (!isCaseSensitive)
			for (String prefix : _ouiVariables.keySet())
				addCaseMap(_ouiVariables.get(prefix).keySet());
		// Every entry is tried even after a failure. The collected names are turned into messages
		// once, at the end.
		boolean success = true;
		// Validate the variables and sets value
		for (String variable : varMap.keySet())
			if (!setValue(variable, varMap.get(variable), ValueSourceType.CMD))
				success = false;
		if (!success)
			addErrorMessages();
	}

	// To validate and identify the mutually exclusive variables
	private void checkMutuvallyExclusiveVariables() throws InputHandlerException {
		if (_invalidDistinctInputs == null)
			_invalidDistinctInputs = new HashSet<String>();
		Map<String, Set<String>> uniqueGroups = VariablesParser.getInstance().getUniqueGroups();
		if (!Util.isEmpty(uniqueGroups)) {
			// check against the me inputs
			for (String group : uniqueGroups.keySet()) {
				Set<String> meVariables = uniqueGroups.get(group);
				// Must be registered before getDeclaredKeys below, because the variables
				// themselves are not loaded yet at this point.
				if (!isCaseSensitive)
					addCaseMap(meVariables);
				Set<String> variables = InputsUtil.getInterSection(meVariables, getDeclaredKeys(_passedInputs));
				// if there are more than one variable from mutuallyDistinctVariables,then add them into invalid inputs
				if (!Util.isEmpty(variables) && variables.size() > 1)
					_invalidDistinctInputs.addAll(variables);
			}
		}
	}

	// Sets the values for the corresponding variable name
	private boolean setValue(String variable, String value, ValueSourceType sourceType) {
		// Component variables are never set by name from here. They are reported invalid even when
		// declared.
		if (!InputsUtil.isComponentVariable(variable)) {
			// Assumes every stored variable is a VariableImpl; any other Variable implementation
			// fails with ClassCastException.
			VariableImpl var = (VariableImpl) getVariable(variable);
			if (var != null) {
				// The source changes before the value is checked, so it stays changed even when
				// the value is rejected. getValueObject runs outside the try below, so anything it
				// throws is not recorded as an invalid value.
				var.setValueSource(sourceType);
				return setValue(var, InputsUtil.getValueObject(value, var.getDataType()));
			}
		}
		_invalidInputs.add(variable);
		return false;
	}

	// Sets the value to the corresponding variable
	private boolean setValue(String variable, Object value) {
		if (!InputsUtil.isComponentVariable(variable)) {
			VariableImpl var = (VariableImpl) getVariable(variable);
			if (var != null) {
				// Object values need no conversion and are always marked as API-sourced.
				var.setValueSource(ValueSourceType.API);
				return setValue(var, value);
			}
		}
		_invalidInputs.add(variable);
		return false;
	}

	// Sets the value to the corresponding variable
	private boolean setValue(Variable var, Object value) {
		// Secure variables are masked in the log.
		_logger.finest(" Setting Input handler variable : " + var.getName() + " : " + (var.isSecure() ? "######" : value));
		// Null counts as a missing value and leaves the variable untouched.
		if (value != null) {
			try {
				var.setValue(value);
				// A value that fails validate() stays set. Only the result and the error message
				// report the failure.
				if (!var.validate()) {
					addErrorMsg(var.getErrorMessage());
					return false;
				}
				return true;
			} catch (Exception e) {
				_invalidValues.add(var.getName());
			}
		} else
			_valueMissing.add(var.getName());
		return false;
	}

	/**
	 * Sets the value for the variable
	 */
	@Override
	public boolean setVariable(String variable, Object value) {
		clearError();
		boolean success = setValue(variable, value);
		if (!success)
			addErrorMessages();
		return success;
	}

	/**
	 * Sets the values for the corresponding variables
	 */
	@Override
	public boolean setVariables(Map<String, Object> variables) {
		clearError();
		boolean success = true;
		for (String key : variables.keySet())
			if (!setValue(key, variables.get(key)))
				success = false;
		if (!success)
			addErrorMessages();
		return success;
	}

	/**
	 * Update the variable with the new value
	 */
	@Override
	public boolean updateVariable(String variable, String value) {
		clearError();
		boolean success = setValue(variable, value, ValueSourceType.API);
		if (!success)
			addErrorMessages();
		return success;
	}

	/**
	 * Update the variables with new values
	 */
	@Override
	public boolean updateVariables(Map<String, String> variables) {
		clearError();
		boolean success = true;
		for (String key : variables.keySet())
			if (!setValue(key, variables.get(key), ValueSourceType.API))
				success = false;
		if (!success)
			addErrorMessages();
		return success;
	}

	public boolean invalidVariablesExists() {
		return !Util.isEmpty(_invalidInputs);
	}

	// Add the error message along with the invalid,missingValues and wrongValues passed
	private void addErrorMessages() {
		addInvalidMsg("variables.invalid", "variables.value.missing", "variables.invalid.value");
	}

	/**
	 * Returns the variable of the given name
	 */
	@Override
	public Variable getVariable(String name) {
		if (!Util.isEmpty(_ouiVariables))
			for (String type : _ouiVariables.keySet()) {
				Map<String, Variable> vars = getValidVariables(type);
				// Each type is searched in turn, and the first one holding the name wins.
				if (!isCaseSensitive)
					name = getDeclaredKey(name);
				if (vars.containsKey(name))
					return vars.get(name);
			}
		return null;
	}

	/**
	 * Returns all the variables of different types
	 */
	@Override
	public Map<String, Variable> getValidVariables() {
		if (!Util.isEmpty(_ouiVariables)) {
			// A fresh merged copy. A name declared in two types takes the variable from the type
			// merged last.
			Map<String, Variable> vars = new HashMap<String, Variable>();
			for (String type : _ouiVariables.keySet())
				vars.putAll(getValidVariables(type));
			return vars;
		}
		return new HashMap<String, Variable>(0);
	}

	@Override
	public Map<String, Variable> getInstallerVariables() {
		return getValidVariables(VariablesType.INSTALLER.name());
	}

	@Override
	public Map<String, Variable> getProductVariables() {
		return getValidVariables(VariablesType.PRODUCT.name());
	}

	@Override
	public Map<String, Variable> getComponentVariables() {
		return getValidVariables(VariablesType.COMPONENT.name());
	}

	/**
	 * Validates the mandatory variables for a given operation
	 * 
	 * @param operation
	 *            the operation for which the mandatory variables has to be validated.
	 * @return true if all the mandatory variables for a given operation has been passed, false otherwise.
	 */
	@Override
	public boolean validateMandatoryVariables(OperationModeType operation) {
		try {
			clearError();
			// An operation with no OperationModeType constant has no mandatory variables.
			Set<String> mandatoryVars = VariablesParser.getInstance().getMandatoryVariables(operation == null ? null : operation.getMode());
			if (Util.isEmpty(mandatoryVars))
				return true;
			for (String var : mandatoryVars) {
				Variable v = getVariable(var);
				if (!v.isValueSet())
					_valueMissing.add(var);
			}
		} catch (InputHandlerException e) {
			// A parser failure is reported, and the mandatory variables count as not supplied.
			_logger.finest(e.getMessage());
			addErrorMsg(e.getMessage());
			return false;
		}
		if (!Util.isEmpty(_valueMissing)) {
			String msg = NLS.getMsg("variables.mandatory.missing", Util.getString(_valueMissing));
			addErrorMsg(msg);
			_logger.finest(msg);
			return false;
		}
		return true;
	}

	private Map<String, Variable> getValidVariables(String type) {
		if (!Util.isEmpty(_ouiVariables) && _ouiVariables.containsKey(type))
			return Collections.unmodifiableMap(_ouiVariables.get(type));
		return new HashMap<String, Variable>(0);
	}

	/**
	 * Unset the value of a variable
	 */
	@Override
	public void unsetVariable(String name) {
		// Unknown names are ignored. The value is cleared without validation and the source
		// becomes API.
		VariableImpl var = (VariableImpl) getVariable(name);
		if (var != null) {
			var.setValueSource(ValueSourceType.API);
			var.setValue(null);
		}
	}

	/**
	 * Returns all the variables belongs to all the source mode along with the help details
	 */
	@Override
	public Map<String, String> getHelpDetails() {
		if (Util.isEmpty(_ouiVariables))
			return new HashMap<String, String>(0);
		// LinkedHashMap keeps the help entries in the order the types and their variables are
		// iterated.
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String prefix : _ouiVariables.keySet()) {
			Map<String, Variable> variables = _ouiVariables.get(prefix);
			for (Map.Entry<String, Variable> variable : variables.entrySet()) {
				String help = variable.getValue().getHelp();
				if (!Util.isNullOrBlank(help, true))
					map.put(variable.getKey(), help);
			}
		}
		return Collections.unmodifiableMap(map);
	}
}
