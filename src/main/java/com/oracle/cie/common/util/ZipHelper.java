/*
 * Unzips an archive into a directory and tests whether a file is a zip. Extraction first tries the
 * Apache Commons Compress zip classes through reflection, which keep the archive's physical entry
 * order and the owner execute bit. If that returns false, it falls back to a plain ZipInputStream
 * pass. Both paths check each entry's target path against the destination before writing anything.
 */
package com.oracle.cie.common.util;

import com.oracle.cie.common.ReflectionHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipHelper {

    /**
     * Chunk size, in bytes, for each read and write in extractFile.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * Unzips a compressed file to a destination directory.
     * 
     * @param zipFilePath path to the zip/unzip file.
     * @param destDirectory destination absolute path on disk where the
     * uncompressed files/directories will be placed.
     * @throws IOException
     */
    public final static void unzip(String zipFilePath, String destDirectory) throws FileNotFoundException, IOException {
        unzip(new File(zipFilePath), new File(destDirectory));
    }

    /**
     * Unzips a compressed file to a destination directory.
     * 
     * @param zipFile The abstract pathname of the zip/unzip file.
     * @param destDir The abstract pathname of the destination directory on disk
     * where the uncompressed files/directories will be placed.
     * @throws IOException
     */
    public final static void unzip(File zipFile, File destDir) throws FileNotFoundException, IOException {

        // mkdir creates only the final path level, not missing parents.
        if (!destDir.exists()) {
            destDir.mkdir();
        }

        // A false result means the library is absent or extraction failed part way. The
        // ZipInputStream pass then starts again from the first entry, and FileOutputStream
        // truncates any files the first attempt already wrote.
        if(apacheUnzip(zipFile, destDir))
            return;

        ZipInputStream zipIS = null;
        try {
            zipIS = new ZipInputStream(new FileInputStream(zipFile));

            ZipEntry entry = zipIS.getNextEntry();
            while (entry != null) {
                String filePath = destDir.getPath() + File.separator + entry.getName();
                // Runs before any file or directory is created. For example, entry "../x" under
                // destination "/tmp/out" resolves to "/tmp/x", so an IOException aborts the whole
                // unzip.
                ensureInsideDirectory(destDir, new File(filePath), entry.getName());
                if (!entry.isDirectory()) {
                    // Parents are created here because an archive may list a file before its
                    // directory entry, or have no directory entry at all.
                    new File(filePath).getParentFile().mkdirs();
                    extractFile(zipIS, filePath);
                }
                else {
                    File dir = new File(filePath);
                    dir.mkdir();
                }
                // Skips any unread data of the current entry so getNextEntry starts at the next
                // header.
                zipIS.closeEntry();
                entry = zipIS.getNextEntry();
            }
        } catch (FileNotFoundException e) {
            // Bubble this on up to the caller.
            throw e;
        } catch (IOException e2) {
            // Bubble this on up to the caller.
            throw e2;
        } finally {
            try {
                if (zipIS != null) {
                    zipIS.close();
                }
            } catch (IOException e) {
            }
        }
    }

    private static void ensureInsideDirectory(File destDir, File target, String entryName) throws IOException {
        // Path.startsWith compares whole name elements, so "/tmp/outside" is not counted as inside
        // "/tmp/out", unlike a plain string prefix test. Canonical paths resolve ".." segments
        // first.
        if (!target.getCanonicalFile().toPath().startsWith(destDir.getCanonicalFile().toPath())) {
            throw new IOException("Entry is outside of the target directory: " + entryName);
        }
    }

    private static void extractFile(ZipInputStream zipIS, String destPath) throws FileNotFoundException, IOException {
        // Now extract content.
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(destPath));
            byte[] bytesIn = new byte[BUFFER_SIZE];
            int read = 0;
            // read returns -1 at the end of the current entry, not the whole stream, so this loop
            // copies exactly one entry.
            while ((read = zipIS.read(bytesIn)) != -1) {
                bos.write(bytesIn, 0, read);
            }
        } catch (FileNotFoundException e) {
            // Bubble this on up to the caller.
            throw e;
        } catch (IOException e2) {
            // Bubble this on up to the caller.
            throw e2;
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Directories give false and unreadable files throw. Files shorter than the four-byte
     * signature a zip starts with give false without being opened.
     */
    public static boolean isZipFile(File file) throws IOException {
        if(file.isDirectory()) {
            return false;
        }
        if(!file.canRead()) {
            throw new IOException("Cannot read file "+file.getAbsolutePath());
        }
        if(file.length() < 4) {
            return false;
        }
        boolean isZipped = false;
        DataInputStream in = null;

        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            // A file counts as a zip only if at least one entry header can be read, so an archive
            // with no entries gives false.
            isZipped = new ZipInputStream(in).getNextEntry() != null;
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e2) {
            return false;
        } finally {
            if(in != null) {
                in.close();
            }
        }
        return isZipped;
    }

    /*
     * If Apache compress is available, it is used through reflection to unzip the entries in
     * their physical ordering and to retain the executable permission of unix files.
     * Returns false when it is not available or the extraction fails.
     */
    public static boolean apacheUnzip(File archiveFile, File destDir) throws FileNotFoundException, IOException {
        // Every library call is made by class and method name through ReflectionHelper, so there
        // is no compile-time dependency. A missing class surfaces as ClassNotFoundException and
        // yields false.
        try {
            Object zipFile = null;
            try {
                zipFile = ReflectionHelper.createObject(
                        "org.apache.commons.compress.archivers.zip.ZipFile", new Class[]{File.class}, new Object[]{archiveFile}, null);
                Enumeration<Object> zipEntries = (Enumeration<Object>)ReflectionHelper.process(
                        "org.apache.commons.compress.archivers.zip.ZipFile", zipFile, "getEntriesInPhysicalOrder", new Class[]{}, new Object[]{});
                while (zipEntries.hasMoreElements()) {
                    Object entry = zipEntries.nextElement();
                    String entryName = (String)ReflectionHelper.process(
                            "org.apache.commons.compress.archivers.zip.ZipArchiveEntry", entry, "getName", new Class[]{}, new Object[]{});
                    File outFile = new File(destDir, entryName);
                    // If this guard throws, the final catch turns it into false. The fallback pass
                    // in unzip then meets the same check and throws the IOException to the caller.
                    ensureInsideDirectory(destDir, outFile, entryName);
                    if (!outFile.getParentFile().exists()) {
                        outFile.getParentFile().mkdirs();
                    }
                    if (Boolean.parseBoolean(ReflectionHelper.process(
                            "org.apache.commons.compress.archivers.zip.ZipArchiveEntry", entry, "isDirectory", new Class[]{}, new Object[]{}).toString())){
                        outFile.mkdir();
                        continue;
                    }
        
                    InputStream zipStream = null;
                    OutputStream outFileStream = null;
                    // The method is looked up with the entry's runtime class as its parameter
                    // type.
                    zipStream = (InputStream) ReflectionHelper.process(
                            "org.apache.commons.compress.archivers.zip.ZipFile", zipFile, "getInputStream", new Class[]{entry.getClass()}, new Object[]{entry});
                    outFileStream = new FileOutputStream(outFile);
                    try {
                        // IOUtils.copy is static, so no target object is passed. The octal mask
                        // 0100 is the owner execute bit: mode 0755 & 0100 is nonzero, so the file
                        // is made executable. A mode of 0, which entries without unix data report,
                        // leaves it as written.
                        ReflectionHelper.process("org.apache.commons.compress.utils.IOUtils",
                                null, "copy", new Class[]{ InputStream.class, OutputStream.class },
                                new Object[]{ zipStream, outFileStream });
        
                        // Owner execute bit of the unix mode
                        if((Integer.parseInt(ReflectionHelper.process(
                                "org.apache.commons.compress.archivers.zip.ZipArchiveEntry", entry, "getUnixMode", new Class[]{}, new Object[]{}).toString()) & 0100) != 0 )
                            outFile.setExecutable(true);
                    }
                    finally {
                        // Both streams are closed even when the copy or the mode lookup throws.
                        zipStream.close();
                        outFileStream.close();
                    }
                }
            }
            finally {
                // Runs after success or failure; closeQuietly is static and is passed the zip
                // object.
                ReflectionHelper.process("org.apache.commons.compress.archivers.zip.ZipFile",
                        null, "closeQuietly", new Class[]{zipFile.getClass()},
                        new Object[]{ zipFile });
            }
            // Reached only after every entry has been written.
            return true;

        } catch (ClassNotFoundException e) {
            return false;
        } catch (NoSuchMethodException e) {
            return false;
        } catch (SecurityException e) {
            return false;
        } catch (IllegalAccessException e) {
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        } catch (InvocationTargetException e) {
            return false;
        } catch (InstantiationException e) {
            return false;
        } catch (Exception e) {
            // Every other failure, including IOExceptions from writes or the path guard, also
            // gives false, so unzip retries with ZipInputStream.
            return false;
        }
    }
}
