package com.oracle.cie.common.util;

import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Builds a jar manifest from attribute maps.
 */
public class ManifestBuilder
{
    private ManifestBuilder()
    {
    }

    /**
     * @param mainAttributes The main section.
     * @param sections Named sections (entry name to attributes), or null.
     */
    public static Manifest getManifest(Map<Attributes.Name, String> mainAttributes,
                                       Map<String, Map<Attributes.Name, String>> sections)
    {
        Manifest manifest = new Manifest();
        mainAttributes.forEach(manifest.getMainAttributes()::put);
        if (sections != null)
        {
            for (Map.Entry<String, Map<Attributes.Name, String>> section : sections.entrySet())
            {
                Attributes attributes = new Attributes();
                section.getValue().forEach(attributes::put);
                manifest.getEntries().put(section.getKey(), attributes);
            }
        }
        return manifest;
    }
}
