/*
 * Forms the base for token-backed SecureRandom implementations: each instance owns a Pkcs11Common
 * and offers its cryptoki, session, slot and login operations to subclasses. Subclasses supply
 * getProvider, and initVirtualSlot uses it to choose the slot lazily before token calls.
 */
package by.peltelin.crypto.pkcs11.provider;

import iaik.pkcs.pkcs11.wrapper.PKCS11;

import java.security.SecureRandomSpi;

/**    
 * PKCS#11 provider secure random implementation.
 * 
 */
abstract class SecureRandomAbstr extends SecureRandomSpi implements ProviderDependent{

	private static final long serialVersionUID = -1193328086553494880L;

	protected SecureRandomAbstr() {
	}
	
	/**
	 * This is protected so that subclasses can hand it to LoginController.
	 */
	protected Pkcs11Common pkcs11Common = new Pkcs11Common();

	PKCS11 getCryptoki() {
		return pkcs11Common.getCryptoki();
	}

	Pkcs11Session getSession() {
		return pkcs11Common.getSession();
	}

	long getVirtualSlotCount() {
		return pkcs11Common.getVirtualSlotCount();
	}
	
	long getVirtualSlotId() {
		return pkcs11Common.getVirtualSlotId();
	}
	
	long getTheVirtualSlotId() {
		return pkcs11Common.getTheVirtualSlotId();
	}

	Pkcs11VirtualToken getVirtualToken() {
		return pkcs11Common.getVirtualToken();
	}

	void login(String password) {
		pkcs11Common.login(password);
	}

	void release() {
		pkcs11Common.release();
	}

	void setVirtualSlotId(long virtualSlotId) {
		pkcs11Common.setVirtualSlotId(virtualSlotId);
	}
	
	public abstract PeltelinProvider getProvider();
	
	/* (non-Javadoc)
	 * @see by.peltelin.crypto.pkcs11.provider.ProviderDependent#initVirtualSlot()
	 */
	public void initVirtualSlot() {
		// A slot of 0 means unset, so a slot already chosen is never replaced.
		if (getTheVirtualSlotId() == 0) {
			PeltelinProvider provider = getProvider();
			// When the provider uses its soft token, the slot comes from the soft virtual token
			// instead of the hardware one.
			if (provider.isUsingSoftToken()) {
				pkcs11Common.setVirtualSlotId(provider.getSoftVirtualToken().getVirtualSlotId());
			} else {	
				pkcs11Common.setVirtualSlotId(provider.getVirtualToken().getVirtualSlotId());
			}
		}
	}

}
