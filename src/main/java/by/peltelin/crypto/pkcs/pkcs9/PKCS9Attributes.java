package by.peltelin.crypto.pkcs.pkcs9;

import sun.security.util.ObjectIdentifier;

/** Набор атрибутов PKCS#9.
 */
public class PKCS9Attributes {

	private final sun.security.pkcs.PKCS9Attributes attributes;

	public PKCS9Attributes(sun.security.pkcs.PKCS9Attributes attributes) {
		this.attributes = attributes;
	}

	/** @return атрибут с указанным OID или null, если его нет. */
	public PKCS9Attribute getAttribute(ObjectIdentifier oid) {
		sun.security.pkcs.PKCS9Attribute attribute = attributes.getAttribute(oid);
		return attribute == null ? null : new PKCS9Attribute(attribute);
	}
}
