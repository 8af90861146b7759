package com.oracle.cie.gdr.pack200;

import com.oracle.cie.gdr.utils.GdrException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.logging.Logger;

import org.apache.commons.compress.java.util.jar.Pack200;

/**
 * Compresses jars with Pack200 (the commons-compress engine, as the JDK no longer has one).
 */
public class Pack200Helper
{
    private static final Logger _log = Logger.getLogger(Pack200Helper.class.getName());

    private static final Pack200Helper _instance = new Pack200Helper();

    public static Pack200Helper getInstance()
    {
        return _instance;
    }

    private Pack200Helper()
    {
    }

    /**
     * Packs a jar into a temporary {@code .pack} file, then unpacks that again and reads every entry
     * of the result with jar verification on, so a signed jar that does not survive packing is
     * refused.
     *
     * @param jar The jar to pack.
     * @return The packed file, with the size of the jar it unpacks to.
     * @throws SecurityException If the unpacked jar fails signature verification.
     * @throws GdrException If the jar cannot be packed or unpacked.
     */
    public PackedFile packAndVerify(File jar) throws GdrException
    {
        File packed = null;
        File unpacked = null;
        try
        {
            packed = File.createTempFile(jar.getName(), ".pack");
            try (JarFile jarFile = new JarFile(jar);
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(packed)))
            {
                Pack200.newPacker().pack(jarFile, out);
            }
            unpacked = File.createTempFile(jar.getName(), ".jar");
            try (JarOutputStream out = new JarOutputStream(new FileOutputStream(unpacked)))
            {
                Pack200.newUnpacker().unpack(packed, out);
            }
            verify(unpacked);
            _log.finer("Packed " + jar + " into " + packed);
            return new PackedFile(packed, unpacked.length());
        }
        catch (IOException e)
        {
            if (packed != null)
            {
                packed.delete();
            }
            throw new GdrException("Unable to pack " + jar, e);
        }
        catch (SecurityException e)
        {
            packed.delete();
            throw e;
        }
        finally
        {
            if (unpacked != null)
            {
                unpacked.delete();
            }
        }
    }

    private static void verify(File jar) throws IOException
    {
        byte[] buffer = new byte[8192];
        try (JarFile jarFile = new JarFile(jar, true))
        {
            for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements();)
            {
                // Reading an entry to its end checks its digest against the signature.
                try (InputStream in = jarFile.getInputStream(entries.nextElement()))
                {
                    while (in.read(buffer) != -1)
                    {
                    }
                }
            }
        }
    }
}
