/*
 * Recognizes Java homes by their files on disk, tells JDKs from JREs, and learns a home's version
 * and VM type by running that home's java executable on this same class, whose main prints every
 * system property as key=value lines that are parsed and cached per home path. Two validators
 * build on these probes: getValidCandidateJavaHome checks a proposed home against JDK/JRE-only
 * flags, a minimum version and allowed VM types read from the oraparam profile, and
 * getValidJavaHomeUpdateCandidate checks a replacement value for a JAVA_HOME variable against the
 * old home and any version encoded in the variable name. Both throw JavaHomeException carrying the
 * message of the last failed check, and otherwise return a canonical path.
 */
package com.oracle.cie.nextgen.common.utils;

import com.oracle.cie.common.util.Execute;
import com.oracle.cie.common.util.JdkHelper;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.nextgen.common.NLS;
import com.oracle.cie.nextgen.common.ini.DefaultOraparamIni;
import com.oracle.cie.nextgen.common.version.VersionHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>Helper methods for recognizing and validating Java homes and for
 * determining the system properties of the JVM in a Java home.</p>
 *
 */
public class JavaHomeHelper {
  private static final Logger _logger = Logger.getLogger(JavaHomeHelper.class.getName());
  // cache by Java Home the System Properties of the JVM running in that Java Home
  private static HashMap<String, Properties> _javaHomeProperties =
    new HashMap<String, Properties>();
  // versioned Java Home variable names start with this prefix
  private static int _javaHomeVarPrefixLen = "JAVA_HOME_".length();
  /**
   * Matched against lowercased ancestor directory names in isExtractedJavaHome.
   */
  private static final String SFX_PREFIX = "sfx";
  /**
   * These names are matched as substrings of java.vm.name in getVmType, tried in the order
   * HotSpot, JRockit, IBM, OpenJDK, so a name containing more than one resolves to the earliest.
   */
  public static final String HOTSPOT_JVM = "HotSpot";
  public static final String IBM_JVM = "IBM";
  public static final String JROCKIT_JVM = "JRockit";
  public static final String OPENJDK_JVM = "OpenJDK";

  /**
   * isJdkHome and isJreHome both call this first, so a home passing only the jimage fallback still
   * counts as a JDK when bin holds javac.
   */
  public static boolean isJavaHome(String path) {
    boolean result = JdkHelper.isJavaHome(path);
    if (!result) {
      // fall back to looking for a modular runtime image
      result = new File(path + File.separator + "lib" + File.separator +
                        "modules" + File.separator + "bootmodules.jimage").exists();
    }
    _logger.fine("isJavaHome(\"" + path + "\")=" + result);
    return result;
  }

  /**
   * Prefers bin/java.exe over bin/java and builds the result from the given string without
   * canonicalizing it; an empty value, a non-directory or a bin holding neither file gives null.
   */
  public static String getJavaExe(String javaHome) {
    String result = null;
    if (!StringUtil.isNullOrEmpty(javaHome)) {
      File f = new File(javaHome);
      if (f.isDirectory()) {
        File bin = new File(f, "bin");
        if (new File(bin, "java.exe").exists()) {
          result = javaHome + File.separator + "bin" + File.separator + "java.exe";
        } else if (new File(bin, "java").exists()) {
          result = javaHome + File.separator + "bin" + File.separator + "java";
        }
      }
    }
    return result;
  }
  
  /**
   * A JRE here is any recognized Java home without javac in bin.
   */
  public static boolean isJreHome(String path) {
    return isJavaHome(path) && !isJdkHome(path);
  }

  /**
   * Either javac or javac.exe is accepted on any platform.
   */
  public static boolean isJdkHome(String path) {
    boolean result = false;
    if (isJavaHome(path)) {
      String bin = path + File.separator + "bin";
      if (new File(bin, "javac").exists() ||
        new File(bin, "javac.exe").exists()) {
        result = true;
      }
    }
    _logger.fine("isJdkHome(\"" + path + "\")=" + result);
    return result;
  }
  /**
   * Looks exactly one level up: for /opt/jdk/jre the parent /opt/jdk is returned if it is itself a
   * JDK home; a relative path is made absolute first so it has a parent, and any other layout
   * gives null.
   */
  public static String getJdkHomeFromJreHome(String path) {
    String result = null;
    if (!StringUtil.isNullOrEmpty(path)) {
      String parent = new File(path).getAbsoluteFile().getParent();
      if (!StringUtil.isNullOrEmpty(parent) && isJdkHome(parent)) {
        result = parent;
      }
    }
    _logger.fine("getJdkHomeFromJreHome(\"" + path + "\")=" + result);
    return result;
  }

  /**
   * Gives null when the properties can't be obtained; the version string is returned as the child
   * JVM printed it, with underscores intact.
   */
  public static String getVersionOfJavaHome(String javaHome) {
    Properties props = getSystemPropertiesOfJavaHome(javaHome);
    if (props != null) {
      return (String)props.get("java.version");
    }
    return null;
  }

  /**
   * For example "Java HotSpot(TM) 64-Bit Server VM" gives HotSpot and "OpenJDK 64-Bit Server VM"
   * gives OpenJDK; an unrecognized name is returned unchanged, null properties or an empty name
   * give "<unknown>", and matching is case-sensitive.
   */
  public static String getVmType(Properties props) {
    String javaVmName = null;
    if (props != null) {
      javaVmName = (String)props.get("java.vm.name");
    }
    String result;
    if (javaVmName != null && !javaVmName.equals("")) {
      if (javaVmName.indexOf(HOTSPOT_JVM) != -1) {
        result = HOTSPOT_JVM;
      } else if (javaVmName.indexOf(JROCKIT_JVM) != -1) {
        result = JROCKIT_JVM;
      } else if (javaVmName.indexOf(IBM_JVM) != -1) {
        result = IBM_JVM;
      } else if (javaVmName.indexOf(OPENJDK_JVM) != -1) {
        result = OPENJDK_JVM;
      } else {
        result = javaVmName;
      }
    } else {
      result = "<unknown>";
    }
    _logger.finer("VM_TYPE=" + result);
    return result;
  }

  /**
   * The directory test comes first, so a missing home yields null rather than "<unknown>", and the
   * update validator relies on that null to skip its VM comparison.
   */
  public static String getVmTypeOfJavaHome(String javaHome) {
    if (!new File(javaHome).isDirectory()) {
      _logger.warning("Java Home " + javaHome + " is not a directory, therefore can't " +
                      "determine VM_TYPE");
      return null;
    }
    Properties props = getSystemPropertiesOfJavaHome(javaHome);
    return getVmType(props);
  }

  /**
   * Get System Properties of a JVM running in a particular Java Home.
   * @param javaHome
   * @return System Properties
   */
  public static Properties getSystemPropertiesOfJavaHome(String javaHome) {
    // The cache is consulted before the directory test, so a home probed once keeps its properties
    // even if it later disappears; keys are the raw strings, so two spellings of one directory are
    // probed separately.
    Properties props = _javaHomeProperties.get(javaHome);
    if (props != null) {
      return props;
    }
    if (!new File(javaHome).isDirectory()) {
      _logger.warning("Java Home " + javaHome + " is not a directory, therefore " +
                      "can't determine its system properties");
      return null;
    }
    String exe = JavaHomeHelper.getJavaExe(javaHome);
    if (StringUtil.isNullOrEmpty(exe)) {
      _logger.warning("No java executable in " + javaHome);
      return null;
    }
    String classpath = System.getProperty("java.class.path");
    // The child JVM reuses this process's class path so it can load this class and run main below.
    String cmdarray[] = { exe, "-classpath", classpath, JavaHomeHelper.class.getName() };
    Execute e = new Execute();
    e.exec(cmdarray, new String[]{"LC_ALL=C"}, null);
    List<String> outputList = e.getOutputList();
    List<String> errorList = e.getErrorList();
    if (outputList != null && !outputList.isEmpty()) {
      props = new Properties();
      for (String line : outputList) {
        // Splits at the first '=', so a value containing '=' stays whole; lines starting or ending
        // with '=', or lacking it, such as continuation lines of multi-line values, are dropped.
        int idx = line.indexOf("=");
        if (idx > 0 && line.length() > idx + 1) {
          String key = line.substring(0, idx);
          String value = line.substring(idx + 1);
          if (_logger.isLoggable(Level.FINEST)) {
            _logger.finest("caching " + key + "=" + value);
          }
          props.put(key, value);
        }
      }
      // Only a run that produced output is cached; after a failed probe nothing is cached, null is
      // returned, and the next call probes again.
      _javaHomeProperties.put(javaHome, props);
    } else {
      _logger.warning("outputList is null or empty");
      if (errorList != null && !errorList.isEmpty()) {
        String ls = System.getProperty("line.separator");
        StringBuffer sb = new StringBuffer("error output: ");
        for (String line : errorList) {
          sb.append(line).append(ls);
        }
        _logger.warning(sb.toString());
      }
    }
    return props;
  }
  public static String getValidCandidateJavaHome(String candidate)
    throws JavaHomeException {
    // Each flag is false unless the profile value is "true" in any case, so an empty or absent
    // entry disables it.
    boolean useJdkOnly =
      Boolean.parseBoolean(DefaultOraparamIni.getOraparamProfileString("USEJDKONLY",
                                                                       ""));
    boolean useJreOnly =
      Boolean.parseBoolean(DefaultOraparamIni.getOraparamProfileString("USEJREONLY",
                                                                       ""));
    String requiredVersion = getRequiredJavaVersion();
    String validVmTypes = getValidVmTypes();
    // Null actual version and VM type make the overload probe the home itself.
    return getValidCandidateJavaHome(candidate, useJdkOnly, useJreOnly,
                                     requiredVersion, null, validVmTypes,
                                     null);
  }

  public static String getValidCandidateJavaHome(String candidate,
                                                 boolean useJdkOnly,
                                                 boolean useJreOnly,
                                                 String requiredVersion,
                                                 String actualVersion, 
                                                 String validVmTypes,
                                                 String actualVmType)
                                                 throws JavaHomeException {
    // Checks run in a fixed order and each failure overwrites msg, so the exception reports
    // whichever check last rejected the candidate.
    String result = null;
    String msg = NLS.getMsg("S_INVALID_JAVA_HOME", candidate);
    if (StringUtil.isNullOrEmpty(candidate)) {
      msg = NLS.getMsg("S_NULL_JAVA_HOME");
    } else if (isExtractedJavaHome(candidate)) {
      msg = NLS.getMsg("S_EXTRACTED_JAVA_HOME");
    } else if (!isJavaHome(candidate)) {
      msg = NLS.getMsg("S_NOT_JAVA_HOME", candidate);
    } else if (useJdkOnly) {
      if (isJdkHome(candidate)) {
        result = candidate;
      } else {
        String jdkHome = getJdkHomeFromJreHome(candidate);
        if (jdkHome != null) {
          candidate = jdkHome;
          result = candidate;
        } else {
          msg = NLS.getMsg("S_NOT_JDK", candidate);
        }
      }
    } else if (useJreOnly) {
      if (isJreHome(candidate)) {
        result = candidate;
      } else {
        msg = NLS.getMsg("S_NOT_JRE", candidate);
      }
    } else {
      result = candidate;
    }
    if (result != null && !StringUtil.isNullOrEmpty(requiredVersion)) {
      if (actualVersion == null) {
        actualVersion = getVersionOfJavaHome(result);
      }
      if (!StringUtil.isNullOrEmpty(actualVersion)) {
        actualVersion = actualVersion.replace('_', '.');
        requiredVersion = requiredVersion.replace('_', '.');
        if (VersionHelper.compare(actualVersion, requiredVersion) < 0) {
          result = null;
          msg = NLS.getMsg("S_INVALID_JAVA_VERSION", candidate, requiredVersion);
        }
      } else {
        msg = NLS.getMsg("S_NULL_JAVA_VERSION", result);
        result = null;
      }
    }
    // The list is split on commas without trimming and compared ignoring case, so "HotSpot,IBM"
    // accepts "hotspot" but an entry " IBM" with a leading space never matches; an empty list
    // skips this check.
    if (result != null && !StringUtil.isNullOrEmpty(validVmTypes)) {
      if (actualVmType == null) {
        actualVmType = getVmTypeOfJavaHome(result);
      }
      if (!StringUtil.isNullOrEmpty(actualVmType)) {
        boolean match = false;
        for (String validVmType : validVmTypes.split(",")) {
          if (validVmType.equalsIgnoreCase(actualVmType)) {
            match = true;
            break;
          }
        }
        if (!match) {
          msg = NLS.getMsg("S_INVALID_VM_TYPE", candidate, actualVmType, 
                           validVmTypes);
          result = null;
        }
      } else {
        msg = NLS.getMsg("S_NULL_VM_TYPE", result);
        result = null;
      }
    }
    if (result != null) {
      // Canonicalization happens only after every check passes, so the checks see the caller's
      // spelling.
      result = Util.getCanonicalPath(result);
    }
    _logger.fine("getValidCandidateJavaHome=" + result);
    if (result == null) {
      throw new JavaHomeException(msg);
    }
    return result;
  }
  public static String getValidJavaHomeUpdateCandidate(String varName, String oldVal,
                                                       String newVal, String ohLoc)
    throws JavaHomeException {
    String result = null;
    String msg = NLS.getMsg("S_INVALID_JAVA_HOME", newVal);
    // The name must begin with JAVA_HOME; JAVA_HOME_1_8 carries version 1.8 for the check below,
    // plain JAVA_HOME carries none.
    if (StringUtil.isNullOrEmpty(varName) || !varName.startsWith("JAVA_HOME")) {
      msg = NLS.getMsg("S_INVALID_JAVA_HOME_VARIABLE_NAME", varName);
    } else if (StringUtil.isNullOrEmpty(newVal)) {
      msg = NLS.getMsg("S_NULL_JAVA_HOME");
    } else if (StringUtil.isNullOrEmpty(ohLoc)) {
      msg = NLS.getMsg("S_NULL_ORACLE_HOME");
    } else if (!isJavaHome(newVal)) {
      // a JRE is accepted as well as a JDK
      msg = NLS.getMsg("S_INVALID_JAVA_HOME", newVal);
    } else if (isJdkHome(oldVal) && !isJdkHome(newVal)) {
      msg = NLS.getMsg("S_UPDATE_NOT_JDK", varName, oldVal, newVal);      
    } else {
      result = newVal;
    }
    if (result != null) {
      String newVersion = JdkHelper.getJdkVersion(newVal);
      String oldVersion = JdkHelper.getJdkVersion(oldVal);
      if (newVersion != null) {
        newVersion = newVersion.replace('_', '.');
      }
      if (oldVersion != null) {
        oldVersion = oldVersion.replace('_', '.');
      }
      // Strips the ten-character "JAVA_HOME_" prefix: JAVA_HOME_1_8 gives "1_8", then "1.8"; names
      // of ten characters or fewer give null.
      String varNameVersion = varName.length() > _javaHomeVarPrefixLen ?
                              varName.substring(_javaHomeVarPrefixLen).replace('_',
                                                                               '.') :
                              null;
      _logger.finer("oldVersion=" + oldVersion + " newVersion=" + newVersion +
                    " varNameVersion=" + varNameVersion);
      if (!VersionHelper.isValidVersion(varNameVersion)) {
        _logger.fine("Java Home variable " + varName + " is not versioned");
        varNameVersion = null;
      }
      if (!StringUtil.isNullOrEmpty(varNameVersion)) {
        // compare new version to the version encoded in the variable name
        int places = varNameVersion.split("\\.").length;
        if (VersionHelper.compare(newVersion, varNameVersion, places) != 0) {
          result = null;
          if (StringUtil.isNullOrEmpty(oldVal)) {
            msg = NLS.getMsg("S_UPDATE_INVALID_JAVA_VERSION_NO_OLD",
                             varName, newVal, newVersion);      
          } else {
            msg = NLS.getMsg("S_UPDATE_INVALID_JAVA_VERSION",
                             varName, oldVal, oldVersion, newVal, newVersion);      
          }
        }
      } else {
        // test new version is >= old version
        int places = 2;
        if (!StringUtil.isNullOrEmpty(oldVersion) &&          
            !oldVersion.startsWith("1")) {
          places = 1;
        }
        if (VersionHelper.compare(newVersion, oldVersion, places) < 0) {
          result = null;
          msg = NLS.getMsg("S_UPDATE_INVALID_JAVA_VERSION",
                           varName, oldVal, oldVersion, newVal, newVersion);      
        }
      }
    }
    if (result != null) {
      // VM types must be equal, case-sensitively, only when an old value exists and its VM type
      // could be determined.
      String oldVmType = StringUtil.isNullOrEmpty(oldVal) ? null : getVmTypeOfJavaHome(oldVal);
      String newVmType = getVmTypeOfJavaHome(newVal);
      _logger.finer("oldVmType=" + oldVmType + " newVmType=" + newVmType);
      if (!StringUtil.isNullOrEmpty(oldVal) &&
          oldVmType != null &&
          !oldVmType.equals(newVmType)) {
        result = null;
        msg = NLS.getMsg("S_UPDATE_INVALID_VM_TYPE",
                         varName, newVal, newVmType);      
      }
    }
    _logger.fine("getValidJavaHomeUpdateCandidate=" + result);
    if (result == null) {
      // Failures here are logged at SEVERE before the exception is thrown.
      _logger.severe(msg);
      throw new JavaHomeException(msg);
    }
    return Util.getCanonicalPath(result);
  }

  /**
   * Reads the profile's JAVA_VERSION entry, passing "1.6" as the fallback argument.
   */
  public static String getRequiredJavaVersion() {
    String requiredVersion =
      DefaultOraparamIni.getOraparamProfileString("JAVA_VERSION", "1.6");
    _logger.fine("getRequiredJavaVersion=" + requiredVersion);
    return requiredVersion;
  }

  /**
   * The empty fallback makes getValidCandidateJavaHome skip its VM-type check.
   */
  public static String getValidVmTypes() {
    String validVmTypes =
      DefaultOraparamIni.getOraparamProfileString("VM_TYPES", "");
    _logger.fine("getRequiredVmtypes=" + validVmTypes);
    return validVmTypes;
  }    

  /**
   * Identify if a Java home is located in the installer's extract directory.
   * @param javaHome
   * @return boolean true if an ancestor directory's name starts with the
   * extract directory prefix
   */
  public static boolean isExtractedJavaHome(String javaHome) {
    // Starts at the parent, so the home's own name is not tested but every ancestor up to the root
    // is; /tmp/sfx123/jdk and /home/sfxuser/jdk both return true.
    File parent = new File(javaHome).getAbsoluteFile().getParentFile();
    while (parent != null) {
      // check for an ancestor whose name starts with the prefix, ignoring case
      String name = parent.getName().toLowerCase();
      if (name.startsWith(SFX_PREFIX)) {
        _logger.warning("Assume Java Home " + javaHome + " is in the installer's extract directory");
        return true;
      }  
      parent = parent.getParentFile();
    }
    return false;
  }

  /**
   * To discover java properties, the JavaHomeHelper class is run as a Java app
   * ##### warning ##### don't remove or rename this method without changing getSystemPropertiesOfJavaHome 
   */
  public static void main(String args[]) {
    // Each property goes to stdout as one key=value line, the format getSystemPropertiesOfJavaHome
    // parses from the child process.
    Properties props = System.getProperties();
    for (Object key : props.keySet()) {
      System.out.println(key + "=" + props.get(key));
    }
  }

}
