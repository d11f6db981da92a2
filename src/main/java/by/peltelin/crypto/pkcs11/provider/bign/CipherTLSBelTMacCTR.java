/*
 * Sets up the TLS belt CTR-MAC mechanism. Initialisation accepts only a CipherParameterTLSMacSpec
 * whose MAC key is a SecretKeyBelT. It resolves that key to a token session handle and packs the
 * header, IV and handle into TLSBelTCtrMacParams, which become the cipher parameter.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.SecretKeyAbstr;
import by.peltelin.crypto.provider.CipherParameterTLSMacSpec;

import iaik.pkcs.pkcs11.parameters.TLSBelTCtrMacParams;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

public class CipherTLSBelTMacCTR extends CipherBelT {

    /** {@inheritDoc} */
    @Override
    protected int getMechanism() {
        // vendor-defined TLS belt CTR-MAC mechanism
        return -1911554005;
    }

    @Override
    protected void initCipherParameterSpec(AlgorithmParameterSpec spec)
            throws InvalidAlgorithmParameterException {
        
        // A null spec fails this check too.
        if (!(spec instanceof CipherParameterTLSMacSpec)) {
            throw new InvalidAlgorithmParameterException("Invalid algorithm parameter specification.");
        }

        CipherParameterTLSMacSpec params = (CipherParameterTLSMacSpec) spec;

        if(params.getMacKey() instanceof SecretKeyBelT) {
            TLSBelTCtrMacParams result;
            try {
                // If looking up the MAC key's session object fails, the error becomes
                // InvalidAlgorithmParameterException and keeps the cause.
                result = new TLSBelTCtrMacParams(params.getHeader(), params.getIv(), getSessionKey((SecretKeyAbstr) params.getMacKey()).getHandle());
            } catch (PKCS11Exception e) {
                throw new InvalidAlgorithmParameterException(e.getMessage(), e);
            }

            // The IV is checked only after the parameters are built, so the MAC key's session
            // handle has already been looked up when a missing IV is rejected.
            if (result.getIv() == null) {
                throw new InvalidAlgorithmParameterException("Initialization vector (IV) must be specified.");
            }

            setCipherParameter(result);
        } else {
            // Reached when the MAC key is null or is not a SecretKeyBelT.
            throw new InvalidAlgorithmParameterException("Invalid algorithm parameter specification."); 
        }
    }
}
