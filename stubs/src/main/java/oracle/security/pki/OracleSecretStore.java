/*
 * Stand-in for the wallet library: the secrets of an open wallet (see OracleWallet for the format).
 */
package oracle.security.pki;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;

import oracle.security.pki.exception.OracleSecretNotFoundException;

public class OracleSecretStore {

  private final KeyStore _keyStore;
  private final char[] _password;

  OracleSecretStore(KeyStore keyStore, char[] password) {
    _keyStore = keyStore;
    _password = password;
  }

  public String getUsernameCredential(String map, String key) throws OracleSecretNotFoundException,
                                                                     GeneralSecurityException {
    return new String(getSecret(map + "." + key + ".username"), StandardCharsets.UTF_8);
  }

  public char[] getPasswordCredential(String map, String key) throws OracleSecretNotFoundException,
                                                                     GeneralSecurityException {
    return new String(getSecret(map + "." + key + ".password"), StandardCharsets.UTF_8).toCharArray();
  }

  private byte[] getSecret(String alias) throws OracleSecretNotFoundException, GeneralSecurityException {
    Key secret = _keyStore.getKey(alias, _password);
    if (secret == null) {
      throw new OracleSecretNotFoundException("No secret " + alias + " in the wallet");
    }
    return secret.getEncoded();
  }
}
