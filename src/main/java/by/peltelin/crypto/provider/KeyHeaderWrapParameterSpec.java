/*
 * Carries a key header byte array for wrap algorithms. The no-argument constructor leaves it null
 * until setKeyHeader is called. The array is stored and returned without copying.
 */
package by.peltelin.crypto.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameter specifying key header for wrap algorithms.
 */
public class KeyHeaderWrapParameterSpec implements AlgorithmParameterSpec {
	private byte[] keyHeader;

    public KeyHeaderWrapParameterSpec() {
    }
    
	public KeyHeaderWrapParameterSpec(byte[] keyHeader) {
		this.keyHeader = keyHeader;
	}

	public final byte[] getKeyHeader() {
		return keyHeader;
	}

	public final void setKeyHeader(byte[] keyHeader) {
		this.keyHeader = keyHeader;
	}
}
