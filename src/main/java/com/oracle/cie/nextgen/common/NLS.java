package com.oracle.cie.nextgen.common;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Message catalogue of the installer layer: looks the key up in the nls bundle next to this class
 * and formats it with the arguments, {0} being the first.
 */
public class NLS {
    private static final String BUNDLE = "com.oracle.cie.nextgen.common.nls";

    private NLS() {
    }

    public static String getMsg(String key, Object... args) {
        return MessageFormat.format(ResourceBundle.getBundle(BUNDLE).getString(key), args);
    }
}
