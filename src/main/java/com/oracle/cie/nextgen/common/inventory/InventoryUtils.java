/*
 * Works out where the installation pointer file lives under a given home directory: oraInst.loc
 * sits directly in it when isUnix is true, and inventory/inv.loc sits below it otherwise.
 */
package com.oracle.cie.nextgen.common.inventory;

import java.io.File;
import java.util.logging.Logger;

public class InventoryUtils {

    private static Logger _logger = Logger.getLogger(InventoryUtils.class.getName());

    public static final String ORAINST_FILENAME = "oraInst.loc";
    public static final String INV_LOC_FILENAME = "inv.loc";
    public static final String INVENTORY_DIR = "inventory";
    public static final String ORACLE_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\ORACLE";
    public static final String ORACLE_WOW64_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432NODE\\ORACLE";
    public static final String INST_LOC = "inst_loc";

    private InventoryUtils() {
    }
    
    public static File getInvPtrFileForOracleHome(String oracleHome, boolean isUnix) {
        File ptr = null;
        if (isUnix) {
            ptr = new File(oracleHome, ORAINST_FILENAME);
        } else {
            // The nested name is joined first, so a home of C:\h gives C:\h\inventory\inv.loc,
            // using the separator of the running platform and not the isUnix flag.
            ptr = new File(oracleHome, new File(INVENTORY_DIR, INV_LOC_FILENAME).getPath());
        }
        return ptr;
    }
}
