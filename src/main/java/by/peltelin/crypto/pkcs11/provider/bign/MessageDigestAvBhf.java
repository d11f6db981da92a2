/*
 * Provides a message digest whose algorithm name goes to the base class at construction and whose
 * mechanism code is fixed. Callers may set or clear a parameter spec before hashing; it is
 * converted into a PKCS#11 parameter object and passed to setParameterInner.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.MessageDigestAbstr;
import by.peltelin.crypto.provider.MessageDigestParameterBhf;
import by.peltelin.crypto.provider.MessageDigestParameterSpec;
import by.peltelin.crypto.provider.Pkcs11MessageDigestIntf;
import by.peltelin.crypto.provider.Pkcs11SlotIntf;

import iaik.pkcs.pkcs11.parameters.AvBhfParameter;

import java.security.InvalidAlgorithmParameterException;

/**
 * MessageDigest implementation class for AvBhf message digest algorithm
 */
public class MessageDigestAvBhf extends MessageDigestAbstr implements
		BignExtensions, Pkcs11MessageDigestIntf, Pkcs11SlotIntf {

	private static final String ALGORITHM_NAME = "AvBhf";

	/**
	 * Constructor of an AvBhf object.
	 * 
	 */
	public MessageDigestAvBhf() {
		super(ALGORITHM_NAME);
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized void setParameter(MessageDigestParameterSpec param)
	throws InvalidAlgorithmParameterException {
		// A null spec is passed on as null, which clears any earlier parameter.
		if (param == null) {
			setParameterInner(null);
		} else if (param instanceof MessageDigestParameterBhf) {
			MessageDigestParameterBhf bhfParam = (MessageDigestParameterBhf) param;
			// Only the H value of the spec is carried into the PKCS#11 parameter.
			setParameterInner(new AvBhfParameter(bhfParam.getParameterH()));
		} else {
			// Any other spec type is rejected, leaving the current parameter as it was.
			throw new InvalidAlgorithmParameterException(
			"Invalid message digest parameter.");
		}
	}


	@Override
	public long getMechanism() {
		// Returns the same constant whatever parameter has been set.
		return -1911554032L;
	}

}
