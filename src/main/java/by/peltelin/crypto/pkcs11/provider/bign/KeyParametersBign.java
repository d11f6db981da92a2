/*
 * Base for Bign key parameter forms. Subclasses supply encode, and getCkTemplate DER-encodes that
 * output into a one-attribute template under CKA_EC_PARAMS. An encoding IOException is rethrown as
 * ProviderException with its cause attached.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.Pkcs11KeyParamsList;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.IOException;
import java.security.ProviderException;
import java.util.Map;

import sun.security.util.DerOutputStream;

public abstract class KeyParametersBign implements Pkcs11KeyParamsList, PKCS11Constants {
	public TemplateBuilder getCkTemplate() {
		DerOutputStream dos = new DerOutputStream();
		try {
			encode(dos);
		} catch (IOException e) {
			ProviderException pe = new ProviderException("unable to encode parameters");
			pe.initCause(e);
			throw pe;
		}

		TemplateBuilder tb = new TemplateBuilder();
		tb.append(CKA_EC_PARAMS, dos.toByteArray());

		return tb;
	}

	/**
	 * Does nothing here, so the parameters keep what the constructor set.
	 */
	public void set(Map<Integer, Object> params) throws IOException {
	}
}
