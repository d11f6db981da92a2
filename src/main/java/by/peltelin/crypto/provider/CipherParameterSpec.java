package by.peltelin.crypto.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * A tagging interface for all parameter specs used to initialize Cipher (not a real class):
 * 
 * {@link CipherParameterOID}, {@link CipherParameterGostSBlock},
 * {@link CipherParameterIV}, {@link CipherParameterOIDStr}.
 */
public interface CipherParameterSpec extends AlgorithmParameterSpec {
}
