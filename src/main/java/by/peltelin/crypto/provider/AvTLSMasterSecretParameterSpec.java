/*
 * Pairs a public key with a private key as the input for TLS master secret generation. Both keys
 * are held by reference through a constructor and plain accessors, without validation or copying.
 * Either key can be null. toString joins both keys using their own string forms.
 */
package by.peltelin.crypto.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * {@link AlgorithmParameterSpec} for TLS master secret generation.
 */
public class AvTLSMasterSecretParameterSpec implements AlgorithmParameterSpec {
	private java.security.PublicKey publicV;
	private java.security.PrivateKey privateKey;

	public AvTLSMasterSecretParameterSpec(java.security.PublicKey publicV,
			java.security.PrivateKey privateKey) {
		this.publicV = publicV;
		this.privateKey = privateKey;
	}

	public final java.security.PublicKey getPublicV() {
		return publicV;
	}

	public final void setPublicV(java.security.PublicKey publicV) {
		this.publicV = publicV;
	}

	public final java.security.PrivateKey getPrivateKey() {
		return privateKey;
	}

	public final void setPrivateKey(java.security.PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("AvTLSMasterSecretParameterSpec [publicV=");
		buffer.append(publicV);
		buffer.append(", privateKey=");
		// This uses whatever text the private key's own toString produces.
		buffer.append(privateKey);
		buffer.append("]");
		return buffer.toString();
	}
	
}
