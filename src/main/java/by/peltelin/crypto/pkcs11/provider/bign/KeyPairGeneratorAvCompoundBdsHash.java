/*
 * Key pair generator for the AvCompoundBdsHash algorithm, built on the shared Bign generator base
 * by overriding its hooks. It fixes the key type, the generation mechanism and the default
 * parameter set OID, and turns generated token objects into key objects. The public key is built
 * from a value read from the token's public key object. The private key holds only the virtual
 * slot and the key identifier.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.pkcs11.provider.KeyPairHandle;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.PublicKeyAbstr;
import by.peltelin.crypto.provider.KeyPairGenParameterImpl;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;

import sun.security.util.ObjectIdentifier;
import sun.security.x509.X500Name;

public class KeyPairGeneratorAvCompoundBdsHash extends AbstractBignKeyPairGenerator
{
    /**
     * Default parameter set, returned by getDefaultParamSetOid and also used by the size-based
     * initialize.
     */
    private static final ObjectIdentifier    PARAM_BDS_PRO_BDH_7_2 = AvPKIExtensions.AvCAOidBaseParams;
    /** Algorithm name. */
    private static final String ALGORITHM_NAME  = "AvCompoundBdsHash";           
    /** Key type. */
    private static final int KEY_TYPE = -1911554040;
    /** Key pair generation mechanism. */
    private static final int MECHANISM = -1911554015;
    
    /** Constructor. Initialize base class instance. */
    public KeyPairGeneratorAvCompoundBdsHash()
    {
        super( ALGORITHM_NAME );
    }

    /** {@inheritDoc} */
    @Override
    protected ObjectIdentifier getDefaultParamSetOid() throws InvalidAlgorithmParameterException
    {
        return PARAM_BDS_PRO_BDH_7_2;
    }
    
    /** {@inheritDoc} */
    @Override
    public void initialize(int keysize, SecureRandom random)
    {
        try
        {
            // Key size and random source are ignored, and the generator is always set up with the
            // default parameter set and the fixed subject CN=temp. Any failure is rethrown as
            // InvalidParameterException because this overload cannot declare checked exceptions.
            this.initialize(new KeyPairGenParameterImpl(PARAM_BDS_PRO_BDH_7_2, new X500Name("CN=temp")));
        }
        catch(Exception e)
        {
            throw new InvalidParameterException(e.getMessage());
        } 
    }
    
    /** {@inheritDoc} */
    @Override
    protected PrivateKeyAbstr createPrivateKey(KeyPairHandle kpHandle, ObjectIdentifier paramSetOid, byte[] keyIdentifier)
    {
        // The key pair handle is not needed here, and the private key is created from the
        // identifier alone.
        return createPrivateKey( paramSetOid, keyIdentifier );
    }

    /** {@inheritDoc} */
    @Override
    public PublicKeyAbstr createPublicKey(KeyPairHandle kpHandle, ObjectIdentifier paramSetOid, byte[] keyIdentifier) throws PKCS11Exception
    {
        // read the public key value from the token object
        byte[] keyValue = Pkcs11Tool.getAttributeValueBLOB( getCryptoki(), getSession(), kpHandle.getPublicKey(), -1911554044L);
        
        // Passes the value read from the token to the value-based factory below, so both creation
        // paths yield the same public key class.
        return createPublicKey( keyValue, paramSetOid, keyIdentifier );
    }
    
    /** {@inheritDoc} */
    @Override
    protected PrivateKeyAbstr createPrivateKey( ObjectIdentifier paramSetOid, byte[] keyIdentifier )
    {
        // The parameter set OID is ignored, and the private key refers to the token object only
        // through the slot id and key identifier.
        return new PrivateKeyAvCompoundBdsHash( getVirtualSlotId(), keyIdentifier );
    }

    /** {@inheritDoc} */
    @Override
    protected PublicKeyAbstr createPublicKey( byte[] keyValue, ObjectIdentifier paramSetOid, byte[] keyIdentifier )
    {
        PublicKeyAvCompoundBdsHash result = new PublicKeyAvCompoundBdsHash(getVirtualSlotId(), keyIdentifier, paramSetOid, keyValue);
        result.setRoundedBitsize(true);
        
        return result;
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

}
