/*
 * Stand-in for the wallet library. A wallet is a folder holding ewallet.p12, a PKCS12 key store
 * protected by the wallet password. Each secret of a map is a secret-key entry aliased
 * "<map>.<key>.username" or "<map>.<key>.password" (the store keeps aliases in lower case), whose
 * key bytes are the UTF-8 text of the secret.
 */
package oracle.security.pki;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public class OracleWallet {

  public static final String WALLET_FILE = "ewallet.p12";

  private OracleSecretStore _secretStore;

  /**
   * @throws IOException when the wallet is missing, or the password is missing or wrong.
   */
  public void open(String walletLocation, char[] password) throws IOException {
    if (password == null || password.length == 0) {
      throw new IOException("A password is needed to open the wallet " + walletLocation);
    }
    try (InputStream in = new FileInputStream(new File(walletLocation, WALLET_FILE))) {
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      keyStore.load(in, password);
      _secretStore = new OracleSecretStore(keyStore, password.clone());
    } catch (GeneralSecurityException e) {
      throw new IOException("Failed to open the wallet " + walletLocation, e);
    }
  }

  public OracleSecretStore getSecretStore() {
    return _secretStore;
  }
}
