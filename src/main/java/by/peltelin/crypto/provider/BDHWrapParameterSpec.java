/*
 * Carries one byte array of encoded parameters for a wrap algorithm. The no-argument constructor
 * leaves it null until setDerParam is called. The array is stored and returned by reference.
 */
package by.peltelin.crypto.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameter for BDHWrap algorithm.
 */
public class BDHWrapParameterSpec implements AlgorithmParameterSpec{
	private byte[] derParam;

    public BDHWrapParameterSpec() {
    	
    }
    
	public BDHWrapParameterSpec(byte[] derParam) {
		this.derParam = derParam;
	}

	public final byte[] getDerParam() {
		return derParam;
	}

	public final void setDerParam(byte[] derParam) {
		this.derParam = derParam;
	}

	
}
