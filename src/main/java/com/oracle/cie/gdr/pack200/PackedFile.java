package com.oracle.cie.gdr.pack200;

import java.io.File;

/**
 * A jar compressed with Pack200, with the size of the jar it unpacks to.
 */
public class PackedFile
{
    private final File _packedFile;
    private final long _unpackedJarSize;

    public PackedFile(File packedFile, long unpackedJarSize)
    {
        _packedFile = packedFile;
        _unpackedJarSize = unpackedJarSize;
    }

    public File getPackedFile()
    {
        return _packedFile;
    }

    public long getUnpackedJarSize()
    {
        return _unpackedJarSize;
    }
}
