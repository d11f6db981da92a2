package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.PeltelinExtensions;
import by.peltelin.crypto.provider.PrivateKey;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import sun.security.x509.X500Name;

/**
 * Private key that stays on the token; the object holds only its identity, subject and label.
 */
public abstract class PrivateKeyAbstr extends Pkcs11ObjectImpl implements Pkcs11Key, PrivateKey, PKCS11Constants, PeltelinExtensions {

	private static final long serialVersionUID = 4205532478617418101L;

	private X500Name subject;

	private char[] label;

	protected PrivateKeyAbstr(long virtualSlotId, byte[] id) {
		setVirtualSlotId(virtualSlotId);
		setId(id);
	}

	public X500Name getSubject() {
		return subject;
	}

	public void setSubject(X500Name subject) {
		this.subject = subject;
	}

	public char[] getLabel() {
		return label;
	}

	public void setLabel(char[] label) {
		this.label = label;
	}

	public long getCkClass() {
		return CKO_PRIVATE_KEY;
	}

	/**
	 * Template to find the key on the token: class, key type and id.
	 */
	public TemplateBuilder getCkTemplate() {
		TemplateBuilder tb = new TemplateBuilder();
		tb.append(CKA_CLASS, getCkClass());
		tb.append(CKA_KEY_TYPE, getCkKeyType());
		tb.append(CKA_ID, getId());
		return tb;
	}

	/**
	 * The key value does not leave the token.
	 */
	public String getFormat() {
		return null;
	}

	/**
	 * The key value does not leave the token.
	 */
	public byte[] getEncoded() {
		return null;
	}
}
