package com.oracle.cie.gdr;

import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.cpd.Permission;
import com.oracle.cie.gdr.dao.dei.DeInstallInfo;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.GdrHelper;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.utils.ComponentArchiveUtils;
import com.oracle.cie.gdr.utils.FileUtils;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * One file map of a component resolved to the location (relative to the home) that the directory
 * map gives its symbol, with the files it installs there.
 */
public class ComponentTarget
{
    private final Component _component;
    private final FileMap _fileMap;
    private final String _location;
    private final String _locationMode;
    private final ServiceHolder _serviceHolder;
    private final Mode _mode;
    private final DeInstallInfo _deInstallInfo;
    private List<FileTarget> _fileTargets;

    /**
     * @param serviceHolder the services of the component's namespace.
     * @param deInstallInfo the deinstall information of the home in deinstall mode, else null.
     */
    public ComponentTarget(Component component, FileMap fileMap, String location, String locationMode,
                           ServiceHolder serviceHolder, Mode mode, DeInstallInfo deInstallInfo)
    {
        _component = component;
        _fileMap = fileMap;
        _location = location;
        _locationMode = locationMode;
        _serviceHolder = serviceHolder;
        _mode = mode;
        _deInstallInfo = deInstallInfo;
    }

    public Component getComponent()
    {
        return _component;
    }

    public FileMap getComponentFileMap()
    {
        return _fileMap;
    }

    public String getSymbol()
    {
        return _fileMap.getSymbol();
    }

    public String getLocation()
    {
        return _location;
    }

    /**
     * @return the mode of the location directory itself, from the directory map.
     */
    public String getLocationMode()
    {
        return _locationMode;
    }

    public ServiceHolder getServicesHolder()
    {
        return _serviceHolder;
    }

    public Mode getMode()
    {
        return _mode;
    }

    public DeInstallInfo getDeInstallInfo()
    {
        return _deInstallInfo;
    }

    public Set<String> getPlatforms()
    {
        return _fileMap.getPlatforms();
    }

    public Set<String> getLocales()
    {
        return _fileMap.getLocales();
    }

    public boolean isBootstrap()
    {
        return _fileMap.isBootstrap();
    }

    public List<Permission> getGlobalPermissions()
    {
        return _component.getPermissions();
    }

    /**
     * @return the total size of the files of the file map.
     */
    public long getSize()
    {
        return ComponentHelper.getInstance().getFileGroupSize(_fileMap);
    }

    /**
     * @return what tells this target apart from other installations of a replicable component:
     * its location.
     */
    public String getReferenceQualifier()
    {
        return _location;
    }

    /**
     * @return the name of the archive holding the files of this target under the DataFiles
     * directory of the component: the formatted symbol, then the target identifier of the
     * platforms and locales and the patch id when there are, e.g. "ORACLE_HOME.p_1.jar".
     */
    public String getSource()
    {
        String source = GdrHelper.getFormattedName(getSymbol());
        String id = ComponentArchiveUtils.getTargetIdentifier(getPlatforms(), getLocales());
        if (id != null)
        {
            source += "." + id;
        }
        if (_fileMap.isPatch())
        {
            source += "." + _fileMap.getPatch();
        }
        return source + ".jar";
    }

    /**
     * @param dataFile true for the archive of the files of this target, false for the directory of
     * the definition that holds its file map.
     * @return null if the definition was not read from a file.
     */
    public File getArchiveLocation(boolean dataFile)
    {
        File compDef = _component.getCompDefLocation();
        if (compDef == null)
        {
            return null;
        }
        File dir = compDef.getParentFile();
        return dataFile ? new File(dir, ComponentHelper.getDataFilesDir() + File.separator + getSource()) : dir;
    }

    /**
     * @return the files of the file map: in a packaging mode as expanded from their sources,
     * otherwise as installed under the location.
     * @throws GdrException if the file map could not be expanded or compacted.
     */
    public List<FileTarget> getFileTargets() throws GdrException
    {
        if (_fileTargets == null)
        {
            _fileTargets = _mode != null && _mode.isPackagingMode()
                ? ComponentHelper.getInstance().getFilesForPackaging(this, _mode)
                : ComponentHelper.getInstance().getFilesForInstallation(this);
        }
        return _fileTargets;
    }

    public boolean hasBootstrapFileTargets() throws GdrException
    {
        return !getBootstrapFileTargets().isEmpty();
    }

    public Collection<FileTarget> getBootstrapFileTargets() throws GdrException
    {
        Collection<FileTarget> targets = new ArrayList<FileTarget>();
        for (FileTarget target : getFileTargets())
        {
            if (target.isBootstrap())
            {
                targets.add(target);
            }
        }
        return targets;
    }

    /**
     * @param path a path relative to the location.
     * @param mode the mode the files are listed for: packaged file targets are relative to the
     * location, installed ones start with it.
     * @return the file target of that path, null if none.
     */
    public FileTarget locateFileTarget(String path, Mode mode) throws GdrException
    {
        String wanted = trim(FileUtils.formatPath(path, "/"));
        String prefix = mode != null && mode.isPackagingMode() || _location == null ? ""
            : trim(FileUtils.formatPath(_location, "/"));
        for (FileTarget target : getFileTargets())
        {
            String dest = trim(FileUtils.formatPath(target.getDest(), "/"));
            if (!prefix.isEmpty() && dest.startsWith(prefix + "/"))
            {
                dest = dest.substring(prefix.length() + 1);
            }
            if (dest.equals(wanted))
            {
                return target;
            }
        }
        return null;
    }

    private static String trim(String path)
    {
        while (path.startsWith("/"))
        {
            path = path.substring(1);
        }
        while (path.endsWith("/"))
        {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    @Override
    public String toString()
    {
        return _component + "->" + getSymbol() + ":" + _location;
    }
}
