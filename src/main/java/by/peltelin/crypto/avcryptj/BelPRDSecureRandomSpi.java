package by.peltelin.crypto.avcryptj;

public interface BelPRDSecureRandomSpi {

	/**
	 * Sets a new value for the parameters
	 * 
	 * @param param
	 */
	void setParam(BelPRDParamSpec param);
}
