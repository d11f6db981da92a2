/*
 * Provides a PKCS#11 cipher for BDH key wrapping on top of CipherWrap, and accepts only compound
 * Bds public and private keys. A BDHWrapParameterSpec given at initialisation is kept and copied
 * into a BDHWrapParameters object. DER data that comes back through updateOutputParameter is
 * written into that same spec, which engineGetParameters then returns as "BDHWrap"
 * AlgorithmParameters.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.ProviderDependent;
import by.peltelin.crypto.pkcs11.provider.PublicKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.provider.BDHWrapParameterSpec;

import iaik.pkcs.pkcs11.parameters.BDHWrapParameters;
import iaik.pkcs.pkcs11.wrapper.CK_BDH_KEY_WRAP_PARAMS;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public abstract class CipherAvBDHWrap extends CipherWrap implements BignExtensions, ProviderDependent {

	/**
	 * Stays null until initCipherParameterSpec accepts a spec; parameter building, output update
	 * and engineGetParameters all use this one object.
	 */
	private BDHWrapParameterSpec wrapParameterSpec;

	@Override
	protected int getMechanism() {
		// BDH key wrap mechanism
		return -1911554016;
	}
	
	@Override
	protected void initCipherParameterSpec(AlgorithmParameterSpec algorithmparameterspec) throws InvalidAlgorithmParameterException {
		// A null spec also fails this instanceof test, so initialising without parameters is
		// rejected here.
		if ( !(algorithmparameterspec instanceof BDHWrapParameterSpec) )
			throw new InvalidAlgorithmParameterException("Invalid algorithm parameter specification.");

		wrapParameterSpec = (BDHWrapParameterSpec) algorithmparameterspec;
		
		// Fills the inherited wrapParameter with the spec's DER parameters, and keeps a reference
		// to the spec so later output can be stored into it.
		wrapParameter = new BDHWrapParameters();
		((BDHWrapParameters) wrapParameter).setDerParam(wrapParameterSpec.getDerParam());
	}
	
	@Override
	protected boolean isPublicKeyAcceptable(PublicKeyAbstr publicKey) {
		return publicKey instanceof PublicKeyCompoundBdsAbstr;
	}
	
	@Override
	protected boolean isPrivateKeyAcceptable(PrivateKeyAbstr privateKey) {
		return privateKey instanceof PrivateKeyCompoundBdsAbstr;
	}
	
	@Override
	protected void updateOutputParameter(Object pParameter) {
		// Throws ClassCastException unless given CK_BDH_KEY_WRAP_PARAMS, and needs a prior
		// successful initCipherParameterSpec, because the field is null until then.
		wrapParameterSpec.setDerParam(((CK_BDH_KEY_WRAP_PARAMS) pParameter).derParam);
	}
	
	@Override
	protected AlgorithmParameters engineGetParameters() {
		if (Util.isDebug()) Util.log(getClass().getName() + ".engineGetParameters()");

		try {
			// Returns null rather than throwing when no spec has been accepted yet.
			if (wrapParameterSpec == null) return null; 

			AlgorithmParameters params = AlgorithmParameters.getInstance("BDHWrap");
			params.init(wrapParameterSpec);

			return params;
		} catch (Exception e) {
			throw new ProviderException(e.getMessage(), e);
		}
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters parameter, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (Util.isDebug()) Util.log(getClass().getName() + ".engineInit(" + opmode + ", " + Util.getClassName(key) + ", " + parameter + ", " + Util.getClassName(random) + ")");

		try {
			// Turns the AlgorithmParameters into a BDHWrapParameterSpec and passes it to the
			// spec-based engineInit overload; a null argument is passed on as a null spec.
			engineInit(opmode, key, parameter == null ? null : parameter.getParameterSpec(BDHWrapParameterSpec.class), random);
		} catch (InvalidParameterSpecException e) {
			throw new InvalidAlgorithmParameterException(e.getMessage(), e);
		}
	}
}
