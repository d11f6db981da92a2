/*
 * Empty AlgorithmParameterSpec subtype for key-pair generation parameters, implemented by
 * KeyPairGenParameterImpl.
 */
package by.peltelin.crypto.provider;

import java.security.spec.AlgorithmParameterSpec;

public interface KeyPairGenParameterSpec extends AlgorithmParameterSpec {

}
