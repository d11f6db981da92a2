/*
 * Bundles the client and server AvTLSKeyMaterial into one SecretKey with algorithm name
 * "CompoundAvTLS". The constructor stores both references as given, without copying or null
 * checks, and the getters return them. There is no byte form, so getEncoded and getFormat throw
 * UnsupportedOperationException.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.provider.AvTLSKeyMaterial;

import javax.crypto.SecretKey;

public class SecretKeyAvTLSKeyMaterial implements SecretKey {
	private static final long serialVersionUID = 558787654293633772L;
	
	private AvTLSKeyMaterial clientKeyMaterial;
	private AvTLSKeyMaterial serverKeyMaterial;
	
	
	public SecretKeyAvTLSKeyMaterial(AvTLSKeyMaterial clientKeyMaterial, AvTLSKeyMaterial serverKeyMaterial) {
		this.clientKeyMaterial = clientKeyMaterial;
		this.serverKeyMaterial = serverKeyMaterial;
	}
	
	public String getAlgorithm() {
		return "CompoundAvTLS";
	}

	public byte[] getEncoded() {
		throw new UnsupportedOperationException();
	}

	public String getFormat() {
		throw new UnsupportedOperationException();
	}

	public AvTLSKeyMaterial getClientKeyMaterial() {
		return clientKeyMaterial;
	}

	public AvTLSKeyMaterial getServerKeyMaterial() {
		return serverKeyMaterial;
	}
	
}
