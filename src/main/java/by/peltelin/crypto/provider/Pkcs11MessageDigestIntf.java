/*
 * Configures a digest with a MessageDigestParameterSpec, which implementations may refuse by
 * throwing InvalidAlgorithmParameterException.
 */
package by.peltelin.crypto.provider;

import java.security.InvalidAlgorithmParameterException;

public interface Pkcs11MessageDigestIntf {
	void setParameter(MessageDigestParameterSpec sDigestParam) throws InvalidAlgorithmParameterException;
}
