// Stand-in for the IAIK PKCS#11 wrapper's PKCS11Exception (not available from a registry).
package iaik.pkcs.pkcs11.wrapper;

import iaik.pkcs.pkcs11.TokenException;

import java.lang.reflect.Field;

/**
 * A PKCS#11 function returned an error code; the message names the CKR_ code.
 */
public class PKCS11Exception extends TokenException {

  private static final long serialVersionUID = 1L;

  private final long errorCode;

  public PKCS11Exception(long errorCode) {
    super(null);
    this.errorCode = errorCode;
  }

  public long getErrorCode() {
    return errorCode;
  }

  public String getMessage() {
    for (Field field : PKCS11Constants.class.getFields()) {
      try {
        if (field.getName().startsWith("CKR_") && field.getLong(null) == errorCode) {
          return field.getName();
        }
      } catch (IllegalAccessException e) {
        break;
      }
    }
    return "0x" + Long.toHexString(errorCode);
  }
}
