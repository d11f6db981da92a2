/*
 * Empty AlgorithmParameterSpec subtype, the argument type of Pkcs11MessageDigestIntf.setParameter.
 */
package by.peltelin.crypto.provider;

import java.security.spec.AlgorithmParameterSpec;

public interface MessageDigestParameterSpec extends AlgorithmParameterSpec {

}
