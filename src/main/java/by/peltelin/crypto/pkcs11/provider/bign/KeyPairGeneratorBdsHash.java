/*
 * Key pair generator for the BdsHash algorithm on the shared Bign generator base. It fixes the key
 * type, the generation mechanism and the default parameter set OID, and builds the key objects.
 * Only the value-based key factories are overridden here.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.PublicKeyAbstr;
import by.peltelin.crypto.provider.KeyPairGenParameterImpl;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;

import sun.security.util.ObjectIdentifier;
import sun.security.x509.X500Name;

public class KeyPairGeneratorBdsHash extends AbstractBignKeyPairGenerator
{
    /**
     * Default parameter set, returned by getDefaultParamSetOid and used by the size-based
     * initialize.
     */
    private static final ObjectIdentifier PARAM_BDS_PRO_2_3_3_1 = AvPKIExtensions.BelOidParamsBds3; 
    
    /** Algorithm name. */
    private static final String ALGORITHM_NAME  = "BdsHash";           
    
    /** Key type. */
    private static final int KEY_TYPE           = -1911554043;
    
    /** Key pair generation mechanism. */
    private static final int MECHANISM          = -1911554023;
    
    /** Constructor. Initialize base class instance. */
    public KeyPairGeneratorBdsHash()
    {
        super( ALGORITHM_NAME );
    }
    
    /** {@inheritDoc} */
    @Override
    protected ObjectIdentifier getDefaultParamSetOid() throws InvalidAlgorithmParameterException
    {
        return PARAM_BDS_PRO_2_3_3_1;
    }
    
    /** {@inheritDoc} */
    @Override
    public void initialize(int keysize, SecureRandom random)
    {
        try
        {
            // Key size and random source are ignored, and the default parameter set and subject
            // CN=temp are always used. Any failure is rethrown as InvalidParameterException.
            this.initialize(new KeyPairGenParameterImpl(PARAM_BDS_PRO_2_3_3_1, new X500Name("CN=temp")));
        }
        catch(Exception e)
        {
            throw new InvalidParameterException(e.getMessage());
        } 
    }
        
    /** {@inheritDoc} */
    @Override
    public int getKeyType()
    {
        return KEY_TYPE;
    }

    /** {@inheritDoc} */
    @Override
    public int getMechanism()
    {
        return MECHANISM;
    }

    /** {@inheritDoc} */
    @Override
    protected PrivateKeyAbstr createPrivateKey( ObjectIdentifier paramSetOid, byte[] keyIdentifier )
    {
        // The parameter set OID is not stored in the private key, which keeps only the slot and
        // the key identifier.
        return new PrivateKeyBdsHash( getVirtualSlotId(), keyIdentifier );
    }

    /** {@inheritDoc} */
    @Override
    protected PublicKeyAbstr createPublicKey( byte[] keyValue, ObjectIdentifier paramSetOid, byte[] keyIdentifier )
    {
        // This constructor takes the parameter set OID before the key value and the key identifier
        // last, an order that differs from the compound variant's public key constructor.
        PublicKeyAbstr result = new PublicKeyBdsHash( getVirtualSlotId(), paramSetOid, keyValue, keyIdentifier );
        result.setRoundedBitsize(true);
        
        return result;
    }
    
}
