package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.TokenRuntimeException;
import iaik.pkcs.pkcs11.wrapper.CK_TLS_BELT_HMAC_PRF_PARAMS;
import iaik.pkcs.pkcs11.wrapper.Constants;
import iaik.pkcs.pkcs11.wrapper.Functions;

public class TLSBelTHMacPRFParams implements Parameters {

	/**
	 * Value used during the pseudo random function expansion
	 */
	protected byte seed[];

	/**
	 * Label used during the pseudo random function expansion
	 */
	protected byte label[];

	/**
	 * Output data
	 */
	protected byte output[];

	/**
	 * Constructor taking seed, label and output.
	 *
	 */
	public TLSBelTHMacPRFParams(byte[] seed, byte[] label, byte[] output) {
		this.seed = seed;
		this.label = label;
		this.output = output;
	}

	/**
	 * Get clone of this object.
	 *
	 * @return		Clone of this object.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException ex) {
			// This should not happen
			throw new TokenRuntimeException("An unexpected clone exception occurred.", ex);
		}
	}

	/**
	 * Get data structure required by low-level PKCS#11 wrapper.
	 *
	 * @return		Structure for low-level wrapper.
	 */
	public Object getPKCS11ParamsObject() {
		CK_TLS_BELT_HMAC_PRF_PARAMS params = new CK_TLS_BELT_HMAC_PRF_PARAMS();
		
		params.pSeed = this.seed;
		params.pLabel = this.label;
		params.pOutput = this.output;
		
		return params;
	}

	public byte[] getSeed() {
		return seed;
	}

	public void setSeed(byte[] seed) {
		this.seed = seed;
	}

	public byte[] getLabel() {
		return label;
	}

	public void setLabel(byte[] label) {
		this.label = label;
	}

	public byte[] getOutput() {
		return output;
	}

	public void setOutput(byte[] output) {
		this.output = output;
	}

	/**
	 * Get string representation of this object.
	 *
	 * @return		String representation of this object.
	 */
	public String toString() {
		StringBuffer buffer;

		buffer = new StringBuffer();

		buffer.append("  ");
		buffer.append("Seed: ");
		buffer.append(Constants.NEWLINE);
		buffer.append(Functions.toHexString(this.seed));
		buffer.append(Constants.NEWLINE);

		buffer.append("  ");
		buffer.append("Label: ");
		buffer.append(Constants.NEWLINE);
		buffer.append(Functions.toHexString(this.label));
		buffer.append(Constants.NEWLINE);

		buffer.append("  ");
		buffer.append("Output: ");
		buffer.append(Functions.toHexString(this.output));

		return buffer.toString();
	}

	/**
	 * Check whether this object is equal to another object.
	 *
	 * @param otherObject		Other object to check whether it is equal to this object.
	 *
	 * @return		True if the other object is equal to this object.
	 */
	public boolean equals(Object otherObject) {
		boolean equal;

		equal = false;

		if (otherObject instanceof TLSBelTHMacPRFParams) {
			TLSBelTHMacPRFParams other = (TLSBelTHMacPRFParams)otherObject;

			equal = this == other ||
							(Functions.equals(this.seed, other.seed) &&
							 Functions.equals(this.label, other.label) &&
							 Functions.equals(this.output, other.output));
		}

		return equal;
	}

	/**
	 * Get hash code of object.
	 *
	 * @return		Hash code of object.
	 */
	public int hashCode() {
    return Functions.hashCode(this.seed) ^ Functions.hashCode(this.label) ^ Functions.hashCode(this.output);
	}
}
