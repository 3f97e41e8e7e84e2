/*
 * Stand-in for the Oracle PKI security provider, which reads the maker's SSO wallets. It offers no
 * services: Model only installs it, and TCPS runs on PKCS12 or JKS stores read by the JDK.
 */
package oracle.security.pki;

import java.security.Provider;

public class OraclePKIProvider extends Provider {
  public OraclePKIProvider() {
    super("OraclePKI", 1.0, "Stand-in PKI provider with no services");
  }
}
