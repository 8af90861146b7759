package com.oracle.cie.nextgen.common.version;

/**
 * Dotted version strings such as "1.8.0.292" or "12.2.1": validation and comparison part by part.
 */
public class VersionHelper {

    private VersionHelper() {
    }

    /**
     * True for one or more dot-separated numbers, e.g. "1.8" or "17"; false for null, "" or "1.x".
     */
    public static boolean isValidVersion(String version) {
        return version != null && version.matches("\\d+(\\.\\d+)*");
    }

    /**
     * Returns -1, 0 or 1 as v1 is lower than, equal to or higher than v2. Missing parts count as 0,
     * so "1.8" equals "1.8.0"; a part counts by its leading digits, so "17-ea" is 17. Null is "".
     */
    public static int compare(String v1, String v2) {
        return compare(v1, v2, Integer.MAX_VALUE);
    }

    /**
     * Compares only the first places parts: compare("1.8.0", "1.8.1", 2) is 0.
     */
    public static int compare(String v1, String v2, int places) {
        String[] p1 = v1 == null ? new String[0] : v1.split("\\.");
        String[] p2 = v2 == null ? new String[0] : v2.split("\\.");
        int n = Math.min(places, Math.max(p1.length, p2.length));
        for (int i = 0; i < n; i++) {
            int c = Long.compare(part(p1, i), part(p2, i));
            if (c != 0) {
                return c < 0 ? -1 : 1;
            }
        }
        return 0;
    }

    private static long part(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceFirst("^(\\d*).*$", "$1") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
