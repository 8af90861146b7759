/*
 * Stand-in for the wallet library: no secret under the alias asked for.
 */
package oracle.security.pki.exception;

public class OracleSecretNotFoundException extends Exception {

  public OracleSecretNotFoundException(String message) {
    super(message);
  }
}
