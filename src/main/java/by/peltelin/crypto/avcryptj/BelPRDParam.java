package by.peltelin.crypto.avcryptj;

public class BelPRDParam implements BelPRDParamSpec {

	private byte[] paramK;
	private byte[] paramC0;

	/**
	 * Create new BelPRD parameters with given values
	 * 
	 * @param paramK
	 *            value of K parameter
	 * @param paramC0
	 *            value of C0 parameter
	 */
	public BelPRDParam(byte[] paramK, byte[] paramC0) {
		setParamK(paramK);
		setParamC0(paramC0);
	}

	/**
	 * Sets a new value for the paramK parameter
	 * 
	 * @param paramK
	 */
	public void setParamK(byte[] paramK) {

		if (paramK != null) {
			this.paramK = paramK.clone();
		} else
			this.paramK = null;
	}

	/**
	 * Sets a new value for the paramC0 parameter
	 * 
	 * @param paramC0
	 */
	public void setParamC0(byte[] paramC0) {

		if (paramC0 != null) {
			this.paramC0 = paramC0.clone();
		} else
			this.paramC0 = null;
	}

	/**
	 * Get K parameter
	 * 
	 * @return K parameter value
	 */
	public byte[] getParamK() {
		if (paramK != null) {
			return paramK.clone();
		} else
			return null;
	}

	/**
	 * Get C0 parameter
	 * 
	 * @return C0 parameter value
	 */
	public byte[] getParamC0() {
		if (paramC0 != null) {
			return paramC0.clone();
		} else
			return null;
	}
}
