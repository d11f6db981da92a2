package by.peltelin.crypto.pkcs11.provider;

/**
 * PKCS#11 provider secret key implementation class.
 * 
 */
public class SecretKeyGOST_28147_89 extends SecretKeyAbstr {

	private static final long serialVersionUID = -7167673700528561547L;

	/**
	 * Creates a PKCS#11 secret key instance for the key with the given id <code>id</code>.
	 * 
	 */
	public SecretKeyGOST_28147_89(long virtualSlotId, byte[] id) {
		super(virtualSlotId, id);
	}

	public String getAlgorithm() {
		return "GOST_28147_89";
	}

	// GOST 28147-89 vendor key type
	public long getCkKeyType() {
		return -1912602624L;
	}
		
}
