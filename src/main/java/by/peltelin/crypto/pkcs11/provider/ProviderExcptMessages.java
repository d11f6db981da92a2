package by.peltelin.crypto.pkcs11.provider;

/**
 * Provider exception message strings.
 */
public interface ProviderExcptMessages {

  /**
   * No callback handler.
   */
  String AP_CALLBACKHANDLER_UNSPEC = "CallbackHandler is not specified.";  

  /**
   * File specified in by.peltelin.crypto.providerproperties property does not exist.
   */
  String APC_FILE_DOES_NOT_EXIST =
    "File specified in by.peltelin.crypto.providerproperties "
    + "property does not exist.";

  /**
   * Property file avprovider.properties not found.
   */
  String APC_FILE_AVPROVIDER_NOT_FOUND =
    "Property file avprovider.properties not found.";

  /**
   * Property file {0} not found.
   */
  String APC_FILE_NOT_FOUND = "Property file {0} not found.";

  /**
   * Failed to load property file {0}.
   */
  String APC_FAILED_TO_LOAD = "Failed to load property file {0}.";

  /**
   * Secret key is null.
   */
  String CG_NULL_SECRET_KEY = "Secret key is null.";

  /**
   * Invalid operation mode.
   */
  String CG_INVALID_OP_MODE = "Invalid operation mode.";

  /**
   * Unsupported operation mode {0}.
   */
  String CG_UNSUPPORTED_OP_MODE = "Unsupported operation mode {0}.";

  /**
   * Failed to find any secret key on token with the specified id.
   */
  String CG_NO_SECRET_KEY_FOUND =
    "Failed to find any secret key on token with the specified id.";

  /**
   * Too many secret keys found on token with the specified id.
   */
  String CG_TOO_MANY_SECRET_KEYS_FOUND =
    "Too many secret keys found on token with the specified id.";

  /**
   * Unsupported padding algorithm.
   */
  String CG_UNSUPPORTED_PADDING = "Unsupported padding algorithm.";

  /**
   * Output buffer is too short to hold encrypted data.
   */
  String CG_SHORT_BUFFER = "Output buffer is too short to hold encrypted data.";

  /**
   * Initialization vector (IV) must be specified.
   */
  String CG_CFB_OFB_IV_UNSPEC =
    "Initialization vector (IV) must be specified.";

  /**
   * Failed to generate initializing vector (IV).
   */
  String CG_CFB_OFB_IV_GENERATION_FAILURE = 
    "Failed to generate initializing vector (IV).";

  /**
   * Invalid secret key instance.
   */
  String CG_INVALID_SECRET_KEY_INST = "Invalid secret key instance.";

  /**
   * Invalid wrapped key instance.
   */
  String CG_ECB_INVALID_WRAPPED_KEY_INST = "Invalid wrapped key instance.";

  /**
   * Unsupported wrapped key algorithm {0}.
   */
  String CG_ECB_UNSUPPORTED_WRAPPED_KEY_ALG =
    "Unsupported wrapped key algorithm {0}.";

  /**
   * Wrapped key type must be Cipher.SECRET_KEY.
   */
  String CG_ECB_KEY_TYPE_MUSTBE = "Wrapped key type must be Cipher.SECRET_KEY.";

  /**
   * Unrecognized callback. Either PasswordCallback or Pkcs11VirtualSlotCallback expected.
   */
  String CPCH_UNRECOGNIZED_CALLBACK =
    "Unrecognized callback. Either PasswordCallback or "
    + "Pkcs11VirtualSlotCallback expected.";

  /**
   * Failed to get password for virtual token {0}.
   */
  String CPCH_FAILED_TO_GET_PWD = 
    "Failed to get password for virtual token {0}.";

  /**
   * Password for virtual token {0} unspecified.
   */
  String CPCH_UNSPEC_PWD = "Password for virtual token {0} unspecified.";

  /**
   * Side A public key is null.
   */
  String KABW_SIDEA_PUBLIC_KEY_NULL = "Side A public key is null.";

  /**
   * Side B public key is null.
   */
  String KABW_SIDEB_PUBLIC_KEY_NULL = "Side B public key is null.";

  /**
   * Side A public key must be a PublicVA instance.
   */
  String KABW_SIDEA_INST_PUBLICVA = "Side A public key must be a PublicVA instance.";

  /**
   * Side B public key algorithm is null.
   */
  String KABW_SIDEB_KEYALG_NULL = "Side B public key algorithm is null.";

  /**
   * Invalid side B public key type.
   */
  String KABW_SIDEB_INVALI_PUBLIC_KEY = "Invalid side B public key type.";

  /**
   * Side B BDH public key is null.
   */
  String KABW_SIDEB_BDHPK_NULL = "Side B BDH public key is null."; 

  /**
   * Invalid side B private key type.
   */
  String KABW_SIDEB_INVALID_PRIVATE_KEY = "Invalid side B private key type.";

  /**
   * KeyAgreement algorithm not initialized.
   */
  String KABW_STATE_NOT_INIT = "KeyAgreement algorithm not initialized.";

  /**
   * KeyAgreement doPhase not performed.
   */
  String KABW_STATE_NO_DOPHASE = "KeyAgreement doPhase not performed.";

  /**
   * Failed to generate secret key.
   */
  String KABW_SECRET_KEY_GEN_FAILURE = "Failed to generate secret key.";

  /**
   * Algorithm parameter is null.
   */
  String KPGA_ALG_PARAM_NULL = "Algorithm parameter is null.";

  /**
   * Parameters set OID is null.
   */
  String KPGA_PARAM_SET_OID_NULL = "Parameters set OID is null.";
  
  /**
   * Invalid algorithm parameter specification.
   */
  String KPGA_INVALID_PARAM = "Invalid algorithm parameter specification.";
  
  /**
   * Failed to generate key pair identifier.
   */
  String KPGA_KPID_FAILURE = "Failed to generate key pair identifier.";

  /**
   * Failed to create parameters set OID.
   */
  String KPGBAB_PARAMSET_OID_FAILURE = "Failed to create parameters set OID.";

  /**
   * Unsupported parameter N value.
   */
  String KPLB_UNSUPPORTED_N = "Unsupported parameter N value.";

  /**
   * Invalid BDH parameter type.
   */
  String KPLB_INVALID_BDH_PARAM = "Invalid BDH parameter type.";

  /**
   * Invalid BDS parameter type.
   */
  String KPLB_INVALID_BDS_PARAM = "Invalid BDS parameter type.";

  /**
   * Data length must be not less than {0} bytes.
   */
  String MG_INVALID_DATA_LENGTH =
    "Data length must be not less than {0} bytes.";

  /**
   * No algorithm parameters supported.
   */
  String MDB_NO_PARAM_SUPPORTED = "No algorithm parameters supported.";

  /**
   * Invalid message digest parameter.
   */
  String MDB_INVALID_PARAM = "Invalid message digest parameter.";

  /**
   * Failed to instantiate PKCS#11 virtual token with slot id {0}.
   */
  String PC_NO_TOKEN_INST =
    "Failed to instantiate PKCS#11 virtual token with slot id {0}.";

  /**
   * Failed to instantiate PKCS#11 session.
   */
  String PC_NO_PKCS11SESSION_INST =
    "Failed to instantiate PKCS#11 session.";
  /**
   * Failed to instantiate PKCS#11 cryptoki.
   */
  String PC_NO_PKCS11CRYPTOKI_INST =
    "Failed to instantiate PKCS#11 cryptoki.";

  /**
   * Failed to connect to PKCS#11 module {0}.
   */
  String PF_CONNECT_FAILED = "Failed to connect to PKCS#11 module {0}.";

  /**
   * No PKCS#11 virtual token with id {0} found.
   */
  String PF_NO_VIRTUAL_TOKEN = "No PKCS#11 virtual token with id {0} found.";

  /**
   * Parameters set OID is null.
   */
  String PKS_NULL_PARAMSET_OID = "Parameters set OID is null.";

  /**
   * No parameters set with OID {0} found.
   */
  String PKS_NO_PARAMSET_FOUND = "No parameters set with OID {0} found.";

  /**
   * Too many ({0}) parameters sets found with OID {1}.
   */
  String PKS_TOOMANY_PARAMSET_FOUND =
    "Too many ({0}) parameters sets found with OID {1}.";

  /**
   * Invalid algorithm parameter specification.
   */
  String PPF_UNSUPPORTED_PARAM = "Invalid algorithm parameter specification.";

  /**
   * Attribute value is not a byte[] instance.
   */
  String PT_NOT_BYTEARR_INST = "Attribute value is not a byte[] instance.";

  /**
   * Attribute value is not a char[] instance.
   */
  String PT_NOT_CHARARR_INST = "Attribute value is not a char[] instance.";

  /**
   * Attribute value is not a Long instance.
   */
  String PT_NOT_LONG_INST = "Attribute value is not a Long instance.";

  /**
   * Attribute value is not a Boolean instance.
   */
  String PT_NOT_BOOLEAN_INST = "Attribute value is not a Boolean instance.";

  /**
   * Attribute value is null.
   */
  String PT_NULL_ATTR_VALUE = "Attribute value is null.";

  /**
   * Failed to generate secret key id. Null value.
   */
  String PT_SECRET_KEY_ID_GEN_FAILURE =
    "Failed to generate secret key id. Null value.";

  /**
   * Invalid block size.
   */
  String PP_INVALID_BLOCK_SIZE = "Invalid block size.";

  /**
   * AvDateTime data size must be 14 bytes.
   */
  String PU_INVALID_AVDATETIME_SIZE = "AvDateTime data size must be 14 bytes.";

  /**
   * SubjectPublicKeyInfo tag is not a SEQUENCE.
   */
  String PKA_SPKI_TAG_NOT_SECUENCE = "SubjectPublicKeyInfo tag is not a SEQUENCE.";

  /**
   * PublicKeyAlgorithmIdentifier tag is not a SEQUENCE.
   */
  String PKA_PKAI_TAG_NOT_SECUENCE = "PublicKeyAlgorithmIdentifier tag is not a SEQUENCE.";

  /**
   * Key pair algorithm OID is null.
   */
  String PKA_NULL_KP_ALG_OID = "Key pair algorithm OID is null.";

  /**
   * Unknown key pair algorithm OID {0}.
   */
  String PKA_UNKNOWN_KP_ALG_OID = "Unknown key pair algorithm OID {0}.";

  /**
   * AlgorithmId missing.
   */
  String PKA_ALG_ID_MISSING = "AlgorithmId missing.";

  /**
   * PublicKeyParameters missing.
   */
  String PKA_PK_PARAMS_MISSING = "PublicKeyParameters missing.";

  /**
   * PublicKeyParameters unknown tag.
   */
  String PKA_PK_PARAMS_UNKNOWN_TAG = "PublicKeyParameters unknown tag.";

  /**
   * Parameter tag is not a [{0}].
   */
  String PKB_INVALID_PARAM_TAG = "Parameter tag is not a [{0}].";

  /**
   * SubjectPublicKey tag is not a BIT STRING.
   */
  String PKB_SPK_TAG_NOT_BITSTRING = "SubjectPublicKey tag is not a BIT STRING.";

  /**
   * Public key paramaters list is null.
   */
  String PKB_NULL_PARAMS_LIST = "Public key paramaters list is null.";

  /**
   * SubjectPublicKey for Bds(BdsPro)Bdh tag is not a SEQUENCE.
   */
  String PKBAB_SPK_NOT_WRAPPED_INTO_SEQUENCE =
    "SubjectPublicKey for Bds(BdsPro)Bdh tag is not a SEQUENCE.";
  
  /**
   * SubjectPublicKey Bds(BdsPro)Bdh values tag is not a SEQUENCE.
   */
  String PKBAB_SPK_TAG_NOT_SEQUENCE =
    "SubjectPublicKey Bds(BdsPro)Bdh values tag is not a SEQUENCE.";

  /**
   * SubjectPublicKey Bds(BdsPro)Bdh excess key value.
   */
  String PKBAB_SPK_EXCESS_KEY_VALUE =
    "SubjectPublicKey Bds(BdsPro)Bdh excess key value.";

  /**
   * Unsupported key specification.
   */
  String SKFG_UNSUPPORTED_KEYSPEC = "Unsupported key specification.";

  /**
   * Invalid secret key instance.
   */
  String SKFG_INVALID_SECRETKEY = "Invalid secret key instance.";

  /**
   * Invalid private key instance.
   */
  String SA_INVALID_PRIVATE_KEY = "Invalid private key instance.";

  /**
   * Invalid public key instance.
   */
  String SA_INVALID_PUBLIC_KEY = "Invalid public key instance.";

  /**
   * Sign operation started.
   */
  String SA_SIGN_OP_STARTED = "Sign operation started.";

  /**
   * Verify operation started.
   */
  String SA_VERIFY_OP_STARTED = "Verify operation started.";

  /**
   * Private key is null.
   */
  String SA_PRIVATE_KEY_IS_NULL = "Private key is null.";

  /**
   * Public key is null.
   */
  String SA_PUBLIC_KEY_IS_NULL = "Public key is null.";

  /**
   * Failed to find signature mechanism for key type {0}.
   */
  String SA_NO_SIGNATURE_MECH_FOUND =
    "Failed to find signature mechanism for key type {0}.";

  /**
   * No PKCS#11 token key store loaded.
   */
  String TKS_NO_TOKEN_AVAILABLE = "No PKCS#11 token key store loaded.";

  /**
   * Certificate label is null.
   */
  String TKS_NULL_CERT_LABEL = "Certificate label is null.";

  /**
   * Certificate is null.
   */
  String TKS_NULL_CERT = "Certificate is null.";

  /**
   * Only X.509 certificates supported.
   */
  String TKS_X509_CERTS_SUPPORTED = "Only X.509 certificates supported.";

  /**
   * Certificate data loaded from token is null.
   */
  String TKS_NULL_TOKEN_CERT_DATA = "Certificate data loaded from token is null.";

  /**
   * Unknown key type.
   */
  String TKS_UNKNOWN_KEY_TYPE = "Unknown key type.";

  /**
   * Invalid unwrapped key class PUBLIC_KEY.
   */
  String EPKI_INVALID_CLASS_PUBLIC_KEY = "Invalid unwrapped key class PUBLIC_KEY.";

  /**
   * Invalid unwrapped key class SECRET_KEY.
   */
  String EPKI_INVALID_CLASS_SECRET_KEY = "Invalid unwrapped key class SECRET_KEY.";

  /**
   * Invalid unwrapped key class.
   */
  String EPKI_INVALID_CLASS = "Invalid unwrapped key class.";

  /**
   * Unknown unwrapped key type.
   */
  String EPKI_UNKNOWN_KEY_TYPE = "Unknown unwrapped key type.";

  /**
   * Encrypted private key data is null.
   */
  String EPKI_ENCRYPTED_KEY_DATA_NULL =
    "Encrypted private key data is null.";

  /**
   * Password is null.
   */
  String EPKI_PASSWORD_NULL = "Password is null.";

  /**
   * Password length must be 8 bytes or more.
   */
  String EPKI_PASSWORD_MIN_LENGTH =
    "Password length must be 8 bytes or more.";

  /**
   * Failed to get unwrapped private key parameters set OID.
   */
  String EPKI_FAILED_TO_GET_OID =
    "Failed to get unwrapped private key parameters set OID.";

  /**
   * GOST 28147-89 key value length must be 32 bytes.
   */
  String SKFG_INVALID_KEY_LENGTH =
    "GOST_28147_89 key value length must be 32 bytes.";

  /**
   * Session count exceeds max value {0}.
   */
  String PVT_SESSION_COUNT_EXCEEDS = "Session count exceeds max value {0}.";

  /**
   * Failed to find locked session, id {0}.
   */
  String PVT_FAILED_TO_FIND_LOCKED_SESSION =
    "Failed to find locked session, id {0}.";

}
