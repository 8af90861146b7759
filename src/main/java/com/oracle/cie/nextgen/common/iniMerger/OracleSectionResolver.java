package com.oracle.cie.nextgen.common.iniMerger;

import com.oracle.cie.nextgen.common.version.VersionHelper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Resolver for ORACLE_SECTION (Oracle) section.
 */
public class OracleSectionResolver  implements SectionResolver {
    private static final Logger _log = Logger.getLogger(OracleSectionResolver.class.getName());
    /**
     * Keys this resolver cannot handle, with their collected values. The map is created on the
     * first resolve and never cleared here, so entries from earlier calls remain until
     * setUnresolvedParams replaces the map.
     */
    private HashMap<String, Set<String>> unresolvedParams;
    private HashMap<String, Set<String>> cachedParams;

    //Resolves the Section Keys and their correspondent values
    public void resolve(HashMap<String, Set<String>> sectionMap) {
        //Initialize the cached parameters and the unresolved parameters
        if (this.unresolvedParams == null)
            this.unresolvedParams = new HashMap();

        if (this.cachedParams == null) {
            this.cachedParams = new HashMap();
        }

        //Variables that may contains the key and values
        Set<String> values;
        // Each value set must be a LinkedHashSet because it is cast below. Results are written
        // back into that same set, so the caller's map sees them.
        LinkedHashSet<String> lValues;
        String key;

        /*
         * Process the merged file content.
         * From the merged file the unknown parameters are classified:
         * If the parameter is a available parameter its values are
         * resolved in place, if not, it is added to the unresolved
         * parameters. It's valid to say that we can resolve the
         * parameter in order to use a minimum of a valid subset of
         * parameters.
         */
        for (Map.Entry<String, Set<String>> entry : sectionMap.entrySet()) {

            //Key is the key of parameter else parameter
            key = entry.getKey();

            //Get all the values
            lValues = (LinkedHashSet) entry.getValue();

            /*
             * The Supported values are:
             * JAVA_VERSION, USEJDKONLY, USEJREONLY, USE_PREREQ_CHECKER,
             * NLS_ENABLED, FEATURESET_UNINSTALL_SUPPORTED, EXT_CLASSPATH,
             * VM_TYPES, THIN_JDBC_FILENAME, IBM_JAVA_OPTIONS,
             * HOTSPOT_JAVA_OPTIONS, JROCKIT_JAVA_OPTIONS, INSTALL_CLASS,
             * LOG_LOCATION, UMASK
             */

            //Java Versions
            if (key.equals("JAVA_VERSION")) {

                // If no value is a valid version, the key resolves to 0.0. A value replaces the
                // current top only when compare returns exactly -1.
                String topVersion = "0.0";

                for (String value : lValues) {
                    if (VersionHelper.isValidVersion(value))
                        if (VersionHelper.compare(topVersion, value) == -1) {
                            topVersion = value;
                        }
                }
                lValues.clear();
                lValues.add(topVersion);

            }
            //Configuration Flags or Booleans
            else if (key.equals("USEJDKONLY") || key.equals("USEJREONLY") ||
                    key.equals("USE_PREREQ_CHECKER") || key.equals("NLS_ENABLED") ||
                    key.equals("FEATURESET_UNINSTALL_SUPPORTED")) {

                // With several values, any one that parses as true (ignoring case) collapses the
                // set to TRUE. A single value, or several with none true, is left as is.
                boolean setTrue = false;
                if (lValues.size() > 1) {
                    for (String value : lValues) {
                        if (Boolean.parseBoolean(value)) {
                            setTrue = true;
                        }
                    }
                    if (setTrue){
                        lValues.clear();
                        lValues.add("TRUE");
                    }
                }
                // The flags are cached so that later keys can consult them
                this.cachedParams.put(key, lValues);
                continue;
            }
            //Configurations in the CSV style
            else if (key.equals("EXT_CLASSPATH") || key.equals("VM_TYPES") ||
                    key.equals("THIN_JDBC_FILENAME")) {

                StringBuilder csv = new StringBuilder();
                Set<String> singles = new LinkedHashSet();

                // Splits every value on commas and drops repeated entries, keeping first-seen
                // order. For example, "a.jar,b.jar" and "b.jar,c.jar" give "a.jar,b.jar,c.jar".
                for (String value : lValues) {
                    for (String single : value.split(","))
                        singles.add(single);
                }

                for (String single : singles)
                    csv.append(single + ",");

                lValues.clear();
                // Strips the trailing comma. The set must hold at least one value, or substring(0,
                // -1) throws.
                lValues.add(csv.substring(0, csv.length() - 1));
            }
            //Configurations in the SSV style
            else if (key.equals("IBM_JAVA_OPTIONS") || key.equals("HOTSPOT_JAVA_OPTIONS") ||
                    key.equals("JROCKIT_JAVA_OPTIONS")) {

                StringBuilder ssv = new StringBuilder();
                Set<String> singles = new LinkedHashSet();

                // Same dedup on space-separated tokens: "-Xmx512m -Xms64m" and "-Xms64m -Dx=1"
                // give "-Xmx512m -Xms64m -Dx=1".
                for (String value : lValues) {
                    for (String single : value.split(" "))
                        singles.add(single);
                }

                for (String single : singles)
                    ssv.append(single + " ");

                lValues.clear();
                lValues.add(ssv.substring(0, ssv.length() - 1));
            }
            //Several values are replaced by a single installer class
            else if (key.equals("INSTALL_CLASS")) {

                values = cachedParams.get("FEATURESET_UNINSTALL_SUPPORTED");
                if (values == null)
                    values = sectionMap.get("FEATURESET_UNINSTALL_SUPPORTED");

                // A single INSTALL_CLASS value is kept. Several values are replaced by
                // WizardController when the uninstall flag holds a true value (ignoring case), and by
                // OiocOneClickInstaller otherwise.
                if (lValues.size() > 1) {

                    lValues.clear();

                    if (anyTrue(values)) {
                        lValues.add("com.oracle.cie.wizard.WizardController");
                        _log.warning("The INSTALL_CLASS will be replaced by [com.oracle.cie.wizard.WizardController] " +
                                "in favor of enable the Feature-Set Uninstall Support.");
                        continue;
                    }
                    lValues.add("oracle.sysman.oio.oioc.OiocOneClickInstaller");
                    _log.info("The INSTALL_CLASS will be replaced by [oracle.sysman.oio.oioc.OiocOneClickInstaller] " +
                            "in favor of keep integration with external frameworks.");
                }
            }
            else if (key.equals("LOG_LOCATION") ){
                // Replaced whatever the incoming values are.
                lValues.clear();
                lValues.add("CENTRAL_INVENTORY");
                _log.info("The LOG_LOCATION will be replaced by [CENTRAL_INVENTORY] " +
                        "If it's the one you are using omit this warning.");
            }
            //Fill the umask with 0 to the leading.
            else if (key.equals("UMASK")) {

                StringBuilder sb = new StringBuilder();
                String line;
                // Keeps the smallest value, never above 27. Values parse as decimal, so leading
                // zeros are lost and then restored by the padding: "022" and "027" give 22,
                // written as "0022". A non-numeric value throws NumberFormatException.
                int umask = 27, temp;

                for (String value : lValues) {
                    temp = Integer.parseInt(value);
                    if (temp < umask)
                        umask = temp;
                }

                line = sb.append(umask).toString();

                while (line.length() < 4) {
                    line = "0" + line;
                }

                lValues.clear();
                lValues.add(line);
            }
            //Parameters that we are unable to resolve will be returned
            else {
                _log.info("The next key and value are not supported. " +
                        "Key=" + key + " Value=" + lValues);
                this.unresolvedParams.put(key, lValues);
                continue;
            }
        }
    }

    private static boolean anyTrue(Set<String> values) {
        if (values == null)
            return false;
        for (String value : values) {
            if (Boolean.parseBoolean(value))
                return true;
        }
        return false;
    }

    public void setUnresolvedParams(HashMap<String, Set<String>> params) {
        unresolvedParams = params;
    }

    public HashMap<String, Set<String>> getUnresolvedParams() {
        return unresolvedParams;
    }
}
