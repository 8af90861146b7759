/*
 * Enumerates the operations the installer can run, each pairing the mode string that appears in
 * input with a message key used for localized display. getEnum maps an incoming mode string back
 * to a constant, and the isX predicates give callers identity checks for the modes they branch on.
 */
package com.oracle.cie.nextgen.common.inputs.enums;

import com.oracle.cie.nextgen.common.utils.Util;

public enum OperationModeType {
	INSTALL("install", "OperationModeType_INSTALL"), 
	DEINSTALL("deinstall", "OperationModeType_DEINSTALL"),
	CLONE("clone", "OperationModeType_CLONE"), 
	ADDNODE("addNode", "OperationModeType_ADDNODE"),
	ATTACH_HOME("attachHome", "OperationModeType_ATTACH_HOME"),
	DETACH_HOME("detachHome", "OperationModeType_DETACH_HOME"),
	LANG_ADDON("addLangs", "OperationModeType_LANG_ADDON"),
	UPDATE_NODE("updateNodeList", "OperationModeType_UPDATE_NODE"),
	UPDATE_NODE_LIST_EX("updateNodeListEx", "OperationModeType_UPDATE_NODE_LIST_EX"),
    PRE_REQ_CHECK("prereqchecker", "OperationModeType_PRE_REQ_CHECK"),
    CLEAN_UP("cleanup", "OperationModeType_CLEAN_UP"),
    INSTALL_ADD_ONS("installAddOns", "OperationModeType_INSTALL_ADD_ONS"),
    PRE_CLONE_SETUP("preCloneSetup", "OperationModeType_PRE_CLONE_SETUP"),
    RELINK("relink", "OperationModeType_RELINK"),
    UPDATE_HOME_DEPS("updateHomeDeps", "OperationModeType_UPDATE_HOME_DEPS"),
    INSTALLER_UPDATE("updateInstaller", "OperationModeType_UPDATE_INSTALLER");
	
	private String mode;
	private String i18NKey;
	
	private OperationModeType(String mode, String i18NKey) {
		this.mode = mode;
		this.i18NKey = i18NKey;
	}
	
	public String getMode() {
		return mode;
	}
	
	public String getI18NKey() {
		return i18NKey;
	}
	
	/**
	 * Scans every constant in declaration order and returns the first whose mode string matches
	 * via Util.equals, so "addNode" yields ADDNODE. Matching uses the mode string, not the
	 * constant name, and an unmatched string returns null, which callers must handle.
	 */
	public static OperationModeType getEnum(String mode) {
		for(OperationModeType type : OperationModeType.values()) {
			if(Util.equals(mode, type.getMode())) return type;
		}
		
		return null;
	}
	
	/**
	 * Returns the Java constant name, such as LANG_ADDON, which differs from getMode's "addLangs".
	 */
	public String getName() {
		return name();
	}
	
	public boolean isInstall() {
		return this == INSTALL;
	}

	public boolean isDeinstall() {
		return this == DEINSTALL;
	}
	public boolean isClone() {
		return this == CLONE;
	}
	public boolean isAddNode() {
		return this == ADDNODE;
	}
	public boolean isAddLang() {
		return this == LANG_ADDON;
	}
	public boolean isAttachHome() {
		return this == ATTACH_HOME;
	}
	public boolean isDetachHome() {
		return this == DETACH_HOME;
	}
    public boolean isInstallerUpdate() {
        return this == INSTALLER_UPDATE;
    }
}
