/*
 * Builds the FileMap for one symbol. Files and directories are added straight to the wrapped
 * FileMap, while the map-level permissions, includes and excludes are kept as builder lists and
 * converted onto the FileMap only when getFileMap is called. Permissions start as a single entry
 * of mode 640, which setPermissions replaces and addPermission appends to.
 */
package com.oracle.cie.gdr.external.builder.impl;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.dao.cpd.Directory;
import com.oracle.cie.gdr.dao.cpd.File;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.external.builder.BuilderException;
import com.oracle.cie.gdr.external.builder.FileMapBuilder;
import com.oracle.cie.gdr.external.builder.IncludeExcludeBuilder;
import com.oracle.cie.gdr.external.builder.PermissionBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class FileMapBuilderImpl implements FileMapBuilder {

	/**
	 * Constructs a new FileMapBuilderImpl instance for the provided symbol.
	 * 
	 * @param symbol The symbol name.
	 * @throws BuilderException
	 */
	public FileMapBuilderImpl(String symbol) throws BuilderException {
		if (StringUtil.isNullOrEmpty(symbol, true)) {
			throw new BuilderException("The file-map symbol was null or empty.");
		}

		_fileMap = new FileMap();
		_fileMap.setSymbol(symbol);
		// Goes through setPermissions, so a subclass overriding getDefaultPermissions or
		// setPermissions changes the starting list.
		setPermissions(getDefaultPermissions());
	}
	

	@Override
	public String getSymbol() {
		return _fileMap.getSymbol();
	}


	@Override
	public void addFile(String source, String dest) {
		// Each call adds a new file entry; repeated source and dest pairs are not checked for.
		File file = _fileMap.addFile();
		file.setSource(source);
		file.setDest(dest);
	}


	@Override
	public void addDirectory(String source, String dest) {
		addFileMapDirectory(source, dest);
	}
	

	@Override
	public void addDirectory(String source, String dest, List<IncludeExcludeBuilder> includes, List<IncludeExcludeBuilder> excludes)
			throws BuilderException {
		addDirectory(source, dest, null, includes, excludes);
	}
	
	
	@Override
	public void addDirectory(String source, String dest, List<PermissionBuilder> permissions) throws BuilderException {
		addDirectory(source, dest, permissions, null, null);
	}
	
	
	@Override
	public void addDirectory(String source, String dest, List<PermissionBuilder> permissions, List<IncludeExcludeBuilder> includes, List<IncludeExcludeBuilder> excludes)
			throws BuilderException {
		Directory directory = addFileMapDirectory(source, dest);
		// Each per-directory list is converted and set only when non-null and non-empty; these
		// apply to this directory alone, not to the map-level lists.
		if (permissions != null && !permissions.isEmpty()) {
			directory.setPermissions(PermissionBuilderImpl.getFileMapPermissions(permissions));
		}
		if (includes != null && !includes.isEmpty()) {
			directory.setIncludes(IncludeExcludeBuilderImpl.getFileMapIncludeExcludes(includes));
		}
		if (excludes != null && !excludes.isEmpty()) {
			directory.setExcludes(IncludeExcludeBuilderImpl.getFileMapIncludeExcludes(excludes));
		}
	}
	

	protected Directory addFileMapDirectory(String source, String dest) {
		// Shared by every addDirectory overload, so each call appends a new Directory entry to the
		// map.
		Directory directory = _fileMap.addDirectory();
		directory.setSource(source);
		directory.setDest(dest);
		return directory;
	}

	
	@Override
	public List<PermissionBuilder> getPermissions() {
		return _permissions;
	}

	
	@Override
	public void setPermissions(List<PermissionBuilder> permissions) {
		// Stores the caller's list itself, so later addPermission calls append to that same list.
		_permissions = permissions;
	}


	@Override
	public PermissionBuilder addPermission(String mode) {
		// Returns the new builder so the caller can still configure it after it has been added.
		PermissionBuilder permission = getPermissionBuilder(mode);
		addPermission(permission);
		return permission;
	}
	
	
	@Override
	public PermissionBuilder getPermissionBuilder(String mode) {
		return new PermissionBuilderImpl(mode);
	}
	
	
	@Override
	public IncludeExcludeBuilder getIncludeExcludeBuilder() {
		return new IncludeExcludeBuilderImpl();
	}
	
	
	@Override
	public List<IncludeExcludeBuilder> getIncludes() {
		return _includes;
	}
	

	@Override
	public void setIncludes(List<IncludeExcludeBuilder> includes) {
		_includes = includes;
	}
	

	@Override
	public List<IncludeExcludeBuilder> getExcludes() {
		return _excludes;
	}
	

	@Override
	public void setExcludes(List<IncludeExcludeBuilder> excludes) {
		_excludes = excludes;
	}
	
	
	void addPermission(PermissionBuilder permission) {
		_permissions.add(permission);
	}
	
	
	@Override
	public Set<String> getPlatforms() {
		return _fileMap.getPlatforms();
	}
	

	@Override
	public void setPlatforms(Set<String> platforms) {
		_fileMap.setPlatforms(platforms);
	}
	

	@Override
	public void setLocales(Set<String> locales) {
		_fileMap.setLocales(locales);
	}

	
	@Override
	public void setBootstrap(boolean bootstrap) {
		_fileMap.setBootstrap(bootstrap);
	}


	protected List<PermissionBuilder> getDefaultPermissions() {
		List<PermissionBuilder> permissions = new ArrayList<PermissionBuilder>();
		permissions.add(new PermissionBuilderImpl("640"));
		return permissions;
	}
	
	
	FileMap getFileMap() throws BuilderException {
		// Converts the current builder lists on every call, overwriting what the FileMap held, so
		// changes made after an earlier call show up on the next one.
		_fileMap.setPermissions(PermissionBuilderImpl.getFileMapPermissions(_permissions));
		_fileMap.setIncludes(IncludeExcludeBuilderImpl.getFileMapIncludeExcludes(_includes));
		_fileMap.setExcludes(IncludeExcludeBuilderImpl.getFileMapIncludeExcludes(_excludes));
		return _fileMap;
	}
	
	
	private FileMap _fileMap;
	/**
	 * Map-level lists, kept as builders until getFileMap converts them.
	 */
	private List<PermissionBuilder> _permissions = new ArrayList<PermissionBuilder>();
	private List<IncludeExcludeBuilder> _includes = new ArrayList<IncludeExcludeBuilder>();
	private List<IncludeExcludeBuilder> _excludes = new ArrayList<IncludeExcludeBuilder>();
}
