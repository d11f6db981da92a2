/*
 * A BelT message digest that gives its algorithm name to MessageDigestAbstr, rejects every
 * parameter spec and reports a fixed PKCS#11 mechanism value.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.provider.MessageDigestParameterSpec;
import by.peltelin.crypto.provider.Pkcs11MessageDigestIntf;
import by.peltelin.crypto.provider.Pkcs11SlotIntf;

import java.security.InvalidAlgorithmParameterException;

/**
 * BelT.
 */
public class MessageDigestBelT extends MessageDigestAbstr implements Pkcs11MessageDigestIntf, Pkcs11SlotIntf {

	private static final String ALGORITHM_NAME = "BelT";

	/**
	 * Constructor.
	 */
	public MessageDigestBelT() {
		super(ALGORITHM_NAME);
	}

	/**
	 * @see Pkcs11MessageDigestIntf#setParameter(MessageDigestParameterSpec)
	 */
	@Override
	public synchronized void setParameter(MessageDigestParameterSpec param) throws InvalidAlgorithmParameterException {
		/* BelT нет параметров */
		if (param != null) {
			// Only null is accepted, since BelT takes no parameters.
			throw new InvalidAlgorithmParameterException("No algorithm parameters supported.");
		}
		// Null clears any inner parameter that was set earlier.
		this.setParameterInner(null);
	}

	/**
	 * @return the pkcs#11 mechanism, which implements the digest algorithm
	 */
	@Override
	public long getMechanism() {
		return -1912602590L;
	}
}
