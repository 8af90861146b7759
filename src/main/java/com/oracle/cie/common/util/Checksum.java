package com.oracle.cie.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * Checksums of file contents.
 */
public class Checksum
{
    private Checksum()
    {
    }

    /**
     * Returns the CRC-32 checksum of the given file contents.
     */
    public static Integer getFileChksum(byte[] contents)
    {
        CRC32 crc = new CRC32();
        crc.update(contents);
        return (int) crc.getValue();
    }

    /**
     * Returns one hex digest over a set of files and directories. Each is taken by its path with
     * the first {@code offset} characters cut off, in path order, so the result does not depend on
     * where the files sit or in which order they are given; a file adds its contents as well.
     *
     * @param files The files and directories.
     * @param offset The number of leading path characters to drop (the root path and separator).
     * @param algorithm The digest algorithm, such as "MD5".
     */
    public static String getMultiFileChecksum(Collection<File> files, int offset, String algorithm)
        throws IOException, NoSuchAlgorithmException
    {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        TreeMap<String, File> sorted = new TreeMap<String, File>();
        for (File file : files)
        {
            String path = file.getAbsolutePath();
            sorted.put(path.length() > offset ? path.substring(offset).replace('\\', '/') : "", file);
        }
        byte[] buffer = new byte[8192];
        for (java.util.Map.Entry<String, File> entry : sorted.entrySet())
        {
            digest.update(entry.getKey().getBytes(StandardCharsets.UTF_8));
            if (entry.getValue().isFile())
            {
                InputStream in = new FileInputStream(entry.getValue());
                try
                {
                    int read;
                    while ((read = in.read(buffer)) != -1)
                    {
                        digest.update(buffer, 0, read);
                    }
                }
                finally
                {
                    in.close();
                }
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest())
        {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
