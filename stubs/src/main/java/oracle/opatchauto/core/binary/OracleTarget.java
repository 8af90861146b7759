/*
 * Stand-in for the patch tool's binary patching engine: the home a session patches.
 */
package oracle.opatchauto.core.binary;

public class OracleTarget {

  private final String _oracleHome;

  public OracleTarget(String oracleHome) {
    _oracleHome = oracleHome;
  }

  public String getOracleHome() {
    return _oracleHome;
  }
}
