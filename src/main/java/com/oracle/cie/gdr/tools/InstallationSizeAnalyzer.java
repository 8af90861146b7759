/*
 * Measures how much of an installed home directory is covered by component and feature metadata,
 * and lists the files and directories that no metadata entry claims. main builds an analyzer for
 * one directory and calls analyse. analyse lists every entry under the home, sums file sizes, then
 * loads components through getComponents and feature sets through getFeatures. As each file target
 * or library is matched to an entry, that entry is removed from a shared working list and its
 * length is taken off the remaining size. Components are processed before features, so a file
 * already claimed by a component cannot be matched again by a feature library.
 */
package com.oracle.cie.gdr.tools;

import com.oracle.cie.common.util.IOUtil;
import com.oracle.cie.gdr.ComponentLoader;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.FeatureLoader;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.Library;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.dei.DeInstallInfo;
import com.oracle.cie.gdr.dao.ftr.FeatureLibrary;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.DeInstallInfoHelper;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.libraries.LibraryType;
import com.oracle.cie.gdr.libraries.LibraryVisibility;
import com.oracle.cie.gdr.services.ServiceHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * InstallationSizeAnalyzer tells the user how much of the install size is
 * accounted for by GDR components as well as giving you the file names of files
 * on disk that aren't recognized by the current component/feature metadata.
 */
public class InstallationSizeAnalyzer
{
    /**
     * Directory to analyse, set once by the constructor; analyse rejects it if it is null or not a
     * directory, and each metadata loader builds its own Home from it.
     */
    private File _oracleHome;

    /**
     * Standalone tool for performing the analysis.
     *
     * @param args the oracle home directory
     */
    public static void main(String[] args)
    {
        // Exactly one argument is accepted; anything else prints usage and exits with -1 before
        // any file access.
        if(args.length != 1)
        {
            System.out.println("Usage: " + InstallationSizeAnalyzer.class.getName() + " <oraclehome>");
            System.exit(-1);
        }
        
        // A relative path is resolved against the working directory; whether it exists is checked
        // later, by analyse.
        File oracleHome = new File(args[0]);

        try
        {
            // A failure prints the wrapped stack trace and exits with -1; success returns normally
            // after the report is printed.
            new InstallationSizeAnalyzer(oracleHome).analyse();
        }
        catch(InstallationSizeAnalyserException e)
        {
            e.printStackTrace();
            System.exit(-1);
        }
    }

    /**
     * Constructor
     * @param oracleHome the oracle home directory to analyse
     */
    public InstallationSizeAnalyzer(File oracleHome)
    {
        // No validation here, so a null or missing directory is only reported when analyse runs.
        this._oracleHome = oracleHome;
    }

    /**
     * Performs the analysis
     * @throws com.oracle.cie.gdr.tools.InstallationSizeAnalyzer.InstallationSizeAnalyserException
     */
    public void analyse() throws InstallationSizeAnalyserException
    {
        // This check must come before isDirectory, which would otherwise throw a
        // NullPointerException on a null field.
        if(_oracleHome == null)
        {
            throw new InstallationSizeAnalyserException("OracleHome provided was null.");
        }

        // isDirectory is false both for a missing path and for a plain file, so one message covers
        // both cases.
        if(!_oracleHome.isDirectory())
        {
            throw new InstallationSizeAnalyserException("OracleHome provided did not exist or was not a directory: " + _oracleHome);
        }

        // Any exception below, including I/O errors from canonicalisation and this class's own
        // exceptions from the metadata loaders, is wrapped in a new
        // InstallationSizeAnalyserException.
        try
        {
            // Initialize the list of all of the directories and files in the oracle home
            List<File> files = new ArrayList<>();

            // The loops below treat this list as holding both directories and files: directories
            // are skipped when sizing and are reported separately at the end.
            IOUtil.getFileList(_oracleHome, files, true);

            long totalSize = 0;
            
            // Tracks canonical paths so that two listed paths resolving to the same physical file,
            // for example through a symbolic link, add its length only once; the linear contains
            // check makes this quadratic in file count.
            List<File> canonicalFiles = new ArrayList<>();
            
            for(File f:files)
            {
                // Directories add nothing to the total but stay in the working list, so they
                // appear as unaccounted unless a file target's destination equals them.
                if(!f.isDirectory())
                {
                    File canonicalFile = f.getCanonicalFile();
                    if (!canonicalFiles.contains(canonicalFile))
                    {
                        canonicalFiles.add(canonicalFile);
                        totalSize += f.length();
                    }
                }
            }

            // remainingSize starts at the total and drops by each matched entry's length, while
            // calculatedSize sums sizes declared in metadata, so the two figures need not add up
            // to the total.
            long remainingSize = totalSize;
            long calculatedSize = 0;

            // Iterate through the components and remove items from this list
            // as they are recognized
            Set<Component> components = getComponents();

            // The feature pass is nested inside this branch, so a null or empty component set
            // skips matching for both components and features.
            if(components!= null && !components.isEmpty())
            {
                for(Component component:components)
                {
                    // Each target's declared size is counted whether or not its files are found on
                    // disk.
                    Collection<ComponentTarget> targets = component.getComponentTargets();

                    for(ComponentTarget target:targets)
                    {
                        // Add to the "Calculated Size"
                        calculatedSize += target.getSize();

                        List<FileTarget> fileTargets = target.getFileTargets();

                        for(FileTarget fileTarget:fileTargets)
                        {

                            // Destinations are relative to the home directory; File.equals
                            // compares the resulting path names, so only an exact path match
                            // removes an entry.
                            File destFile = new File(_oracleHome, fileTarget.getDest());

                            // Remove the first file that matches the file path
                            Iterator<File> it = files.iterator();
                            // Only the first matching entry is removed, and the break also stops
                            // the scan, so each file target claims at most one entry.
                            while(it.hasNext())
                            {
                                File f  = it.next();
                                if(destFile.equals(f))
                                {
                                    remainingSize -= f.length();
                                    it.remove();
                                    break;
                                }
                            }
                        }
                    }

                    // A library is counted only if its type is not none, its visibility is not
                    // none and it is not a manifest; skipped libraries neither add size nor remove
                    // files.
                    for(Library library:component.getLibraries())
                    {
                        // We don't care about libraries of type none.
                        if(!LibraryType.getLibraryType(library.getType()).isNone())
                        {
                            // We don't care about libraries of visibility none.
                            if(LibraryVisibility.getLibraryVisibility(library.getVisibility()) != LibraryVisibility.none)
                            {
                                if(!LibraryType.getLibraryType(library.getType()).isManifest())
                                {
                                    // Add to the "Calculated Size"
                                    calculatedSize += library.getSize();
                                    
                                    // Each location produces its own suffix, so a library with two
                                    // locations can claim two entries.
                                    Set<String> locations = library.getLocation();

                                    for(String location:locations)
                                    {
                                        // Start building a string that matches the end of the file path we expect to find on disk.
                                        String libName = location + getLibraryName(library.getName(), library.getVersion(), library.getSuppressVersion(),
                                                                                   component.getVersion(), library.getExtension());
                                        // Locations use forward slashes; converting them lets the
                                        // suffix match platform paths, for example "lib/x"
                                        // becoming "lib\x" on Windows.
                                        libName = libName.replace("/", File.separator);
                                        // Remove the first file that matches the file path
                                        Iterator<File> it = files.iterator();
                                        while(it.hasNext())
                                        {
                                            File f  = it.next();
                                            // The match is on a path suffix, not a full path: with
                                            // location "modules" and name part "/foo_2.0.jar",
                                            // both ".../modules/foo_2.0.jar" and
                                            // ".../other/modules/foo_2.0.jar" match, and whichever
                                            // comes first in the list is taken.
                                            if(f.getPath().endsWith(libName))
                                            {
                                                remainingSize -= f.length();
                                                it.remove();
                                                break;
                                            }
                                        }
                                    }
                                    
                                    // With no locations, only the separator, name, version and
                                    // extension are matched, so the library can claim a file with
                                    // that name anywhere in the tree.
                                    if(locations.isEmpty())
                                    {
                                        // Start building a string that matches the end of the file path we expect to find on disk.
                                        String libName = getLibraryName(library.getName(), library.getVersion(), library.getSuppressVersion(),
                                                                        component.getVersion(), library.getExtension());

                                        // Remove the first file that matches the file path
                                        Iterator<File> it = files.iterator();
                                        while(it.hasNext())
                                        {
                                            File f  = it.next();
                                            if(f.getPath().endsWith(libName))
                                            {
                                                remainingSize -= f.length();
                                                it.remove();
                                                break;
                                            }
                                        }                
                                    }

                                }
                            }
                        }
                    }


                }

                // Feature sets are loaded only after every component has claimed its entries;
                // getFeatures throws if the home has no installed distributions.
                Set<FeatureSet> features = getFeatures();

                // This block is reached only with a non-empty component set, so a null feature set
                // is what skips it.
                if(features != null && !components.isEmpty())
                {
                    for(FeatureSet feature: features)
                    {
                        // Feature libraries use the same filters and matching as component
                        // libraries, but the fallback version comes from the feature set rather
                        // than from a component.
                        for(FeatureLibrary library:feature.getLibraries())
                        {
                            // We don't care about libraries of type none.
                            if(!LibraryType.getLibraryType(library.getType()).isNone())
                            {
                                // We don't care about libraries of visibility none.
                                if(LibraryVisibility.getLibraryVisibility(library.getVisibility()) != LibraryVisibility.none)
                                {
                                    if(!LibraryType.getLibraryType(library.getType()).isManifest())
                                    {
                                        // Add to the "Calculated Size"
                                        calculatedSize += library.getSize();

                                        Set<String> locations = library.getLocation();

                                        for(String location:locations)
                                        {
                                            // Start building a string that matches the end of the file path we expect to find on disk.
                                            String libName = location + getLibraryName(library.getName(), library.getVersion(), library.getSuppressVersion(),
                                                                                       feature.getVersion(), library.getExtension());
                                            // Same slash conversion as for component locations;
                                            // getLibraryName already starts its part with
                                            // File.separator.
                                            libName = libName.replace("/", File.separator);
                                            // Remove the first file that matches the file path
                                            Iterator<File> it = files.iterator();
                                            while(it.hasNext())
                                            {
                                                File f  = it.next();
                                                // Entries claimed by components are already gone
                                                // from the list, so only files still unaccounted for
                                                // can match here.
                                                if(f.getPath().endsWith(libName))
                                                {
                                                    remainingSize -= f.length();
                                                    it.remove();
                                                    break;
                                                }
                                            }
                                        }

                                        // Bare-name fallback for feature libraries without
                                        // locations, matched anywhere under the home as in the
                                        // component pass.
                                        if(locations.isEmpty())
                                        {
                                            // Start building a string that matches the end of the file path we expect to find on disk.
                                            String libName = getLibraryName(library.getName(), library.getVersion(), library.getSuppressVersion(),
                                                                            feature.getVersion(), library.getExtension());

                                            // Remove the first file that matches the file path
                                            Iterator<File> it = files.iterator();
                                            while(it.hasNext())
                                            {
                                                File f  = it.next();
                                                if(f.getPath().endsWith(libName))
                                                {
                                                    remainingSize -= f.length();
                                                    it.remove();
                                                    break;
                                                }
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }
                }

            }

            // All three figures pass through getConvertedSize, so any value of 1024 bytes or more
            // is shown as whole megabytes, truncated.
            System.out.println("Total Size: " + getConvertedSize(totalSize));
            System.out.println("Calculated Size: " + getConvertedSize(calculatedSize));
            System.out.println("Unaccounted Size: " + getConvertedSize(remainingSize));
            System.out.println("Unaccounted Files: ");
            // Whatever is left in the working list is reported, in listing order, including
            // directories that no file target matched.
            for(File f:files)
            {
                if(f.isDirectory())
                {
                    System.out.println("Directory: " + f);
                }
                else
                {
                    System.out.println("File: " + f);
                }
            }
            
        }
        catch(Exception e)
        {
            // The original exception becomes the cause, so its stack trace appears when main
            // prints this one.
            throw new InstallationSizeAnalyserException(e);
        }
    }

    /**
     * Builds the path suffix as separator, name, optional "_" plus version, then "." plus
     * extension; for example, name "foo" with version "2.0", versions not suppressed and a null
     * extension gives "/foo_2.0.jar" on Unix, and "/foo.jar" when versions are suppressed.
     */
    private String getLibraryName(String libraryName, String libraryVersion, Boolean supressVersion,
                                  String version, String extension)
    {
        String libName = File.separator + libraryName;

        String libVersion = "";
        // The shortened owning version is used only when the library has no version of its own and
        // shortening gives a non-null result; otherwise the library's version is kept, and if that
        // is null, concatenation writes "_null".
        if (libraryVersion == null && ComponentHelper.getShortenedVersion(version) != null)
        {
            libVersion = ComponentHelper.getShortenedVersion(version);
        }
        else
        {
            libVersion = libraryVersion;
        }

        // supressVersion is a Boolean that is unboxed here, so a null value throws a
        // NullPointerException, which analyse wraps.
        if(!supressVersion)
        {
            libName += "_" + libVersion;
        }

        // With no extension given, "jar" is assumed.
        libName += "." + (extension != null ? extension : "jar");

        return libName;
    }

    /**
     * Loads feature sets from the home's metadata directory through FeatureLoader, building a
     * separate Home from the same directory; a home with no installed distributions is rejected
     * first.
     */
    private Set<FeatureSet> getFeatures() throws InstallationSizeAnalyserException
    {
        try
        {
            Home home = new Home(_oracleHome);

            // Locate the metadata directory (inventory)
            MetaDataHome metaDataHome = home.getMetaDataHome();

            // Platform of the installed home
            Set<Integer> platforms = new HashSet<>();
            platforms.add(home.getRegistry().getPlatform());

            // Get the installed distribution targets
            Collection<DistributionTarget> distributionTargets = home.getInstalledDistributions();

            // A null or empty result is rejected, so callers see an exception rather than an empty
            // feature set.
            if(distributionTargets == null || distributionTargets.isEmpty())
            {
                throw new InstallationSizeAnalyserException("OracleHome provided did not contain any installed distributions: " + _oracleHome);
            }

            // Copy in the distributions
            Collection<Distribution> distributions = new ArrayList<>();
            for(DistributionTarget target:distributionTargets)
            {
                distributions.add(target.getDistribution());
            }

            File deInstallInfoFile = DeInstallInfoHelper.getInstance().getDeInstallInfoFile(home.getInventoryDirectory());
            if(deInstallInfoFile.exists())
            {
            }
            // The loader reads only from the metadata directory located above.
            FeatureLoader featureLoader = new FeatureLoader(metaDataHome);
            return featureLoader.getFeatureSets();
        }
        catch (Exception e)
        {
            throw new InstallationSizeAnalyserException(e);
        }
    }


    /**
     * Values under 1024 are shown in bytes; all others are divided by 1024 × 1024 and truncated,
     * so 1023 gives "1023B", 1024 gives "0MB" and 5,500,000 gives "5MB".
     */
    private String getConvertedSize(long bytes)
    {
        long unit = 1024;
        if (bytes < unit) return bytes + "B";

        long mb = bytes / (unit * unit);

        return  mb + "MB";
    }

    /**
     * Loads component metadata in deinstall mode for the installed home: it finds the platform,
     * the installed distributions and their merged directory map, reads optional deinstall
     * information, and hands these to a ComponentLoader.
     */
    private Set<Component> getComponents() throws InstallationSizeAnalyserException
    {
        try
        {
            Home home = new Home(_oracleHome);

            // Locate the metadata directory (inventory)
            MetaDataHome metaDataHome = home.getMetaDataHome();

            // Platform of the installed home
            Set<Integer> platforms = new HashSet<>();
            // The set holds the single platform recorded in the home's registry; it is passed to
            // the ServiceHolder.
            platforms.add(home.getRegistry().getPlatform());

            ServiceHolder serviceHolder = new ServiceHolder(platforms, null, null);

            // Get the installed distribution targets
            Collection<DistributionTarget> distributionTargets = home.getInstalledDistributions();

            // A home with no installed distributions is rejected before any component metadata is
            // read.
            if(distributionTargets == null || distributionTargets.isEmpty())
            {
                throw new InstallationSizeAnalyserException("OracleHome provided did not contain any installed distributions: " + _oracleHome);
            }

            // Copy in the distributions
            Collection<Distribution> distributions = new ArrayList<>();
            for(DistributionTarget target:distributionTargets)
            {
                distributions.add(target.getDistribution());
            }

            // The directory maps of all installed distributions are merged into one map for the
            // loader.
            DirectoryMap directoryMap = DistributionHelper.getInstance().mergeDirectoryMaps(distributions);

            DeInstallInfo deInstallInfo = null;
            // Use the deinstall information recorded in the inventory, if present
            File deInstallInfoFile = DeInstallInfoHelper.getInstance().getDeInstallInfoFile(home.getInventoryDirectory());
            // Deinstall information is optional; when the file is absent, null is passed to the
            // loader.
            if(deInstallInfoFile.exists())
            {
                deInstallInfo = DeInstallInfoHelper.getInstance().getDeInstallInfo(deInstallInfoFile);
            }

            // Read in metadata (for components selected for deinstall)
            ComponentLoader componentLoader = new ComponentLoader(metaDataHome, serviceHolder, Mode.DEINSTALL, home.getInstalledFeatures(), directoryMap, deInstallInfo);

            // The loader is built in DEINSTALL mode with the home's installed features, the merged
            // directory map and any deinstall information; its component set is what analyse
            // walks.
            return componentLoader.getComponents();
        }
        catch (Exception e)
        {
            // This also wraps this method's own missing-distribution exception, so that message
            // appears as the cause.
            throw new InstallationSizeAnalyserException(e);
        }
    }

    /**
     * Used by the InstallationSizeAnalyzer
     */
    public class InstallationSizeAnalyserException extends Exception
    {
        /**
         * Because this is an inner class, each instance needs an enclosing analyzer; every throw
         * site in this class supplies one implicitly through this.
         */
        public InstallationSizeAnalyserException(Throwable cause)
        {
            super(cause);
        }

        public InstallationSizeAnalyserException(String message, Throwable cause)
        {
            super(message, cause);
        }

        /**
         * The message-only form is used for input validation in analyse and for a home with no
         * installed distributions.
         */
        public InstallationSizeAnalyserException(String message)
        {
            super(message);
        }
    }
}
