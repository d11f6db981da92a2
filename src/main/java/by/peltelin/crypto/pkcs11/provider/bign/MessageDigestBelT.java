package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.MessageDigestAbstr;
import by.peltelin.crypto.provider.MessageDigestParameterSpec;
import by.peltelin.crypto.provider.Pkcs11MessageDigestIntf;
import by.peltelin.crypto.provider.Pkcs11SlotIntf;

import java.security.InvalidAlgorithmParameterException;

/**
 * MessageDigest implementation class for BelT message digest algorithm
 */
public class MessageDigestBelT extends MessageDigestAbstr implements
		BignExtensions, Pkcs11MessageDigestIntf, Pkcs11SlotIntf {

	private static final String ALGORITHM_NAME = "BelT";

	/**
	 * Constructor of an BelT object.
	 * 
	 */
	public MessageDigestBelT() {
		super(ALGORITHM_NAME);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This implementation supports no parameter specification; a non-null
	 * parameter specification is rejected.
	 */
	public synchronized void setParameter(MessageDigestParameterSpec param)
			throws InvalidAlgorithmParameterException {
		if (param != null) {
			throw new InvalidAlgorithmParameterException(
					"No algorithm parameters supported.");
		}
		setParameterInner(null);
		// no algorithm parameter to set
	}

	@Override
	public long getMechanism() {
		return -1911554031L;
	}

}
