package com.oracle.cie.nextgen.common.iniMerger;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.nextgen.common.ini.IniFile;
import com.oracle.cie.nextgen.common.ini.IniParsingException;
import com.oracle.cie.nextgen.common.ini.SimpleOraparamIni;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This util merge two or more oraparam ini files into a single one, the
 * result ini is going to be the absolute answer we rely on for the
 * installation process. The resulting parameters are resolved based on
 * the conflict resolver classes.
 *
 * This class manages the merging process, it's formats it into a way
 * that the extendable conflict resolver specialist in oraparam.ini
 * resoluion can take the bests decisions.
 *
 * Filtering the oraparam parameters is up to the specialist taking the
 * best approach, we going to support a minimum version of the oraparam
 * conflict resolver as one of the ways
 */
public class OraparamIniMerger {

    private static final Logger _log = Logger.getLogger(OraparamIniMerger.class.getName());

    private List<SimpleOraparamIni> oraparamFiles;
    private OraparamIniConflictResolver resolver;
    private String iniHome;
    private String iniFileLocation;

    public static final String DEFAULT_INI_FILE_NAME = "Complete_Oraparam.ini";

    /**
     * Per-section accumulators: each key maps to the distinct values seen across all files. They
     * are never cleared between merge calls.
     */
    private HashMap<String, Set<String>> _oracleSection = new HashMap<String, Set<String>>();
    private HashMap<String, Set<String>> _genericPrereqsSection = new HashMap<String, Set<String>>();

    private HashMap<String, Set<String>> _unresolvedOracleSection = new HashMap<String, Set<String>>();
    private HashMap<String, Set<String>> _unresolvedGenericPrereqsSection = new HashMap<String, Set<String>>();

    /**
     * Constructor
     *
     * @param home
     * @param iniFiles
     */
    public OraparamIniMerger(String home, List<SimpleOraparamIni> iniFiles) {
        // No validation is done here, unlike the directory constructor. The given list is used
        // directly, not copied.
        iniHome = home;
        oraparamFiles = iniFiles;
        iniFileLocation = iniHome + File.separator + DEFAULT_INI_FILE_NAME;
        resolver = new OraparamIniConflictResolver();
    }

    /**
     * Constructor
     *
     * @param home
     */
    public OraparamIniMerger(String home) {
        iniHome = home;
        oraparamFiles = new ArrayList<SimpleOraparamIni>();
        iniFileLocation = iniHome + File.separator + DEFAULT_INI_FILE_NAME;
        resolver = new OraparamIniConflictResolver();

        if (StringUtil.isNullOrEmpty(home)) {
            String msg = "ini home is null or empty";
            _log.severe(msg);
            throw new IllegalArgumentException(msg);
        }

        File f = new File(home);
        if (f.exists() && f.isDirectory()) {
            //Cleaning the old merged ini file if exist.
            final File mergedIniFile = new File(home + File.separator
                    + DEFAULT_INI_FILE_NAME);
            // Deleted before listing, so the previous output is not read back in as an input file.
            if (mergedIniFile.exists())
                mergedIniFile.delete();

            final File[] files = f.listFiles();
            if (files != null && files.length > 0) {
                for (File file: files) {
                    // Every readable regular file in home is parsed as an oraparam ini, whatever
                    // its name. A file that fails with IOException is logged and skipped.
                    if (file.canRead() && file.isFile() && file.exists()) {
                        try {
                            oraparamFiles.add(new SimpleOraparamIni(file.getAbsolutePath()));
                        } catch (IOException e) {
                            _log.warning(e.getMessage());
                        }
                    }
                }
            }
        } else {
            String msg = "ini home does not exist";
            _log.severe(msg);
            throw new IllegalArgumentException(msg);
        }

    }

    public String getFileLocation() {
        return iniFileLocation;
    }

    public IniFile merge() {

        /*
           For the merged file the *supported* section will be
           processed in order to provide resolution values
           else the unsupported are going to be keeping as
           a report of this.
        */

        for (SimpleOraparamIni iniFile : oraparamFiles) {
            // Files are visited in list order, which for the directory constructor is the
            // unspecified listFiles order. That order fixes the first-seen order of each key's
            // values.
            mergeSection(iniFile.getSectionMap("Oracle"), "Oracle");
            mergeSection(iniFile.getSectionMap("Generic Prereqs"), "Generic Prereqs");
        }

        // Unresolved parameters are captured right after each resolve call, before the next one
        // runs.
        resolver.resolve(_oracleSection, "Oracle");
        _unresolvedOracleSection = resolver.getUnresolvedParams();
        resolver.resolve(_genericPrereqsSection, "Generic Prereqs");
        _unresolvedGenericPrereqsSection = resolver.getUnresolvedParams();

        // Stays null if building the file fails. If only writing fails, the built file is still
        // returned. Both failures are logged as severe, not rethrown.
        IniFile mergedIni = null;

        try {
            mergedIni = createMergedFile(DEFAULT_INI_FILE_NAME);
            mergedIni.writeFileTo(iniFileLocation);

        } catch (IniParsingException e) {
            _log.log(Level.SEVERE, "Unable to build the merged ini file: " + iniFileLocation, e);
        } catch (IOException e) {
            _log.log(Level.SEVERE, "Unable to write the merged ini file: " + iniFileLocation, e);
        }

        return mergedIni;
    }

    private IniFile createMergedFile(String iniFileName) throws IniParsingException {

        //Creates a new empty Ini File with the given name
        IniFile ini = new IniFile(iniFileName);
        //Retrieve the key and correspondent(s) values to be added to the merged file
        String key;
        String line;

        for (Map.Entry<String, Set<String>> entry : _oracleSection.entrySet()) {
            key = entry.getKey();
            line = entry.getValue().toString();
            // Set.toString gives "[a, b]" and the brackets are cut off. A single value [1.8]
            // becomes 1.8, and several values keep the ", " separator.
            ini.addPair("Oracle", key, line.substring(1, line.length() - 1));
        }

        for (Map.Entry<String, Set<String>> entry : _unresolvedOracleSection.entrySet()) {
            key = entry.getKey();
            // Unresolved sets can hold several values. ", " is collapsed to "," so [a, b] is
            // written as a,b; this also affects a ", " inside a single value.
            line = entry.getValue().toString().replaceAll(", ", ",");
            // The leading # keeps unresolved keys distinct from resolved ones in the same section.
            ini.addPair("Oracle", "#" + key, line.substring(1, line.length() - 1));
        }

        for (Map.Entry<String, Set<String>> entry : _genericPrereqsSection.entrySet()) {
            key = entry.getKey();
            line = entry.getValue().toString();
            ini.addPair("Generic Prereqs", key, line.substring(1, line.length() - 1));
        }

        for (Map.Entry<String, Set<String>> entry : _unresolvedGenericPrereqsSection.entrySet()) {
            key = entry.getKey();
            line = entry.getValue().toString().replaceAll(", ", ",");
            ini.addPair("Generic Prereqs", "#" + key, line.substring(1, line.length() - 1));
        }

        //Retursn the merged ini file
        return ini;

    }

    //Collects the values of each key of the given section
    private void mergeSection(HashMap<String, String> sectionMap, String section) {

        Set<String> values;
        String key;
        Iterator<String> keyIterator = sectionMap.keySet().iterator();

        /**
         * Align the supported section in the proper list
         */
        if (section.equals("Oracle")) {
            //For each key
            while (keyIterator.hasNext()) {
                key = keyIterator.next();

                //If the key isn't contained in the oracle section dictionary
                if (!_oracleSection.containsKey(key)) {
                    // A LinkedHashSet drops repeated values across files and keeps first-seen
                    // order: 1.7, 1.8, 1.7 from three files gives [1.7, 1.8].
                    // OracleSectionResolver casts value sets to LinkedHashSet, so this type must
                    // stay.
                    values = new LinkedHashSet();
                    values.add(sectionMap.get(key));
                    _oracleSection.put(key, values);
                }
                //In case the key is contained in the dictionary
                else {
                    values = _oracleSection.get(key);
                    values.add(sectionMap.get(key));
                    //The set is already in the dictionary, no put needed
                }
            }

        } else if (section.equals("Generic Prereqs")) {
            //For each key
            while (keyIterator.hasNext()) {
                key = keyIterator.next();

                //If the key isn't contained in the generic prereqs section dictionary
                if (!_genericPrereqsSection.containsKey(key)) {
                    values = new LinkedHashSet();
                    values.add(sectionMap.get(key));
                    _genericPrereqsSection.put(key, values);
                }
                //In case the key is contained in the dictionary
                else {
                    values = _genericPrereqsSection.get(key);
                    values.add(sectionMap.get(key));
                }
            }

        } else {
            // Any other section name is only logged, and its keys never reach the merged file.
            _log.warning("The next section is not being processed by the merger and it will not be added to the merged file: " + section);
        }

    }

}
