package com.oracle.cie.common.util;

import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Reads main attributes of a jar's manifest.
 */
public class ManifestInfo
{
    private ManifestInfo()
    {
    }

    /**
     * @return the value of the main attribute, or null if the jar has no manifest or no such
     * attribute.
     */
    public static String getAttributeValue(JarFile jar, String name) throws IOException
    {
        return getAttributeValue(jar, new Attributes.Name(name));
    }

    /**
     * @return the value of the main attribute, or null if the jar has no manifest or no such
     * attribute.
     */
    public static String getAttributeValue(JarFile jar, Attributes.Name name) throws IOException
    {
        Manifest manifest = jar.getManifest();
        return manifest == null ? null : manifest.getMainAttributes().getValue(name);
    }
}
