/*
 * Implicit Bign parameters, encoded as a DER NULL for CKA_EC_PARAMS.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import java.io.IOException;

import sun.security.util.DerOutputStream;

public class KeyParametersBignImplicit extends KeyParametersBign {
	@Override
	public void encode(DerOutputStream out) throws IOException {
		out.putNull();
	}
}
