// Stand-in for the IAIK PKCS#11 wrapper's PKCS11Constants: standard PKCS#11 names only (not available from a registry).
package iaik.pkcs.pkcs11.wrapper;

/**
 * Standard PKCS#11 constants. Vendor names live in the product's own interfaces.
 */
public interface PKCS11Constants {

  public static final Object NULL_PTR = null;

  public static final long CKA_CLASS = 0x00000000L;
  public static final long CKA_TOKEN = 0x00000001L;
  public static final long CKA_PRIVATE = 0x00000002L;
  public static final long CKA_LABEL = 0x00000003L;
  public static final long CKA_VALUE = 0x00000011L;
  public static final long CKA_OBJECT_ID = 0x00000012L;
  public static final long CKA_CERTIFICATE_TYPE = 0x00000080L;
  public static final long CKA_CHECK_VALUE = 0x00000090L;
  public static final long CKA_KEY_TYPE = 0x00000100L;
  public static final long CKA_SUBJECT = 0x00000101L;
  public static final long CKA_ID = 0x00000102L;
  public static final long CKA_SENSITIVE = 0x00000103L;
  public static final long CKA_ENCRYPT = 0x00000104L;
  public static final long CKA_DECRYPT = 0x00000105L;
  public static final long CKA_WRAP = 0x00000106L;
  public static final long CKA_UNWRAP = 0x00000107L;
  public static final long CKA_SIGN = 0x00000108L;
  public static final long CKA_VERIFY = 0x0000010AL;
  public static final long CKA_DERIVE = 0x0000010CL;
  public static final long CKA_VALUE_LEN = 0x00000161L;
  public static final long CKA_EXTRACTABLE = 0x00000162L;
  public static final long CKA_EC_PARAMS = 0x00000180L;

  public static final long CKO_CERTIFICATE = 0x00000001L;
  public static final long CKO_PUBLIC_KEY = 0x00000002L;
  public static final long CKO_PRIVATE_KEY = 0x00000003L;
  public static final long CKO_SECRET_KEY = 0x00000004L;
  public static final long CKO_DOMAIN_PARAMETERS = 0x00000006L;

  public static final long CKK_GENERIC_SECRET = 0x00000010L;

  public static final long CKF_RNG = 0x00000001L;
  public static final long CKF_RW_SESSION = 0x00000002L;
  public static final long CKF_SERIAL_SESSION = 0x00000004L;
  public static final long CKF_LOGIN_REQUIRED = 0x00000004L;
  public static final long CKF_USER_PIN_INITIALIZED = 0x00000008L;
  public static final long CKF_TOKEN_INITIALIZED = 0x00000400L;

  /**
   * Session state 0, which is CKS_RO_PUBLIC_SESSION in PKCS#11 and in the real class, has no name
   * in this stub, so a read-only public session can be matched only by the number.
   */
  public static final long CKS_RO_USER_FUNCTIONS = 1L;
  public static final long CKS_RW_PUBLIC_SESSION = 2L;
  public static final long CKS_RW_USER_FUNCTIONS = 3L;
  public static final long CKS_RW_SO_FUNCTIONS = 4L;

  public static final long CKU_SO = 0L;
  public static final long CKU_USER = 1L;

  /**
   * This stub holds only some of the standard return codes, and PKCS11Exception.getMessage finds a
   * name by searching the CKR_ fields here. A code not listed, such as 0x000000E0
   * (CKR_TOKEN_NOT_PRESENT in PKCS#11 and in the real class), therefore comes out as "0xe0".
   */
  public static final long CKR_SLOT_ID_INVALID = 0x00000003L;
  public static final long CKR_FUNCTION_FAILED = 0x00000006L;
  public static final long CKR_ARGUMENTS_BAD = 0x00000007L;
  public static final long CKR_ATTRIBUTE_VALUE_INVALID = 0x00000013L;
  public static final long CKR_DATA_LEN_RANGE = 0x00000021L;
  public static final long CKR_ENCRYPTED_DATA_INVALID = 0x00000040L;
  public static final long CKR_ENCRYPTED_DATA_LEN_RANGE = 0x00000041L;
  public static final long CKR_FUNCTION_NOT_SUPPORTED = 0x00000054L;
  public static final long CKR_KEY_HANDLE_INVALID = 0x00000060L;
  public static final long CKR_KEY_TYPE_INCONSISTENT = 0x00000063L;
  public static final long CKR_KEY_NOT_WRAPPABLE = 0x00000069L;
  public static final long CKR_MECHANISM_INVALID = 0x00000070L;
  public static final long CKR_MECHANISM_PARAM_INVALID = 0x00000071L;
  public static final long CKR_OBJECT_HANDLE_INVALID = 0x00000082L;
  public static final long CKR_OPERATION_NOT_INITIALIZED = 0x00000091L;
  public static final long CKR_PIN_INCORRECT = 0x000000A0L;
  public static final long CKR_SESSION_CLOSED = 0x000000B0L;
  public static final long CKR_SESSION_HANDLE_INVALID = 0x000000B3L;
  public static final long CKR_SESSION_EXISTS = 0x000000B6L;
  public static final long CKR_SIGNATURE_INVALID = 0x000000C0L;
  public static final long CKR_TEMPLATE_INCOMPLETE = 0x000000D0L;
  public static final long CKR_TOKEN_NOT_RECOGNIZED = 0x000000E1L;
  public static final long CKR_USER_ALREADY_LOGGED_IN = 0x00000100L;
  public static final long CKR_USER_NOT_LOGGED_IN = 0x00000101L;
  public static final long CKR_USER_PIN_NOT_INITIALIZED = 0x00000102L;
  public static final long CKR_USER_TYPE_INVALID = 0x00000103L;
  public static final long CKR_USER_ANOTHER_ALREADY_LOGGED_IN = 0x00000104L;
  public static final long CKR_WRAPPED_KEY_INVALID = 0x00000110L;
  public static final long CKR_CRYPTOKI_NOT_INITIALIZED = 0x00000190L;
  public static final long CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x00000191L;
}
