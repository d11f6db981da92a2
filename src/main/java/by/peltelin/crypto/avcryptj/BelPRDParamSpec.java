package by.peltelin.crypto.avcryptj;

import java.security.spec.AlgorithmParameterSpec;

public interface BelPRDParamSpec extends AlgorithmParameterSpec {

	/**
	 * Sets a new value for the paramK parameter
	 * 
	 * @param paramK
	 */
	void setParamK(byte[] paramK);

	/**
	 * Sets a new value for the paramC0 parameter
	 * 
	 * @param paramC0
	 */
	void setParamC0(byte[] paramC0);

	/**
	 * Get K parameter
	 * 
	 * @return K parameter value
	 */
	byte[] getParamK();

	/**
	 * Get C0 parameter
	 * 
	 * @return C0 parameter value
	 */
	byte[] getParamC0();
}
