package by.peltelin.crypto.pkcs.pkcs9;

import java.io.IOException;

import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;

/** Атрибут PKCS#9.
 */
public class PKCS9Attribute {

	private final sun.security.pkcs.PKCS9Attribute attribute;

	PKCS9Attribute(sun.security.pkcs.PKCS9Attribute attribute) {
		this.attribute = attribute;
	}

	/** @return первое значение атрибута в DER кодировке (Attribute ::= SEQUENCE { type, SET OF values }). */
	public DerValue getValue() throws IOException {
		DerOutputStream out = new DerOutputStream();
		attribute.derEncode(out);
		DerInputStream in = new DerValue(out.toByteArray()).getData();
		in.getOID();
		return in.getSet(1)[0];
	}
}
