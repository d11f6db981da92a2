package by.peltelin.crypto.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * A tagging interface for all parameter specs used to initialize key generation (not a real class):
 * 
 * {@link KeyGenParameterOID}, {@link KeyGenParameterGostSBlock},
 * {@link KeyGenParameterOIDStr}.
 */
public interface KeyGenParameterSpec extends AlgorithmParameterSpec {
}
