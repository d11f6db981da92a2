/*
 * Holds a long L and a byte array H as a digest parameter. H is copied whenever it enters or
 * leaves, so callers never share its storage, and equality compares L and the contents of H.
 */
package by.peltelin.crypto.provider;

import java.util.Arrays;

public class MessageDigestParameterBhf implements MessageDigestParameterSpec {

	protected long ulParameterL;
	protected byte[] parameterH;

	public MessageDigestParameterBhf(long ulParameterL, byte[] parameterH) {
		this.ulParameterL = ulParameterL;
		// parameterH must not be null here, because it is cloned without a null check.
		this.parameterH = parameterH.clone();
	}

	public Object clone() {

		// The getter and the constructor each copy H, so the clone shares no array with this
		// instance.
		MessageDigestParameterBhf clone = new MessageDigestParameterBhf(getParameterL(), getParameterH());

		return clone;
	}

	public final long getParameterL() {
		return ulParameterL;
	}

	public final byte[] getParameterH() {

		byte[] result = null;

		if (parameterH != null) {
			result = parameterH.clone();
		}

		return result;
	}

	public final void setParameterL(long ulParameterL) {
		this.ulParameterL = ulParameterL;
	}

	public final void setParameterH(byte[] parameterH) {
		this.parameterH = parameterH.clone();
	}

	public boolean equals(Object otherObject) {

		boolean equal = false;

		if (otherObject instanceof MessageDigestParameterBhf) {

			MessageDigestParameterBhf other = (MessageDigestParameterBhf) otherObject;

			// Arrays.equals compares contents, so two instances with L 5 and H {1,2} are equal
			// even when the arrays are different objects.
			equal = (this == other) || ((this.ulParameterL == other.ulParameterL) && (Arrays.equals(this.parameterH, other.parameterH)));
		}

		return equal;
	}

}
