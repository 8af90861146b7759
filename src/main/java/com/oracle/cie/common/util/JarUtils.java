package com.oracle.cie.common.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.logging.Logger;

/**
 * A class that contains utility functions for doing jar file operations.<p> 
 **/
public class JarUtils
{
    private static final Logger _logger =
        Logger.getLogger(JarUtils.class.getName());

    private JarUtils ()
    {
    }

    /**
     * Tests if the file is an archive file or not.
     * @param file archive file to verify
     * @return True if it is an Archive False otherwise
     */
    public static boolean isArchive (File file)
    {
        // Any IOException while opening or listing the file yields false instead of being thrown.
        JarHelper jarHelper = null;
        try
        {
            jarHelper = new JarHelper(file);
            Collection<String> entries = jarHelper.getEntries();
            // A file that opens but lists zero entries also counts as not an archive.
            return (null != entries && !entries.isEmpty());
        }
        catch (IOException ioException)
        {
            return false;
        }
        finally
        {
            if (jarHelper != null)
            {
                jarHelper.close();
            }
        }
    }
    
    /**
     * Tests whether or not a jar file entry represents an archive.
     * @param jarFile The jar archive to inspect.
     * @param entryName The entry name identifying the entry to test.
     * @return true if the entry name represents an archive; false otherwise.
     * @throws IOException 
     */
    public static boolean isArchive(File jarFile, String entryName) throws IOException
    {
        JarHelper archiveHelper = new JarHelper(jarFile);
        try
        {
            return isArchive(archiveHelper, entryName);
        }
        finally
        {
            if (archiveHelper != null)
            {
            	archiveHelper.close();
            }
        }
    }
    
    /**
     * Tests whether or not a jar file entry represents an archive.
     * @param archiveHelper The class representing the jar archive to be
     * inspected.
     * @param entryName The entry name identifying the entry to test.
     * @return true if the entry name represents an archive; false otherwise.
     * @throws IOException 
     */
    public static boolean isArchive(JarHelper archiveHelper, String entryName) throws IOException
    {
    	JarEntry jarEntry = null;
    	JarInputStream jarIs = null;
        boolean isArchive = true;
        try
        {
            String jarEntryName = null;
            // A null or empty name never matches an entry.
            if (StringUtil.isNullOrEmpty(entryName))
            {
                return false;
            }
            // The name is normalized before matching: "nested.jar/" becomes "nested.jar", and
            // "lib\\a.jar" becomes "lib/a.jar".
            if (entryName.endsWith("/"))
            {
            	entryName = entryName.substring(0, entryName.length()-1);
            }
        	entryName = entryName.replace("\\", "/");
        	// Entries match by character suffix, so "a.jar" matches both "lib/a.jar" and
        	// "lib/ba.jar". Each suffix match replaces jarEntry. The loop stops early only on an
        	// exact name match; otherwise the last suffix match in entry order is used.
        	for(String entry : archiveHelper.getEntries())
        	{
        		// Directory entries end in a slash. It is stripped so they compare the same way as
        		// the normalized name.
        		if (entry.endsWith("/"))
        		{
        			jarEntryName = entry.substring(0, entry.length()-1);
        		}
        		else
        		{
        			jarEntryName = entry;
        		}
        		if (!jarEntryName.endsWith(entryName))
        		{
        			continue;
        		}
        		jarEntry = archiveHelper.getJarEntry(entry);
        		if (entryName.equals(jarEntry) || entryName.equals(entry))
        		{
        			break;
        		}
        	}
            // When nothing matched, or the match is a directory, the entry is not an archive.
            if (jarEntry == null)
            {
            	return false;
            }
            else if (jarEntry.isDirectory())
            {
                return false;
            }
            BufferedInputStream bis = null;
            try
            {
            	// The entry's bytes count as an archive when they yield at least one jar entry or
            	// a manifest.
            	bis = new BufferedInputStream(archiveHelper.getInputStream(jarEntry.getName()));
                jarIs = new JarInputStream(bis);
                if (jarIs.getNextJarEntry() == null && jarIs.getManifest() == null)
                {
                    isArchive = false;
                }
            }
            catch (Exception e)
            {
                // Any failure reading the nested stream, such as a corrupt zip, is logged and
                // reported as false, not thrown.
                _logger.warning("Invalid or corrupt file " + entryName + ". " + e);
                isArchive = false;
            }
            finally
            {
            	if (bis != null)
            	{
            		bis.close();
            	}
            }
        }
        finally
        {
            // jarIs wraps bis, so bis was already closed in the inner block. The wrapper is closed
            // here as well, even when the inner block failed.
            if (jarIs != null)
            {
                jarIs.close();
            }
        }
        return isArchive;
    }
    
    /**
     * Reports whether or not a given jar entry name represents a file that 
     * exists within a given jar.
     * @param jar The jar to check.
     * @param jarEntryName The name of the jar entry to look for.
     * @return true if the entry exists within the jar; false otherwise.
     * @throws IllegalArgumentException
     * @throws IOException 
     */
    public static boolean contains(File jar, String jarEntryName) throws IllegalArgumentException, IOException
    {
        JarHelper jarHelper = null;
        try
        {
            jarHelper = new JarHelper(jar);
            return contains(jarHelper, jarEntryName);
        }
        finally
        {
            if (jarHelper != null)
            {
                jarHelper.close();
            }
        }
    }
    
    /**
     * Reports whether or not a given jar entry name represents a file that 
     * exists within a given jar.
     * @param jarHelper The class representing the jar archive to be inspected.
     * @param jarEntryName The name of the jar entry to look for.
     * @return true if the entry exists within the jar; false otherwise.
     * @throws IllegalArgumentException
     * @throws IOException 
     */
    public static boolean contains(JarHelper jarHelper, String jarEntryName) throws IllegalArgumentException, IOException
    {
        // The comparison is by exact name, with no slash or backslash normalization.
        Collection<String> entries = jarHelper.getEntries();
        if (null != entries && !entries.isEmpty())
        {
            return entries.contains(jarEntryName);
        }
        return false;
    }
    
    /**
     * Extract a resource entry from a jar file into a temporary file.
     * Entries can either be a file or a nested jar.
     * @param parentJarFile The parent Jar File
     * @param innerEntryName The name of the jar entry to extract
     * @return The file name of the extracted temporary file, null if entry does
     * not exist in the jar file
     * @throws IOException 
     */
    public static File extractIntoTempFile(File parentJarFile, String innerEntryName) throws IOException
    {
        JarHelper jarHelper = null;
        try
        {
            jarHelper = new JarHelper(parentJarFile);
            return extractIntoTempFile(jarHelper, innerEntryName);
        }
        finally
        {
            if (jarHelper != null)
            {
                jarHelper.close();
            }
        }
    }
    
    /**
     * Extract a resource entry from a jar file into a temporary file.
     * Entries can either be a file or a nested jar.
     * @param jarHelper The class representing the parent jar archive
     * @param innerEntryName The name of the jar entry to extract
     * @return The file name of the extracted temporary file, null if entry does
     * not exist in the jar file
     * @throws IOException 
     */
    public static File extractIntoTempFile(JarHelper jarHelper, String innerEntryName) throws IOException
    {
        File tempFile;

        // Backslashes become forward slashes before the lookup, so Windows-style names find the
        // same entry.
        innerEntryName = innerEntryName.replace("\\", "/");
        JarEntry jarEntry = getJarEntry(jarHelper, innerEntryName);
        
        // A missing entry gives null rather than an exception.
        if (jarEntry == null)
        {
            return null;
        }
        
        // Make sure temp directory exists
        if (!StringUtil.isNullOrEmpty(System.getProperty("java.io.tmpdir")))
        {
        	// File.createTempFile throws when java.io.tmpdir does not exist, so the directory and
        	// any missing parents are created first.
        	File tmpDir = new File(System.getProperty("java.io.tmpdir"));
        	if (!tmpDir.exists())
        	{
        		tmpDir.mkdirs();
        	}
        }
        
        if (innerEntryName.contains("/") && !innerEntryName.endsWith("/"))
        {
        	// Temp file prefixes need at least three characters and no separator
        	if (innerEntryName.substring(innerEntryName.lastIndexOf("/") + 1).length() < 3)
        	{
        		// For example, "lib/ab" becomes "lib/ab-temp", so the prefix is "ab-temp". The
        		// null suffix gives the default ".tmp".
        		innerEntryName = new StringBuilder(innerEntryName).append("-temp").toString();
        	}
            tempFile = File.createTempFile(
            		innerEntryName.substring(innerEntryName.lastIndexOf("/") + 1),
            		null);
        }
        else if (innerEntryName.endsWith("/"))
        {
            // The trailing slash is dropped, so "conf/" gives the prefix "conf".
            tempFile = File.createTempFile(
            		innerEntryName.substring(0,innerEntryName.length()-1),
            		null);
        }
        else
        {
            // A bare name is used as the prefix unchanged. Names shorter than three characters
            // make createTempFile throw IllegalArgumentException.
            tempFile = File.createTempFile(innerEntryName,null);
        }
        // Nothing here marks the temp file for deletion; removing it is up to the caller.
        jarHelper.extract(jarEntry,tempFile);
        return tempFile;
     }
    
    /**
     * Get a jar entry from a jar file
     * @param jarHelper The class representing the jar archive to get the entry from
     * @param entryName The name of the entry to retrieve from the jar
     * @return The JarEntry from the jar file
     */
	public static JarEntry getJarEntry(JarHelper jarHelper, String entryName) {
        // Null arguments are rejected before the helper is used.
        if(jarHelper == null || entryName == null) {
            throw new IllegalArgumentException("The jarHelper and entryName parameters are required.");
        } 
        return jarHelper.getJarEntry(entryName);
	}
    
    /**
     * Compares the content of two streams byte by byte. Both streams are
     * closed when this method returns.
     * 
     * @param rootInputStream
     * @param diffInputStream
     * @return true if there is any difference in the contents of the two
     * @throws IOException
     */
    public static boolean hasDifferentBytes(InputStream rootInputStream, InputStream diffInputStream) throws IOException
    {
        BufferedInputStream rootBis = null;
        BufferedInputStream diffBis = null;
        int baseEntryByte;
        int entryByte;
        
        try
        {
            rootBis = new BufferedInputStream(rootInputStream);
            diffBis = new BufferedInputStream(diffInputStream);
            
            baseEntryByte = rootBis.read();
            entryByte = diffBis.read();

            // Both streams are read in step until the first differing byte or the end of either
            // stream. A shorter stream counts as different, because its -1 differs from the
            // other's byte. Only both reaching -1 together means the contents are equal.
            while (baseEntryByte == entryByte && 
                       baseEntryByte != -1                 && 
                       entryByte != -1)
            {
                baseEntryByte = rootBis.read();
                entryByte = diffBis.read();
            }
            if ( baseEntryByte != entryByte)
            {
                return true;
            }
        }
        finally
        {
            // Closing the buffered wrappers also closes the caller's streams.
            if (null != rootBis)
            {
                rootBis.close ();
            }
            if (null != diffBis)
            {
                diffBis.close ();
            }
        }
        return false;
    }
    
    
    /**
     * Returns a collection of jar entry names matching the input pattern. If
     * the input pattern is null then all entries will be returned.
     * @param jar The jar to retrieve matching entries from.
     * @param regex The regular expression used to filter the entries.
     * @return A collection of the entries matching the given selection criteria. 
     * @throws IllegalArgumentException
     * @throws IOException 
     */
    public static List<String> getJarEntries(File jar, String regex) throws IllegalArgumentException, IOException
    {
        List<String> matchingEntries = null;
        JarHelper jarHelper = null;
        try
        {
            jarHelper = new JarHelper(jar);
            matchingEntries = getJarEntries(jarHelper.getEntries(), regex);
        }
        finally
        {
            if (jarHelper != null)
            {
                jarHelper.close();
            }
        }
        return matchingEntries;
    }
	
	/**
     * Returns a collection of jar entry names matching the input pattern. If
     * the input pattern is null then all entries will be returned.
     * @param entries The entry names to filter.
     * @param regex The regular expression used to filter the entries.
     * @return A collection of the entries matching the given selection criteria. 
     */
    public static List<String> getJarEntries(Collection<String> entries, String regex) {
		// String.matches requires the whole name to match. "lib/.*\\.jar" matches "lib/a.jar", but
		// "\\.jar" alone does not. Input order is kept.
		List<String> matchingEntries = new ArrayList<String>();
		
		for(String entry : entries)
        {
        	if (regex == null || entry.matches(regex))
        	{
        		matchingEntries.add(entry);
        	}
        }
		return matchingEntries;
	}
}
