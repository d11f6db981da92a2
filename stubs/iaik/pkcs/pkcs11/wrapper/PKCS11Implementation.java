// Stand-in for the IAIK PKCS#11 wrapper's PKCS11Implementation: a connected module, served by the software token p11soft.
package iaik.pkcs.pkcs11.wrapper;

import java.io.IOException;

import p11soft.SoftToken;

/**
 * A connected PKCS#11 module. No native code: the module is the software token named by the library's base name;
 * the wrapper library is not used.
 */
public class PKCS11Implementation extends SoftToken {

  public PKCS11Implementation(String modulePath, String wrapperPath) throws IOException {
    super(modulePath);
  }

  /**
   * Disconnects. The module, like a loaded library, stays for the JVM with its token objects.
   */
  public void close() {
  }
}
