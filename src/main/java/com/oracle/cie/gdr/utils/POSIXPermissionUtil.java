package com.oracle.cie.gdr.utils;

import com.oracle.cie.common.util.StringUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A utility class to set permission for File Archives,files and directories.
 */

public class POSIXPermissionUtil
{
    /**
     * The static fields hold state from the latest call and are shared by all callers of this
     * class.
     */
    private static final Logger _log = Logger.getLogger(POSIXPermissionUtil.class.getName());

    private static Path _target;
    private static Path _archive;
    private static Set<PosixFilePermission>_perms;
    private static FileAttribute<Set<PosixFilePermission>>_attrs;

    /**
     * Sets permissions on a File Archive/Directory Path.
     * <br> Ex: path = /tmp/test/, File Archive (Path - /tmp/test/example.zip), Directory ( /tmp/test/example/)</br>
     * <code>
     * <pre>boolean result = POSIXPermissionUtil.setPermissions(path, permission);</pre>
     * </code>
     *
     * @param path (The Path for the File Archive/Directory)
     * @param numeric_perm(String) - Octal Dig to set Permissions (0-7)
     * 0-No Access, 1-Execute, 2-Write, 3-Write/Execute, 4-Read
     * 5-Read/Execute, 6-Read/Write, 7-Read, Write and Execute.
     *
     * @return boolean (value) depending on full/partial execution of code.
     */

    public static synchronized boolean setPermissions(Path path,String numeric_perm)
    {
        // Failures are reported through the boolean result rather than thrown. Details are logged
        // only at FINEST, or as a warning on I/O failure.
        if(path == null || path.toString().equals(""))
        {
            if (_log.isLoggable(Level.FINEST)) {
                _log.finest("The path you are trying to use is null or empty. Please Verify.");
                }
            return false;
        }

        // Only the length is checked. A character outside 0-7 adds nothing in changeFormat, so
        // the converted string has fewer than nine characters and is rejected below.
        if ((StringUtil.isNullOrEmpty(numeric_perm)) || (numeric_perm.length()!= 3))
        {
            if (_log.isLoggable(Level.FINEST)) {
            _log.finest("The permission you are trying to set is incorrect(null/empty) or not supported. Please verify.");
            }
            return false;
        }

        // For example, "754" becomes "rwxr-xr--".
        String perm=changeFormat(numeric_perm);
        if (perm.length() != 9)
        {
            return false;
        }
        _perms = PosixFilePermissions.fromString(perm);

        try
        {
            // On a file system without POSIX attributes this throws UnsupportedOperationException,
            // which is not caught.
            Files.setPosixFilePermissions(path,_perms);
        }
        catch (IOException e)
        {
            _log.warning("Unable to set these permissions " + numeric_perm + " to " + path);
            return false;
        }

        return true;
    }

    public static boolean setPermissions(String path,String numeric_perm)
    {
        return setPermissions(Paths.get(path),numeric_perm);
    }

    /**
     * Creates a File Archive with specified permissions.
     * <br> Ex: path (/tmp/test/example.txt), Permission (777)</br>
     * <code>
     * <pre>boolean result = POSIXPermissionUtil.createFile(path, permission);</pre>
     * </code>
     *
     * @param path(The Path for File Archive), numeric_perm(String) - Octal Dig to set Permissions (0-7)
     * 0-No Access, 1-Execute, 2-Write, 3-Write/Execute, 4-Read
     * 5-Read/Execute, 6-Read/Write, 7-Read, Write and Execute.
     *
     * @return boolean (value) depending on full/partial execution of code.
     */

    public static synchronized boolean createFile(String path,String numeric_perm)
    {
        if( path == null || path.equals(""))
        {
            if (_log.isLoggable(Level.FINEST)) {
                _log.finest("The path you are trying to use is null or empty. Please Verify.");
                }
            return false;
        }

        if ((StringUtil.isNullOrEmpty(numeric_perm)) || (numeric_perm.length()!= 3) || (changeFormat(numeric_perm).length() != 9))
        {
            if (_log.isLoggable(Level.FINEST)) {
            _log.finest("The permission you are trying to set is incorrect(null/empty) or not supported. Please verify.");
            }
            return false;
        }

        try
        {
            init(path,numeric_perm);
            // Permissions are applied at creation, so the process umask can still mask bits. An
            // existing file raises FileAlreadyExistsException, an IOException, and the method
            // returns false.
            _archive = Files.createFile(_target, _attrs);
        }
        catch (IOException e)
        {
            _log.warning("Unable to set these file permissions: " + numeric_perm + " to " + path);
            return false;
        }
        return true;
    }

    /**
     * Creates a Directory with specified permissions.
     * <br> Ex: path (/tmp/test/example/), Permission (777)</br>
     * <code>
     * <pre>boolean result = POSIXPermissionUtil.createDirectory(path, permission);</pre>
     * </code>
     *
     * @param path(The Path for Directory), numeric_perm(String) - Octal Dig to set Permissions (0-7)
     * 0-No Access, 1-Execute, 2-Write, 3-Write/Execute, 4-Read
     * 5-Read/Execute, 6-Read/Write, 7-Read, Write and Execute.
     *
     * @return boolean (value) depending on full/partial execution of code.
     */

    public static synchronized boolean createDirectory(String path,String numeric_perm)
    {
         if( path == null || path.equals(""))
        {
            if (_log.isLoggable(Level.FINEST)) {
                _log.finest("The path you are trying to use is null or empty. Please Verify.");
                }
            return false;
        }

        if ((StringUtil.isNullOrEmpty(numeric_perm)) || (numeric_perm.length()!= 3) || (changeFormat(numeric_perm).length() != 9))
        {
            if (_log.isLoggable(Level.FINEST)) {
            _log.finest("The permission you are trying to set is incorrect(null/empty) or not supported. Please verify.");
            }
            return false;
        }

        try
        {
            init(path,numeric_perm);
            // The parent must already exist, and an existing directory makes this return false.
            // Only the last path element is created.
            _archive = Files.createDirectory(_target, _attrs);
        }
        catch (IOException e)
        {
            _log.warning("Unable to set these directory permissions: " + numeric_perm + " to " + path);
            return false;
        }

        return true;
    }


    /**
     * Prepares _target, _perms and _attrs for the next create call. The early return leaves the
     * previous call's values in place, which is why callers check the permission first.
     */
    private static void init(String path,String numeric_perm)
    {

        if (StringUtil.isNullOrEmpty(numeric_perm))
        {
            if (_log.isLoggable(Level.FINEST)) {
                _log.finest("The permission is null or empty. Please verify.");
                }
            return;
        }

        _target = Paths.get(path);
        String perm = changeFormat(numeric_perm);
        _perms = PosixFilePermissions.fromString(perm);
        _attrs = PosixFilePermissions.asFileAttribute(_perms);
    }

    /**
     * Maps each octal digit to its rwx triple and skips any other character. For example, "640"
     * gives "rw-r-----".
     */
    public static String changeFormat(String numeric_perm)
    {
        StringBuilder builder = new StringBuilder();
        int x = 0;
        while (x < numeric_perm.length())
        {
            switch (numeric_perm.charAt(x))
                {
                    case '0':builder.append("---");break;
                    case '1':builder.append("--x");break;
                    case '2':builder.append("-w-");break;
                    case '3':builder.append("-wx");break;
                    case '4':builder.append("r--");break;
                    case '5':builder.append("r-x");break;
                    case '6':builder.append("rw-");break;
                    case '7':builder.append("rwx");break;
                }
             x++;
         }
        return builder.toString();
    }

}
