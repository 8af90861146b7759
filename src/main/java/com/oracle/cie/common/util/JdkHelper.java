package com.oracle.cie.common.util;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;

/**
 * This class validates the JDK, JRVE, VM being used by instance creator. <p>
 */
public class JdkHelper
{
	/**
	 * String for hotspot vm.
	 */
	public static final String HOTSPOT = "HotSpot";
	/**
	 * String for JRockit vm.
	 */
	public static final String JROCKIT = "JRockit";
	/**
	 * Double value for 1.8 java version.
	 */
	public static final double JDK_VERSION_1_8 = 1.8;
	/**
	 * JDK option string for D64 bit architecture.
	 */
	public static final String JDK_D64_OPTION = "-d64";
	/**
	 * JDK option for maximum permanent size.
	 */
	public static final String JDK_MAX_PERM_SIZE_OPTION = "-XX:MaxPermSize";
	/**
	 * JDK maximum memory option.
	 */
	public static final String JDK_MAX_MEMORY_OPTION = "-Xmx";

	/**
	 * Functions takes javaHome location and passes it to another function for
	 * validating whether the javaHome is valid or not.
	 * 
	 * @param javaHome Location of the path and function validates whether this
	 *        location is valid Java installation
	 * @return true if the string is valid else false.
	 */
	public static boolean isJavaHome(String javaHome)
	{
		// Null and empty paths are rejected before a File is built from them.
		if (javaHome == null || "".equals(javaHome)) return false;
		return isJavaHome(new File(javaHome));
	}

	/**
     * Functions takes jrve location and passes it to another function for
     * validating whether the jrve is valid or not.
     * 
     * @param jrve Location of the path and function validates whether this
     *        location is valid jrve installation
     * @return true if the string is valid else false.
     */
    public static boolean isJRVE(String jrve)
    {
        if (jrve == null || "".equals(jrve)) return false;
        return isJRVE(new File(jrve));
    }

	/**
	 * This function validates the file being passed is jrve or not.
	 * 
	 * @param jrve Location of the jrve installation.
	 * @return true if the file is valid jrve installation. else false.
	 */
	public static boolean isJRVE(File jrve)
	{
		if (jrve == null || !jrve.exists()) return false;

		String name = jrve.getAbsolutePath();
		// Only the path suffix is checked; the file's content is never read.
		if (name.endsWith("jrockitve.bin"))
			return true;

		return false;
	}

	/**
	 * Validates whether <tt>javaHome/jre/lib/rt.jar</tt> or
	 * <tt>javaHome/jre/lib/core.jar</tt> is present. If present it is considered
	 * to be valid else invalid.
	 * 
	 * @param javaHome location of the java home.
	 * @return true if <tt>javaHome/jre/lib/rt.jar</tt> or
	 *         <tt>javaHome/jre/lib/core.jar</tt> is present else false.
	 */
    public static boolean isJavaHome(File javaHome) {

        if (javaHome == null || !javaHome.exists()) {
            return false;
        }

        File jreFile = javaHome;

        // The java home may itself be the "jre" directory; only descend into
        // "jre" when it exists.
        if (new File(javaHome, "jre").exists()) {
            jreFile = new File(javaHome, "jre");
        }
        File rtJar = new File(jreFile, "lib/rt.jar");

        // Either lib/rt.jar or lib/core.jar is enough; nothing else in the directory is inspected.
        if (!rtJar.exists()) {
            rtJar = new File(jreFile, "lib/core.jar");
            if (!rtJar.exists())
                return false;
        }
        return true;
    }

	/**
	 * Functions for finding VendorName from JavaHome location.
	 * 
	 * @param javaHome Location of the java home.
	 * @return vendor name.
	 */
	public static String getJdkVendor(String javaHome)
	{
		if (javaHome == null || "".equals(javaHome)) return "Unknown";
		return getJdkVendor(new File(javaHome));
	}

	/**
	 * This function identifies and retrieves the VendorName from
	 * <tt>javaHome/jre/lib/rt.jar </tt> or <tt>javaHome/jre/lib/core.jar</tt> if
	 * the jar files are present.
	 * 
	 * @param javaHome Location of the java home.
	 * @return vendor name from java home if any else unknown.
	 */
	public static String getJdkVendor(File javaHome)
	{
		if (javaHome == null || !javaHome.exists())
			return "Unknown";

		String vendor = null;

		File jreFile = javaHome;

		// The java home may itself be the "jre" directory; only descend into
		// "jre" when it exists.
		if (new File(javaHome, "jre").exists())
		{
			jreFile = new File(javaHome, "jre");
		}
		File rtFile = new File(jreFile, "/lib/rt.jar");
		if (!rtFile.exists())
		{
			rtFile = new File(jreFile, "/lib/core.jar");
		}
		if (rtFile.exists()) {
			try {
				// JRockit installations are reported as "Oracle" without reading the manifest.
				if(JRockitDetector.isJrockit(javaHome.getPath()))
					vendor = "Oracle";
				else {
					JarFile rtJar = new JarFile(rtFile);
					try {
						vendor = ManifestInfo.getAttributeValue(rtJar,
								"Implementation-Vendor");
					} finally {
						rtJar.close();
					}
					// Only the first word of the manifest vendor is kept, so "Sun Microsystems
					// Inc." becomes "Sun".
					if (vendor != null && !vendor.equals("")
							&& vendor.indexOf(" ") != -1)
					vendor = vendor.substring(0, vendor.indexOf(" "));
				}
			}
    		catch (IOException ioe) { /* Do Nothing*/ }
		}

		// This comparison ignores case.
		if ("Hewlett-Packard".equalsIgnoreCase(vendor))
			vendor = "HP";

		// The result is never null. A missing jar, a read error or an absent attribute all give
		// "Unknown".
		return vendor == null ? "Unknown" : vendor;
	}

	/**
	 * This function returns the VM type depending on javaHome location. If the
	 * vendor is Oracle then it's the JRockit VM for a JRockit installation and
	 * Hotspot otherwise; if vendor is SUN, it's Hotspot.
	 * All other vendors return empty VM
	 * 
	 * @param javaHome Location of the java home
	 * @return the VM type of the java home (example; Hotspot)
	 */
	public static String getVMType(File javaHome)
	{
		// getJdkVendor never returns null, so an unknown home reaches the last branch and yields
		// an empty string.
		String vendor = getJdkVendor(javaHome);
		if (vendor != null && vendor.equalsIgnoreCase("Oracle"))
		{
			if (javaHome != null && JRockitDetector.isJrockit(javaHome.getPath()))
				return JROCKIT;
			else
				return HOTSPOT;
		}
		if (vendor != null && vendor.equalsIgnoreCase("Sun"))
			return HOTSPOT;
		else
			return "";
	}

	/**
	 * Get JDK version from Java Home. If java home is null or empty
	 * then it returns empty string else it will call another method which will
	 * get version.
	 * 
	 * @param javaHome Location of java home
	 * @return the version of the java from java jars (A.B.C.D;1.7)
	 */
	public static String getJdkVersion(String javaHome)
	{
		if (javaHome == null || "".equals(javaHome)) return "";
		return getJdkVersion(new File(javaHome));
	}

	/**
	 * Function gets the version of the java from <tt>/lib/rt.jar</tt> or
	 * <tt>/lib/core.jar</tt> from java home.
	 * 
	 * @param javaHome Location of java home.
	 * @return the version of the jar provided else empty string.
	 */
	public static String getJdkVersion(File javaHome)
	{
		if (javaHome == null || !javaHome.exists()) return "";
		String version = "";

		File jreFile = javaHome;

		// The java home may itself be the "jre" directory; only descend into
		// "jre" when it exists.
		if (new File(javaHome, "jre").exists())
		{
			jreFile = new File(javaHome, "jre");
		}
		File rtFile = new File(jreFile, "/lib/rt.jar");
		if (!rtFile.exists())
		{
			rtFile = new File(jreFile, "/lib/core.jar");
		}
		if (rtFile.exists())
			try {
				JarFile rtJar = new JarFile(rtFile);
				// A read failure or missing attribute leaves the empty string, never null.
				try {
					version = ManifestInfo.getAttributeValue(rtJar, "Implementation-Version");
				} finally {
					rtJar.close();
				}
			}
			catch (IOException ioe) { /* Do Nothing*/ }

		return version == null ? "" : version;
	}

	/**
	 * Get the current java version which is used for java program.
	 * 
	 * @return the version of the java
	 */
	public static double getCurrentJavaVersion()
	{
		String version = System.getProperty("java.version");
		// Keeps the first two dotted components: "1.8.0_181" gives 1.8, and "11.0.2" gives 11.0;
		// a bare feature number such as "17" or "17-ea" gives 17.0.
		int pos = version.indexOf('.');
		double ret;
		if (pos != -1)
		{
			pos = version.indexOf('.', pos + 1);
			ret = Double.parseDouble(pos == -1 ? version : version.substring(0, pos));
		}
		else
		{
			pos = version.indexOf('-');
			ret = Double.parseDouble(pos == -1 ? version : version.substring(0, pos));
		}
		return ret;
	}


    /**
     * Returns whether D64 option is required for specific platforms.
     *
     * @return <code>true</code> if d64 required for the platform else <code>false</code>.
     */
    public static boolean isD64Required() {
        String osName = System.getProperty("os.name").toLowerCase();
        String osArch = System.getProperty("os.arch").toLowerCase();
        // True only for these OS name prefixes combined with a 64-bit or sparcv9 architecture.
        if((osName.startsWith("sunos") || osName.startsWith("solaris") ||
        		osName.startsWith("hp") || osName.startsWith("mac"))
                && (osArch.contains("64") || osArch.contains("sparcv9")))
              return true;
        return false;
    }


	public static boolean isMaxPermSizeSupported() {
		// MaxPermSize applies only before 1.8, because the permanent generation is gone from Java
		// 8 on.
		if(getCurrentJavaVersion() < JDK_VERSION_1_8)
			return true;
		else
			return false;
	}
}
