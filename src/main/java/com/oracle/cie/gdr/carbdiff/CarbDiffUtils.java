package com.oracle.cie.gdr.carbdiff;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.common.util.JarUtils;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.helpers.ComponentHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the component definition and the patch deploy file of a component archive (carb): the
 * files Components/&lt;name&gt;/&lt;version&gt;/compDef.xml and patchDeploy.xml of its stage.
 */
public class CarbDiffUtils
{
    public static final String PATCH_DEPLOY_FILE = "patchDeploy.xml";

    private CarbDiffUtils()
    {
    }

    private static String getEntry(JarHelper carb, String fileName)
    {
        String suffix = "/" + fileName;
        for (String entry : carb.getEntries())
        {
            if (entry.endsWith(suffix) && entry.contains(ComponentHelper.COMPONENT_SHIPHOME_DIR + "/")
                && !entry.contains("/" + ComponentHelper.COMPONENT_PATCHES_DIR + "/"))
            {
                return entry;
            }
        }
        return null;
    }

    /**
     * @throws FileNotFoundException if the carb holds no component definition.
     */
    public static Component getComponentFromCarb(File carb) throws IOException, DataHandlerException
    {
        JarHelper jar = new JarHelper(carb);
        try
        {
            String entry = getEntry(jar, ComponentHelper.COMPONENT_DEF_FILE_NAME);
            if (entry == null)
            {
                throw new FileNotFoundException("No component definition in " + carb);
            }
            try (InputStream in = jar.getInputStream(entry))
            {
                return ComponentHelper.getInstance().getRootWrapper(in);
            }
        }
        finally
        {
            jar.close();
        }
    }

    /**
     * @return the patch deploy file of the carb extracted to a temporary file (deleted at exit),
     * null if it has none.
     */
    public static File getPatchDeployFromCarb(File carb) throws IOException
    {
        JarHelper jar = new JarHelper(carb);
        try
        {
            String entry = getEntry(jar, PATCH_DEPLOY_FILE);
            if (entry == null)
            {
                return null;
            }
            File file = JarUtils.extractIntoTempFile(jar, entry);
            file.deleteOnExit();
            return file;
        }
        finally
        {
            jar.close();
        }
    }
}
