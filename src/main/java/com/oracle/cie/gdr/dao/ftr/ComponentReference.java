/*
 * A component reference that keeps some settings as attributes on its data handler ("optional",
 * "pom-gen") and the rest as plain in-memory fields: install status, packaged flag, per-qualifier
 * target statuses, original version, singleton flag and patch string. Status is kept at two
 * levels: setStatus with a not-installed status also resets every stored target status.
 * getComponentTargetStatus and getOriginalVersion never leave a gap, falling back to not-installed
 * and to the current version.
 */
package com.oracle.cie.gdr.dao.ftr;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.selection.Status;

import java.util.LinkedHashMap;
import java.util.Map;

public class ComponentReference extends Reference implements com.oracle.cie.gdr.external.Component
{
    /**
     * Starts as notinstalled, so a new reference reads as not installed until setStatus is called.
     */
    private Status _status = Status.notinstalled;
    private boolean _packaged = true;

    /**
     * Holds one status per qualifier, in insertion order; only qualifiers passed to
     * setComponentTargetStatus appear here.
     */
    Map<String, Status> _componentTargetStatuses = new LinkedHashMap<String, Status>();

    private String _originalVersion;

    private boolean _singleton = false;

    private String _patch = null;
    
    public ComponentReference(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public ComponentReference()
    {
        // Backs the reference with a handler that FeatureSetHelper creates for the "component-ref"
        // element.
        this(FeatureSetHelper.getInstance().create("component-ref"));
    }
    
    public ComponentReference(ClassLoader classLoader)
    {
        this(FeatureSetHelper.getInstance(classLoader).create("component-ref"));
    }

    public ComponentReference(String name, String version)
    {
        // The handler is built first, so name and version are written into it.
        this();

        setName(name);
        setVersion(version);
    }

    public boolean isOptional()
    {
        return getBooleanAttribute("optional");
    }

    public void setOptional(Boolean optional)
    {
        setAttribute("optional", optional);
    }
    
    public boolean hasPomGen()
    {
        return getBooleanAttribute("pom-gen");
    }

    public void setPomGen(boolean pomGen)
    {
        setAttribute("pom-gen", pomGen);
    }

    public Status getStatus()
    {
        return _status;
    }

    public void setStatus(Status status)
    {
        _status = status;
        
        // Only a not-installed status cascades; any other status leaves the target statuses as
        // they were, e.g. targets {a: installed, b: installed} both become notinstalled here but
        // stay unchanged for any other status.
        if (_status.isNotInstalled())
        {
            // setting component status to notinstalled means all of the
            // component target statuses become notinstalled as well
            for (String qualifier : _componentTargetStatuses.keySet())
            {
                // Replacing the value of an existing key is not a structural change, so putting
                // while iterating keySet does not throw ConcurrentModificationException.
                _componentTargetStatuses.put(qualifier, status);
            }
        }
    }

    public boolean isPackaged()
    {
        return _packaged;
    }

    public void setPackaged(boolean packaged)
    {
        _packaged = packaged;
    }

    public void setComponentTargetStatus(String qualifier, Status status)
    {
        _componentTargetStatuses.put(qualifier, status);
    }

    public Status getComponentTargetStatus(String qualifier)
    {
        Status status = _componentTargetStatuses.get(qualifier);
        // An unknown qualifier, or one stored with a null status, reads as notinstalled, so
        // callers never get null.
        return (status != null) ? status : Status.notinstalled;
    }

    public String getOriginalVersion()
    {
        // When no original version was recorded (null or empty by StringUtil.isNullOrEmpty with
        // true), the current version is returned, so the result equals getVersion until
        // setOriginalVersion is given a non-empty value.
        return hasOriginalVersion() ? _originalVersion : getVersion();
    }

    public void setOriginalVersion(String currentVersion)
    {
        _originalVersion = currentVersion;
    }

    public boolean hasOriginalVersion()
    {
        return !StringUtil.isNullOrEmpty(_originalVersion, true);
    }

    public void setSingleton(boolean singleton)
    {
        _singleton = singleton;
    }

    public boolean isSingleton()
    {
        return _singleton;
    }

    public boolean isPatch()
    {
        // A reference counts as a patch exactly when _patch holds a non-empty string;
        // setPatch(null) or setPatch("") turns it off.
        return !StringUtil.isNullOrEmpty(_patch, true);
    }

    public String getPatch()
    {
        return _patch;
    }

    public void setPatch(String patch)
    {
        _patch = patch;
    }

}
