package com.oracle.cie.gdr.external.builder.impl;

import com.oracle.cie.gdr.dao.cpd.Permission;
import com.oracle.cie.gdr.external.builder.PermissionBuilder;
import com.oracle.cie.gdr.helpers.ComponentHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A file map permission with a mode, such as "640".
 */
public class PermissionBuilderImpl implements PermissionBuilder {

	private final String _mode;

	public PermissionBuilderImpl(String mode) {
		_mode = mode;
	}

	@Override
	public String getMode() {
		return _mode;
	}

	/**
	 * @return The permission elements of a file map, one for each builder.
	 */
	public static List<Permission> getFileMapPermissions(List<PermissionBuilder> permissions) {
		List<Permission> result = new ArrayList<Permission>();
		for (PermissionBuilder permissionBuilder : permissions) {
			Permission permission = new Permission(ComponentHelper.getInstance().create("permission"));
			permission.setMode(permissionBuilder.getMode());
			result.add(permission);
		}
		return result;
	}
}
