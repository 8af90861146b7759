/*
 * Decides whether a staged file or directory passes a set of include and exclude selections, and
 * which OS family a file name is tied to. A filter starts from its parent's include and exclude
 * lists and appends its own, so nested filters add up their rules. The instance accept hands its
 * lists to a static check that works with any Selection lists, and getOsFamily scans the same
 * lists for entries bound to an os family.
 */
package com.oracle.cie.gdr.utils;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.dao.cpd.IncludeExclude;
import com.oracle.cie.gdr.dao.cpd.Selection;
import com.oracle.cie.gdr.services.PlatformService;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class StagingFileFilter implements FileFilter
{ 
    private List<IncludeExclude>  _includes;
    private List<IncludeExclude>  _excludes;

    /**
     * The parent's lists are copied into new ArrayLists before this level's entries are appended,
     * so building a child never changes the parent's lists; null includes or excludes add nothing.
     */
    public StagingFileFilter(StagingFileFilter parentFilter, List<IncludeExclude> includes, 
       List<IncludeExclude>     excludes)
    {
        if(parentFilter != null)
        {
            this._includes = new ArrayList<IncludeExclude>(parentFilter.getIncludes());
            this._excludes = new ArrayList<IncludeExclude>(parentFilter.getExcludes());
        }
        else
        {
            this._includes = new ArrayList<IncludeExclude>();
            this._excludes = new ArrayList<IncludeExclude>();
        }
        
        if (includes != null)
            _includes.addAll(includes);

        if (excludes != null)
            _excludes.addAll(excludes);
    }
    
    public List<IncludeExclude> getExcludes()
    {
        return _excludes;
    }
    
    public List<IncludeExclude> getIncludes()
    {
        return _includes;
    }
    
    @Override
    public boolean accept(File file)
    {
        List<IncludeExclude> includes = getIncludes();
        List<IncludeExclude> excludes = getExcludes();

        return accept(file, includes, excludes);
    }

    /**
     * With no includes and no excludes everything passes. Otherwise a file needs a matching
     * include. A directory passes when no include applies to directories, or when one that does
     * applies also matches. Any survivor is then rejected by a matching exclude that has no os
     * family.
     */
    public static boolean accept(File file, List<? extends Selection> includes, 
        List<? extends Selection> excludes)
    {
        boolean emptyIncludes = includes == null || includes.isEmpty();
        boolean emptyExcludes = excludes == null || excludes.isEmpty();
        if (emptyIncludes && emptyExcludes)
            return true;

        // dirs start out included; files must match an include
        boolean isDir = file.isDirectory();
        String name = file.getName();

        boolean included = true;
        if(!emptyIncludes)
        {
            // Example: a directory with only name includes that don't match dirs skips every
            // include and stays included, while a plain file that matches none stays false.
            included = isDir;
            for (Selection include : includes)
            {
                if( isDir && !include.isMatchDirs() )
                    continue;

                // a path-matching selection matches the path with forward slashes, the others the name
                if (include.matches(include.isMatchPath() ? file.getPath().replace("\\", "/") : name))
                {
                    included = true;
                    break;
                }

                // A failed directory-matching include keeps the directory out unless a later
                // include matches it.
                if (isDir)
                {
                    included = false;
                }
            }
        }

        // Excludes are checked only for entries still included, since they can only remove.
        if(included && !emptyExcludes)
        {
            for (Selection exclude : excludes)
            {
                if( isDir && !exclude.isMatchDirs() )
                    continue;

                // excludes bound to an os family are not applied here
                boolean osFamilySet = exclude instanceof IncludeExclude
                        && !StringUtil.isNullOrEmpty(((IncludeExclude)exclude).getOsFamily());

                if (exclude.matches(exclude.isMatchPath() ? file.getPath().replace("\\", "/") : name) && !osFamilySet)
                {
                    included = false;
                    break;
                }
            }
        }

        return included;
    }
    
    public boolean isEmpty()
    {
        return getIncludes().isEmpty() && getExcludes().isEmpty();
    }
    
    /**
     * Matching here uses the bare name only, never the path. The first include with an os family
     * that matches sets the result, and a matching exclude with an os family then overrides it.
     */
    public String getOsFamily(File file)
    {
        String name = file.getName();
        // A path such as a file-system root has an empty name and gets no family.
        if(name.equals(""))
            return null;
        List<IncludeExclude> includes = getIncludes();
        List<IncludeExclude> excludes = getExcludes();

        if((includes == null || includes.isEmpty()) &&
           (excludes == null || excludes.isEmpty()))
            return null;

        String osFamily = null;
        if(includes != null && !includes.isEmpty())
        {
            for (IncludeExclude include : includes)
            {
                if(StringUtil.isNullOrEmpty(include.getOsFamily())) continue;
                if(include.matches(name))
                {
                    osFamily = include.getOsFamily();
                    break;
                }
            }
        }

        if(excludes != null && !excludes.isEmpty())
        {
            for (IncludeExclude exclude : excludes)
            {
                if(StringUtil.isNullOrEmpty(exclude.getOsFamily())) continue;
                if (exclude.matches(name))
                {
                    // an exclude for one os family means the file belongs to the other
                    osFamily = exclude.getOsFamily();
                    // The stored family must be a constant name of PlatformService.OsFamily, or
                    // valueOf throws IllegalArgumentException. Example: an exclude for windows
                    // yields unix, and any other family yields windows.
                    if(PlatformService.OsFamily.windows == PlatformService.OsFamily.valueOf(osFamily))
                        osFamily = PlatformService.OsFamily.unix.name();
                    else
                        osFamily = PlatformService.OsFamily.windows.name();
                    break;
                }
            }
        }

        return osFamily;
    }
}
