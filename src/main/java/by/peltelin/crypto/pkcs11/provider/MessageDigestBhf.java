/*
 * A Bhf message digest that turns a MessageDigestParameterBhf into an AvBhfParameter for
 * MessageDigestAbstr and reports a fixed PKCS#11 mechanism value. setParameter is synchronized, so
 * a parameter change cannot interleave with other synchronized calls on the same instance.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.provider.MessageDigestParameterBhf;
import by.peltelin.crypto.provider.MessageDigestParameterSpec;
import by.peltelin.crypto.provider.Pkcs11MessageDigestIntf;
import by.peltelin.crypto.provider.Pkcs11SlotIntf;

import iaik.pkcs.pkcs11.parameters.AvBhfParameter;

import java.security.InvalidAlgorithmParameterException;

/**
 * БХФ.
 */
public class MessageDigestBhf extends MessageDigestAbstr implements Pkcs11MessageDigestIntf, Pkcs11SlotIntf {

	private static final String ALGORITHM_NAME = "Bhf";

	/**
	 * Constructor.
	 */
    public MessageDigestBhf() {
		super(ALGORITHM_NAME);
    }

	/**
	 * @see Pkcs11MessageDigestIntf#setParameter(MessageDigestParameterSpec)
	 */
    @Override
	public synchronized void setParameter(MessageDigestParameterSpec param) throws InvalidAlgorithmParameterException {
		// Null clears the inner parameter, so the digest runs without an explicit Bhf parameter.
		if (param == null) {
			this.setParameterInner(null);
		} else if (param instanceof MessageDigestParameterBhf) {
			MessageDigestParameterBhf bhfParam = (MessageDigestParameterBhf) param;
			// The L and H values are passed to the PKCS#11 parameter object in that order.
			this.setParameterInner(new AvBhfParameter(bhfParam.getParameterL(), bhfParam.getParameterH()));
		} else {
			// Any other spec type is rejected rather than ignored.
			throw new InvalidAlgorithmParameterException("Invalid message digest parameter.");
		}
    }

	/**
	 * @return the pkcs#11 mechanism, which implements the digest algorithm
	 */
	@Override
	public long getMechanism() {
		return -1912602619L;
	}
}
