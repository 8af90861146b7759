package com.oracle.cie.nextgen.common;

import java.io.File;

/**
 * Names shared by the installer layer and the tools that build its files.
 */
public class OuiConstants {
    /**
     * Folder of the help bundles of the product-variables files, relative to the folder holding
     * "variables". A file variables/x.xml names its bundle "resources/x", which is looked up next to it.
     */
    public static final String VARIABLES_RESOURCES_DIR = "variables" + File.separator + "resources";

    private OuiConstants() {
    }
}
