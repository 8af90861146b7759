/*
 * Looks up login credentials for hosts, first in an in-memory cache keyed by "host:protocol" and
 * then in an Oracle wallet's secret store under the map named "oracle", caching each wallet hit.
 * setWallet must open a wallet before wallet lookups can happen; without one, only entries added
 * through addCredential are found. getCredential resolves a host name to its addresses and tries
 * each address with the protocol as given and then upper-cased, stopping at the first match. The
 * wallet password is kept in a ValueHolder, and setWalletPassword zeroes the caller's array.
 */
package com.oracle.glcm.patch.auto.credential;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.security.pki.OracleSecretStore;
import oracle.security.pki.OracleWallet;
import oracle.security.pki.exception.OracleSecretNotFoundException;

public class CredentialManager
{
    private static final Logger _log = Logger.getLogger(CredentialManager.class.getName());
    
    public static final String DEFAULT_PROTOCOL = "ssh";
    private static final String KEY_STORE_MAP_NAME = "oracle";

    private File _walletLocation;

    private ValueHolder _walletPassword;
    private OracleWallet _wallet;
    /**
     * Holds both credentials added directly and those read from the wallet; failed wallet lookups
     * are not stored, so a missing key goes back to the wallet on every call.
     */
    private Map<String, Credential> _cache = new HashMap<String, Credential>();

    public CredentialManager()
    {

    }

    /**
     * Opens the wallet with the given password. If opening fails and no password was given (null
     * or empty), it prompts on the console once and retries. A failed retry, or a failure when a
     * password was supplied, raises 68083. On success setWalletPassword stores the password and
     * zeroes the array passed in.
     */
    public void setWallet(File walletLocation, char[] walletPassword) throws OPatchAutoException
    {
        validateWalletLocation(walletLocation);
        
        _walletLocation = walletLocation;
        _wallet = new OracleWallet();
        try
        {
            _wallet.open(_walletLocation.getAbsolutePath(), walletPassword);
            setWalletPassword(walletPassword);
        }
        catch (IOException e)
        {
            if (walletPassword == null || walletPassword.length < 1)
            {
                _log.log(Level.FINEST, "Failed to open wallet " + _walletLocation + " and no wallet password was given, prompting...", e);
                walletPassword = OPatchAutoHelper.getPasswordFromConsole(OPatchAutoHelper.getLocalizedString("CredentialManager.wallet.password.prompt"));
                try
                {
                    _wallet.open(_walletLocation.getAbsolutePath(), walletPassword);
                    setWalletPassword(walletPassword);
                }
                catch (IOException e1)
                {
                    throw new OPatchAutoException("68083", e1, _walletLocation);
                }
            }
            else
            {
                throw new OPatchAutoException("68083", e, _walletLocation);
            }
        }
    }

    /**
     * Takes a password that is already wrapped and stores it as is. This overload does not prompt
     * on failure and raises 68083 directly.
     */
    public void setWallet(File walletLocation, ValueHolder walletPassword) throws OPatchAutoException
    {
        validateWalletLocation(walletLocation);
        
        _walletLocation = walletLocation;
        _walletPassword = walletPassword;
        _wallet = new OracleWallet();
        try
        {
            _wallet.open(_walletLocation.getAbsolutePath(), walletPassword != null ? walletPassword.getValue() : null);
        }
        catch (IOException e)
        {
            throw new OPatchAutoException("68083", e, _walletLocation);
        }
    }
    
    /**
     * Only null (68081) and a nonexistent path (68082) are rejected here.
     */
    private void validateWalletLocation(File walletLocation) throws OPatchAutoException
    {
        if (walletLocation == null)
        {
            throw new OPatchAutoException("68081");
        }
        else if (!walletLocation.exists())
        {
            throw new OPatchAutoException("68082", walletLocation);
        }        
    }

    public Credential getCredential(String host) throws OPatchAutoException
    {
        return getCredential(host, null);
    }

    /**
     * A null or empty host returns null. For example, if the host resolves to addresses A and B
     * and the protocol is null, the keys tried are "A:ssh", "A:SSH", "B:ssh", "B:SSH", in the
     * order the address set iterates. The first credential found is returned, or null if none is
     * found.
     */
    public Credential getCredential(String host, String protocol) throws OPatchAutoException
    {
        Credential credential = null;
        if (!StringUtil.isNullOrEmpty(host))
        {
            Set<String> hostAddresses;
            try
            {
                hostAddresses = OPatchAutoHelper.getHostAddresses(host);
            }
            catch (OPatchAutoException e)
            {
                // It's not uncommon that during initial deployment a host will not have its name in DNS,
                // so fall back to the name as given.
                _log.log(Level.WARNING, "Failed to get host addresses for " + host, e);
                // When resolution fails, the lookup falls back to the single name exactly as
                // given, so keys are built from the unresolved host string.
                hostAddresses = new LinkedHashSet<String>();
                hostAddresses.add(host);
            }
        
            for (String hostAddress : hostAddresses)
            {                     
                String key = getCredentialKey(hostAddress, protocol);
                credential = getCredentialByKey(key);
                if (credential == null)
                {
                    // try again with the protocol in upper case
                    key = getCredentialKey(hostAddress, protocol, true);
                    credential = getCredentialByKey(key);
                }
                if (credential != null)
                {
                    break;
                }
            }
        }
        return credential;
    }

    /**
     * Checks the cache first and reads the wallet only when the key is absent and a wallet has
     * been set. A secret that is not found is logged and yields null. Any other exception from the
     * wallet becomes 68084.
     */
    public Credential getCredentialByKey(String key) throws OPatchAutoException
    {
        Credential credential = _cache.get(key);
        if (credential == null)
        {
            OracleWallet wallet = getWallet();
            if (wallet != null)
            {
                try
                {
                    OracleSecretStore oracleSecretStore = wallet.getSecretStore();
                    // The username and password are both read under the same key, so one wallet
                    // entry per "host:protocol" key supplies the whole credential.
                    credential = new Credential(oracleSecretStore.getUsernameCredential(KEY_STORE_MAP_NAME, key),
                                                oracleSecretStore.getPasswordCredential(KEY_STORE_MAP_NAME, key));
                    _cache.put(key, credential);
                }
                catch (OracleSecretNotFoundException e)
                {
                    _log.warning("Failed to locate credential for " + key);
                    if  (_log.isLoggable(Level.FINEST))
                    {
                        _log.log(Level.FINEST, "Failed to locate credential for " + KEY_STORE_MAP_NAME + ":"  + key, e);
                    }
                }
                catch (Exception e)
                {
                    throw new OPatchAutoException("68084", e, _walletLocation);
                }
            }
        }
        return credential;
    }

    public void addCredential(String host, String username, char[] password) throws OPatchAutoException
    {
        addCredential(host, DEFAULT_PROTOCOL, username, password);
    }

    /**
     * Adds the credential only to the in-memory cache, not to the wallet, and replaces any earlier
     * entry with the same key. An empty password array leaves the credential without a password.
     */
    public void addCredential(String host, String protocol, String username, char[] password) throws OPatchAutoException
    {
        Credential credential = new Credential(username, password);
        _cache.put(getCredentialKey(host, protocol), credential);
    }

    public String getCredentialKey(String host, String protocol)
    {
        return getCredentialKey(host, protocol, false);
    }

    /**
     * A blank protocol becomes "ssh" before upper-casing, so ("h1", null, true) gives "h1:SSH".
     * The host string is never changed.
     */
    private String getCredentialKey(String host, String protocol, boolean upperCaseProtocol)
    {
        if (StringUtil.isNullOrEmpty(
                protocol, true))
        {
            protocol = DEFAULT_PROTOCOL;
        }
        if (upperCaseProtocol)
        {
            protocol = protocol.toUpperCase();
        }
        return host + ":" + protocol;
    }

    public File getWalletLocation()
    {
        return _walletLocation;
    }

    public char[] getWalletPassword() throws OPatchAutoException
    {
        return _walletPassword != null ? _walletPassword.getValue() : null;
    }

    /**
     * Wraps the password in a ValueHolder, then fills the caller's array with zero characters, so
     * callers must not rely on that array afterwards. Null or empty input clears the stored
     * password.
     */
    public void setWalletPassword(char[] walletPassword) throws OPatchAutoException
    {
        if (walletPassword != null && walletPassword.length > 0)
        {
            _walletPassword = new ValueHolder(walletPassword);
            Arrays.fill(walletPassword, (char)0);
        }
        else
        {
            _walletPassword = null;
        }
    }

    /**
     * Returns the stored holder itself rather than its value, and returns null when no wallet
     * password is set.
     */
    public ValueHolder getValueHolder() throws OPatchAutoException
    {
        return _walletPassword;
    }

    public OracleWallet getWallet()
    {
        return _wallet;
    }


}
