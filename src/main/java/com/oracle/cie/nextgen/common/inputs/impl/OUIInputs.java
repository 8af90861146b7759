package com.oracle.cie.nextgen.common.inputs.impl;

import com.oracle.cie.nextgen.common.NLS;
import com.oracle.cie.nextgen.common.utils.Util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Shared state of the options and variables handlers: the names passed, the names found faulty
 * while processing them, the error messages built from those, and the map from lower-cased to
 * declared names used when names are not case sensitive.
 */
public abstract class OUIInputs {
	protected static final String TRUE = Boolean.TRUE.toString();

	protected boolean isCaseSensitive;
	// When set, unknown names are not reported.
	protected boolean ignoreInvalidArgs;
	protected Set<String> _passedInputs;
	protected Set<String> _invalidDistinctInputs;
	protected Map<String, String> _invalidDependentInputs = new LinkedHashMap<String, String>();
	protected Set<String> _invalidInputs = new LinkedHashSet<String>();
	protected Set<String> _invalidValues = new LinkedHashSet<String>();
	protected Set<String> _valueMissing = new LinkedHashSet<String>();

	private Set<String> _errMsgs = new LinkedHashSet<String>();
	private Map<String, String> _caseMap = new HashMap<String, String>();

	protected void clearError() {
		_errMsgs.clear();
		_invalidDependentInputs.clear();
		_invalidInputs.clear();
		_invalidValues.clear();
		_valueMissing.clear();
		if (_invalidDistinctInputs != null) _invalidDistinctInputs.clear();
	}

	protected void addCaseMap(Set<String> declaredNames) {
		for (String name : declaredNames) addCaseMap(name);
	}

	protected void addCaseMap(String declaredName) {
		_caseMap.put(declaredName.toLowerCase(), declaredName);
	}

	/**
	 * The declared spelling of a name registered with addCaseMap; other names, and every name when
	 * names are case sensitive, are returned as given.
	 */
	protected String getDeclaredKey(String name) {
		String declared = isCaseSensitive || name == null ? null : _caseMap.get(name.toLowerCase());
		return declared == null ? name : declared;
	}

	protected Set<String> getDeclaredKeys(Set<String> names) {
		Set<String> result = new LinkedHashSet<String>();
		for (String name : names) result.add(getDeclaredKey(name));
		return result;
	}

	protected void addErrorMsg(String msg) {
		_errMsgs.add(msg);
	}

	/**
	 * Turns the unknown names, the names missing a value and the names with a bad value into one
	 * message each, under the given message keys.
	 */
	protected void addInvalidMsg(String invalidKey, String missingKey, String badValueKey) {
		if (!ignoreInvalidArgs && !Util.isEmpty(_invalidInputs))
			addErrorMsg(NLS.getMsg(invalidKey, Util.getString(_invalidInputs)));
		if (!Util.isEmpty(_valueMissing))
			addErrorMsg(NLS.getMsg(missingKey, Util.getString(_valueMissing)));
		if (!Util.isEmpty(_invalidValues))
			addErrorMsg(NLS.getMsg(badValueKey, Util.getString(_invalidValues)));
	}

	public Set<String> getErrorMessages() {
		return _errMsgs;
	}
}
