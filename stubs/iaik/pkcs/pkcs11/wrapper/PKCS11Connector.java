// Stand-in for the IAIK PKCS#11 wrapper's PKCS11Connector (not available from a registry).
package iaik.pkcs.pkcs11.wrapper;

import java.io.IOException;

/**
 * Connects a PKCS#11 module.
 */
public class PKCS11Connector {

  private PKCS11Connector() {
  }

  public static PKCS11 connectToPKCS11Module(String modulePath, String wrapperPath) throws IOException {
    return new PKCS11Implementation(modulePath, wrapperPath);
  }
}
