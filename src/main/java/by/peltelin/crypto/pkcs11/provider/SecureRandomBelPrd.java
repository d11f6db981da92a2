/*
 * Supplies random bytes and seeding through the token's C_GenerateRandom and C_SeedRandom calls.
 * Each engine method first ensures a virtual slot and then makes its call inside
 * LoginController.doReleasableAction with the inherited pkcs11Common, using that object's current
 * session.
 */
package by.peltelin.crypto.pkcs11.provider;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

/**    
 * PKCS#11 provider secure random implementation.
 * 
 */
public abstract class SecureRandomBelPrd extends SecureRandomAbstr {

	private static final long serialVersionUID = -1540372345317392073L;
	
	private static final String NAME = "BelPrd";
	
	/* (non-Javadoc)
	 * @see java.security.SecureRandomSpi#engineGenerateSeed(int)
	 */
	protected byte[] engineGenerateSeed(final int numBytes) {
		if (Util.isDebug())
			Util.log(getClass().getName()
					+ ".engineGenerateSeed(" + numBytes + ")");
		
		// The slot has to be set before getSession can give a session for the call below.
		initVirtualSlot();	
		
		return (byte[]) LoginController.doReleasableAction(pkcs11Common,
				new LoginController.Action() {
					public Object doAction() throws PKCS11Exception {
						// A fresh array of the requested size is filled by the token, so a
						// numBytes of 0 gives an empty array and a negative value fails when the
						// array is allocated.
						final byte[] randomBuffer = new byte[numBytes];
						getCryptoki().C_GenerateRandom(
								getSession().getSessionId(), randomBuffer);
						return randomBuffer;
					}
				});
	}

	/* (non-Javadoc)
	 * @see java.security.SecureRandomSpi#engineNextBytes(byte[])
	 */
	protected void engineNextBytes(final byte[] bytes) {
		if (Util.isDebug())
			Util.log(getClass().getName()
					+ ".engineNextBytes(data)");
		
		initVirtualSlot();	
		
		LoginController.doReleasableAction(pkcs11Common,
				new LoginController.VoidAction() {
					public void doAction() throws PKCS11Exception {
						// The caller's array is filled in place, and its length decides how many
						// bytes are requested.
						getCryptoki().C_GenerateRandom(
								getSession().getSessionId(), bytes);
					}
				});
	}

	/* (non-Javadoc)
	 * @see java.security.SecureRandomSpi#engineSetSeed(byte[])
	 */
	protected void engineSetSeed(final byte[] seed) {
		if (Util.isDebug())
			Util.log(getClass().getName()
					+ ".engineSetSeed(seed)");

		initVirtualSlot();	
		
		LoginController.doReleasableAction(pkcs11Common,
				new LoginController.VoidAction() {
					public void doAction() throws PKCS11Exception {
						// The seed is passed to the token's generator as is, and no seed state is
						// kept in this object.
						getCryptoki().C_SeedRandom(
								getSession().getSessionId(), seed);
					}
				});
	}
	
}
