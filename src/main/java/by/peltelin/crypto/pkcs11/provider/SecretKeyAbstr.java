/*
 * Base for secret keys held as PKCS#11 objects and identified by class, key type and id.
 * getEncoded and getFormat throw, so key bytes cannot be read through the SecretKey interface.
 * When the Java object is finalised, it looks up its PKCS#11 object through the same template and
 * destroys it if it is a session object.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.PeltelinExtensions;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import javax.crypto.SecretKey;

/**
 * Реализация объекта, хранящего секретный ключ.
 * 
 */
public abstract class SecretKeyAbstr extends Pkcs11ObjectImpl implements Pkcs11Key, SecretKey, PKCS11Constants, PeltelinExtensions {
	private static final long serialVersionUID = -5852687148173696902L;

	protected SecretKeyAbstr(long virtualSlotId, byte[] id) {
		setVirtualSlotId(virtualSlotId);
		setId(id);
	}
	
	public byte[] getEncoded() {
		throw new UnsupportedOperationException();
	}

	public String getFormat() {
		throw new UnsupportedOperationException();
	}
	
	public long getCkClass() {
		return CKO_SECRET_KEY;
	}
	
	/**
	 * Для поиска секретного объекта на токене или для его создания.
	 * @return Объект с шаблоном атрибутов {@link TemplateBuilder} для секретного ключа.
	 */
	public TemplateBuilder getCkTemplate() {
		TemplateBuilder result = new TemplateBuilder();
		// finalize uses this template, built from class, key type and id only, to find the
		// matching object.
		result.append(CKA_CLASS, getCkClass());
		result.append(CKA_KEY_TYPE, getCkKeyType());
		result.append(CKA_ID, getId());
		return result;
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			// The finalizer opens its own session through Pkcs11Common, and the inner finally
			// releases it even if the lookup or the attribute read throws.
			Pkcs11Common pkcs11Common = new Pkcs11Common(true);
			try {
	    		long keyHandle = Pkcs11Tool.findObject( pkcs11Common.getCryptoki(), pkcs11Common.getSession(), getCkTemplate().toCkAttributeArray());
	    		boolean isToken = Pkcs11Tool.getAttributeValueBoolean(pkcs11Common.getCryptoki(), pkcs11Common.getSession(), keyHandle, CKA_TOKEN);
    			// Only session objects, whose token attribute is false, are destroyed. Objects
    			// stored on the token are left in place.
    			if (!isToken) {
    				// The long handle is narrowed to an int before it is passed to destroyObject.
    				Pkcs11Tool.destroyObject( pkcs11Common.getCryptoki(), pkcs11Common.getSession(), new Long(keyHandle).intValue());
    			}
			}
			finally {
				pkcs11Common.release();
			}
		}
		finally {
			// The outer finally runs super.finalize even when opening the session fails.
			super.finalize();
		}
	}
}
