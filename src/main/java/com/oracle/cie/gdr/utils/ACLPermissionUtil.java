package com.oracle.cie.gdr.utils;

import com.oracle.cie.common.util.StringUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Adds ALLOW entries to a file's ACL. The static fields are shared by all calls and hold only the
 * latest loop iteration's values.
 */
public class ACLPermissionUtil {

    private final static Logger _log = Logger.getLogger(ACLPermissionUtil.class.getName());

    private static UserPrincipal _name;
    private static AclFileAttributeView _view;
    private static AclEntry _entry;
    private static Set<AclEntryPermission> _perms;


   /**
     * Grants permissions on a path to one or more principals
     * @param path the entry to set permissions on
     * @param principals list of principal names
     * @return is successful
     */
    public static synchronized boolean setPermissions(Path path, List<String> principals) {

    if (null == path || path.endsWith("")) {
        if (_log.isLoggable(Level.FINEST)) {
            _log.finest("The path you are trying to use is null or empty. Please Verify.");
        }
        return false;
    }
    else if (null == principals || principals.isEmpty()) { 
        if (_log.isLoggable(Level.FINEST)) {
            _log.finest("The list of principals you are trying to use is null or empty.");
        }
        return false;
    }

    // for each principal for which you want to grant access
    for (String principal : principals) {
        try {

            // find the right user principal you want to modify
            _name = path.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(principal);

            // get the file attribute view you want to make changes to 
            _view = Files.getFileAttributeView(path, AclFileAttributeView.class);
            if (null == _view) {
                _log.warning("ACL attribute view is not supported for this file/dir: " + path);
                return false;
            }

            // get an entry for the user with the right permissions
            _perms = constructACLPermissions(principal);
            // A new entry is added on every call, even when an identical one exists, so repeated
            // calls grow the ACL.
            AclEntry entry = AclEntry.newBuilder()
                .setType(AclEntryType.ALLOW)
                .setPrincipal(_name)
                .setPermissions(_perms)
                .build();

            // get the current ACL of the file
            List<AclEntry> acl = _view.getAcl();

            // put the new permission ahead of those that could deny it
            acl.add(0, entry);

            // write the new ACL back in place
            _view.setAcl(acl);
        }
        catch (IOException e) {
            // Only the path is logged. The failing principal and the exception are not recorded.
            _log.warning("Something went wrong applying the ACL for this file/dir: " + path);
            return false;
        }

    }

    return true;
    }

    /**
     * Grants permissions on a path to one or more principals
     * @param path the entry to set permissions on
     * @param principals list of principal names
     * @return is successful
    */
    public static boolean setPermissions(String path, List<String> principals) {
        return setPermissions(Paths.get(path), principals);
    }

    /**
     * Returns all ACL Permissions, or null if the principal is null or empty
     *
     * @param principal
     * @return
     */
    private static Set<AclEntryPermission> constructACLPermissions(String principal)
    {
        // Callers reach this only with names that were already looked up, so the null return is
        // not used there.
        if (StringUtil.isNullOrEmpty(principal))
            return null;

        Set<AclEntryPermission> perms = new HashSet<AclEntryPermission>();
        
        // The set includes WRITE_ACL and WRITE_OWNER, so a principal can change the ACL and owner
        // of the path.
        perms.add(AclEntryPermission.APPEND_DATA);
        perms.add(AclEntryPermission.SYNCHRONIZE);
        perms.add(AclEntryPermission.EXECUTE);
        perms.add(AclEntryPermission.DELETE);
        perms.add(AclEntryPermission.DELETE_CHILD);
        perms.add(AclEntryPermission.READ_ACL);
        perms.add(AclEntryPermission.READ_ATTRIBUTES);
        perms.add(AclEntryPermission.READ_DATA);
        perms.add(AclEntryPermission.READ_NAMED_ATTRS);
        perms.add(AclEntryPermission.WRITE_ACL);
        perms.add(AclEntryPermission.WRITE_ATTRIBUTES);
        perms.add(AclEntryPermission.WRITE_DATA);
        perms.add(AclEntryPermission.WRITE_NAMED_ATTRS);
        perms.add(AclEntryPermission.WRITE_OWNER);

        return perms;
    }

}
