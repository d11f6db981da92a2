/*
 * Wraps another parameter spec together with a long session identifier for a cipher-with-MAC
 * algorithm. The inner spec is stored by reference and can be replaced. The session identifier is
 * 0 until setSharedSessionId is called, because the constructor does not take it.
 */
package by.peltelin.crypto.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameter spec for CipherWithMac algorithms.
 */
@Deprecated
public class CipherWithMacParameterSpec implements AlgorithmParameterSpec {
	private AlgorithmParameterSpec inner;
	private long sharedSessionId;
	
	
	public CipherWithMacParameterSpec(AlgorithmParameterSpec inner) {
		this.inner = inner;
	}

	public final AlgorithmParameterSpec getInner() {
		return inner;
	}

	public final void setInner(AlgorithmParameterSpec inner) {
		this.inner = inner;
	}

	public final long getSharedSessionId() {
		return sharedSessionId;
	}

	public final void setSharedSessionId(long sharedSessionId) {
		this.sharedSessionId = sharedSessionId;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CipherWithMacParameterSpec [inner=");
		// The inner spec contributes its own toString, so the output nests its text.
		buffer.append(inner);
		buffer.append(", sharedSessionId=");
		buffer.append(sharedSessionId);
		buffer.append("]");
		return buffer.toString();
	}
}
