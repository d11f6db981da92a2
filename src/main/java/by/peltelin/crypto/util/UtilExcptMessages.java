/*
 * Holds fixed error-message texts as string constants, with one constant for each distinct
 * null-value or length failure.
 */
package by.peltelin.crypto.util;

/**
 * The class has no access modifier, so only code in this package can reach these constants.
 */
class UtilExcptMessages {
	public static final String EVP_EXTNVAL_NULL =  "ExtnValue is null.";
	public static final String EVP_SUBKEYID_OCTETSTR_VAL_NULLL =  "SubjectKeyIdentifier OCTET STRING value is null.";
	public static final String EVP_KEYID_SECUENCE_INVALID_LEN =  "AuthorityKeyIdentifier SEQUENCE invalid length.";
	public static final String EVP_KEYID_OCTETSTR_VAL_NULL =  "KeyIdentifier OCTET STRING value is null.";
}
