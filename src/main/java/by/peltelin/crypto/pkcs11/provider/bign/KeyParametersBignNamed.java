/*
 * Named Bign parameters: getCkTemplate DER-encodes only the stored parameter set OID into
 * CKA_EC_PARAMS.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import java.io.IOException;

import sun.security.util.DerOutputStream;
import sun.security.util.ObjectIdentifier;

public class KeyParametersBignNamed extends KeyParametersBign {
	private ObjectIdentifier paramSetOid;

	public KeyParametersBignNamed(ObjectIdentifier paramSetOid) {
		this.paramSetOid = paramSetOid;
	}

	@Override
	public void encode(DerOutputStream out) throws IOException {
		// Writes the OID alone, so the attribute holds just the encoded identifier.
		out.putOID(paramSetOid);
	}

	public ObjectIdentifier getParamSetOid() {
		return paramSetOid;
	}
}
