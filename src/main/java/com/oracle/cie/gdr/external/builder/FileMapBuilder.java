package com.oracle.cie.gdr.external.builder;

import java.util.List;
import java.util.Set;

/**
 * Collects the files, directories, permissions, include/exclude rules, platforms and locales for
 * one file map of a component. The map is identified by the symbol given to
 * ComponentBuilder.addFileMap. ComponentBuilderImpl casts every attached file map builder to
 * FileMapBuilderImpl when saving. So only that implementation can be attached to it, and any other
 * one fails at save.
 */
public interface FileMapBuilder {

    /**
     * Returns the symbol.
     *
     * @return the symbol.
     */
    public String getSymbol();

    /**
     * Adds a file name and path to include in the archive.
     *
     * @param source source path.
     * @param dest   destination path.
     */
    public void addFile(String source, String dest);

    /**
     * Adds a directory to include in the archive.
     *
     * @param source source path.
     * @param dest   destination path.
     */
    public void addDirectory(String source, String dest);

    /**
     * Adds a directory to include in the archive.
     *
     * @param source   source path.
     * @param dest     destination path.
     * @param includes includes builders to generate includes list.
     * @param excludes excludes builders to generate excludes list.
     */
    public void addDirectory(String source, String dest, List<IncludeExcludeBuilder> includes,
                             List<IncludeExcludeBuilder> excludes) throws BuilderException;

    /**
     * Adds a directory to include in the archive.
     *
     * @param source       source path.
     * @param dest         destination path.
     * @param permissions  permissions to apply.
     */
    public void addDirectory(String source, String dest, List<PermissionBuilder> permissions)
            throws BuilderException;

    /**
     * Adds a directory to include in the archive.
     *
     * @param source       source path.
     * @param dest         destination path.
     * @param permissions  permissions to apply.
     * @param includes includes builders to generate includes list.
     * @param excludes excludes builders to generate excludes list.
     */
    public void addDirectory(String source, String dest, List<PermissionBuilder> permissions,
                             List<IncludeExcludeBuilder> includes, List<IncludeExcludeBuilder> excludes)
            throws BuilderException;

    /**
     * Gets a list of permission builders.
     *
     * @return permission builder list.
     */
    public List<PermissionBuilder> getPermissions();

    /**
     * Sets a list of permission builders.
     *
     * @param permissions a list of permission builders.
     */
    public void setPermissions(List<PermissionBuilder> permissions);

    /**
     * Adds a new permission string and returns the builder class for it.
     *
     * @param mode permission mode to add.
     * @return builder for the permission.
     */
    public PermissionBuilder addPermission(String mode);

    /**
     * Returns a permission builder for the specified permission.
     *
     * @param mode permission mode to search for.
     * @return permission builder or null if not found.
     */
    public PermissionBuilder getPermissionBuilder(String mode);

    /**
     * Creates a new IncludeExclueBuilder for this filemap.
     *
     * @return new includeexclude builder or null on error.
     */
    public IncludeExcludeBuilder getIncludeExcludeBuilder();

    /**
     * Returns a list of includes for this filemap.
     *
     * @return a list of includes.
     */
    public List<IncludeExcludeBuilder> getIncludes();

    /**
     * Sets the list of includes.
     *
     * @param includes a list of includes.
     */
    public void setIncludes(List<IncludeExcludeBuilder> includes);

    /**
     * Returns a list of excludes for this filemap.
     *
     * @return a list of excludes.
     */
    public List<IncludeExcludeBuilder> getExcludes();

    /**
     * Sets the list of excludes.
     *
     * @param excludes a list of excludes.
     */
    public void setExcludes(List<IncludeExcludeBuilder> excludes);

    /**
     * Gets the list of platforms.
     *
     * @return a set of platforms.
     */
    public Set<String> getPlatforms();

    /**
     * Sets the platforms.
     *
     * @param platforms a set of platforms.
     */
    public void setPlatforms(Set<String> platforms);


    /**
     * Sets the locales.
     *
     * @param locales a set of locales.
     */
    public void setLocales(Set<String> locales);

    /**
     * Sets this as a bootstrap filemap.
     *
     * @param bootstrap whether this is bootstrap or not.
     */
    public void setBootstrap(boolean bootstrap);
}
