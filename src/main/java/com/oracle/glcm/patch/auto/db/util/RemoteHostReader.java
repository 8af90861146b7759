/*
 * Builds a system instance through the CRS product driver for root access and writes it as an XML
 * file under the temporary instance directory of the OPatchAuto home. It then copies that file
 * into the same relative directory under the Oracle home given with "-oh". main parses the
 * arguments and calls buildSystemInstance, which creates the local file before copyToRacDest
 * copies it. Any OPatchAutoException ends the process with exit code 1. Directories and files in
 * each home are created for the owner of that home's OPatchAuto DB script.
 */
package com.oracle.glcm.patch.auto.db.util;

import com.oracle.cie.common.util.ResourceBundleManager;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.db.framework.core.oplan.IOUtils;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.driver.crs.CrsProductDriver;

import dbmodel.SystemInstance;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;

public class RemoteHostReader {

    /**
     * Names the system property holding the OPatchAuto home; it is read twice when building the
     * local file path.
     */
    private static final String OPATCHAUTO_HOME = "OPatchAuto.HOME";

    static {
        // Registers the message bundles under the "opatchauto" key when the class loads, before
        // main runs.
        ResourceBundleManager.manageBundle("opatchauto", "resources/opatchautodb/messages");
        ResourceBundleManager.manageBundle("opatchauto", "resources/opatchautodb/opatchauto-db");
        ResourceBundleManager.setPrefix("opatchauto", "OPATCHAUTO");
    }
    
    /**
     * @param args command line arguments; "-oh" is followed by the Oracle home location
     */
    public static void main(String[] args) {
        RemoteHostReader remoteHostReader = new RemoteHostReader();
        List<String> argsList = new ArrayList<String>();
        if (args != null) {
            argsList.addAll(Arrays.asList(args));
        }
        // Only the first "-oh" counts; a trailing "-oh" with no value, as in {"-oh"} where 0+1 < 1
        // fails, leaves ohLocation null.
        int ohIndex = argsList.indexOf("-oh");
        String ohLocation = null;
        if (ohIndex != -1 && ohIndex + 1 < argsList.size()) {
            // The value must directly follow "-oh"
            ohLocation = argsList.get(ohIndex + 1);
        }
        try {
            if (ohLocation == null) {
                // Thrown inside the try so a missing home is reported and exits with 1, like any
                // other failure.
                throw new OPatchAutoException("The Oracle home is missing: give it as -oh <Oracle home>", new Object[0]);
            }
            remoteHostReader.buildSystemInstance(ohLocation);
        } catch (OPatchAutoException e) {
            Reporting.report(e.getMessage());
            System.exit(1);
        }
        System.exit(0);
    }

    private File createSystemInstanceXML() throws OPatchAutoException {
        // The owner of the script in the OPatchAuto home becomes the owner of the directory and
        // file created below.
        String crsOwner = OUIDriver.checkFileOwner(new File(System.getProperty(OPATCHAUTO_HOME), DBCommonPatchingConstants.OPATCHAUTO_DB_SCRIPT));
        // Plain concatenation adds no separator, so the constant must supply it.
        String crsFilePath = System.getProperty(OPATCHAUTO_HOME) + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP_INSTANCE;
        String currentHostName = OPatchAutoHelper.getOPatchAutoHost();
        //If current hostname contains domain name, take the part before the first '.' character
        if(currentHostName != null && currentHostName.indexOf(".") != -1) {
            // For example "node1.example.com" becomes "node1", giving
            // "opatch_remote_node1_config.xml".
            currentHostName = currentHostName.substring(0, currentHostName.indexOf("."));
        }
        String crsFileName = crsFilePath + "opatch_remote_" + currentHostName + "_config.xml";
        File configXML = new File(crsFileName);

        // The file is only created once its directory exists.
        boolean ok = DBPatchingUtil.mkdirs(crsFilePath, crsOwner, null);
        if (!ok) {
            //can't create dir can't go further
            throw new OPatchAutoException("Unable to create the dir : " + crsFilePath, new Object[0]);
        }

        DBPatchingUtil.createNewFile(crsFileName, crsOwner, null);

        return configXML;
    }

    private void buildSystemInstance(String ohValue) throws OPatchAutoException {
        CrsProductDriver crspd = CrsProductDriver.getCrsProductDriverForRootAccess();
        SystemInstance sysInst = crspd.buildSystemInstance();
        File configFile = null;

        try {
            configFile = createSystemInstanceXML();

            // A FileNotFoundException from writing is rewrapped below so main reports it and exits
            // with 1.
            sysInst.writeFile(configFile);
            // Mode 775 gives the group write access and others read access.
            IOUtils.chmodTo775(configFile, null);

            //copy the file over to RAC dest too
            copyToRacDest(ohValue, configFile);

            //Remove the temporary file on exit
            configFile.deleteOnExit();
        } catch (FileNotFoundException e) {
            throw new OPatchAutoException("File not found " + configFile + " :\n" + e.getMessage(), new Object[0]);
        } 
    }
    
    private void copyToRacDest(String ohValue, File configFile) throws OPatchAutoException{
        // The copy is owned by the owner of the script under the given Oracle home, which may
        // differ from the local owner.
        String racOwner = OUIDriver.checkFileOwner(new File(ohValue, DBCommonPatchingConstants.OPATCHAUTO_DB_SCRIPT));
        String racFilePath = ohValue + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP_INSTANCE;
        boolean ok = DBPatchingUtil.mkdirs(racFilePath, racOwner, null);
        if (!ok) {
            throw new OPatchAutoException("Unable to create the dir : " + racFilePath, new Object[0]);
        }
        DBPatchingUtil.copyFileToDestLoc(configFile, racFilePath, racOwner, null, true);
        // The path is rebuilt from the destination directory and the local file name; deleteOnExit
        // applies only to the local file, so this copy stays.
        IOUtils.chmodTo775(new File(racFilePath+File.separator+configFile.getName()), null);
    }
    
}
