// Stand-in for the IAIK PKCS#11 wrapper's PKCS11Connector (not available from a registry).
package iaik.pkcs.pkcs11.wrapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import p11soft.SoftToken;

/**
 * Connects a PKCS#11 module. As with a native library, connecting the same module again gives the same module.
 */
public class PKCS11Connector {

  private static final Map<String, PKCS11> MODULES = new HashMap<String, PKCS11>();

  private PKCS11Connector() {
  }

  public static synchronized PKCS11 connectToPKCS11Module(String modulePath, String wrapperPath) throws IOException {
    String name = SoftToken.moduleName(modulePath);
    PKCS11 module = MODULES.get(name);
    if (module == null) {
      module = new PKCS11Implementation(modulePath, wrapperPath);
      MODULES.put(name, module);
    }
    return module;
  }
}
