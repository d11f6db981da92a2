/*
 * Generates ephemeral BDH key pairs on a PKCS#11 token through a vendor mechanism and returns key
 * objects that refer to the token objects by handle. initialize must run first: it picks the
 * virtual slot from the provider's soft or hardware virtual token and stores the parameter spec,
 * which holds either a parameter set OID or explicit P and G values. generateKeyPair then runs
 * under the login controller, builds public and private templates from the provider's template
 * factory plus the parameters, calls C_GenerateKeyPair and wraps the two handles. Calling
 * generateKeyPair before initialize reaches the parameter check with a null spec and fails with
 * ProviderException.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.pkcs11.provider.KeyPairHandle;
import by.peltelin.crypto.pkcs11.provider.LoginController;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Common;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.TemplateFactory;
import by.peltelin.crypto.provider.KeyPairGenParameterBdhImpl;
import by.peltelin.crypto.provider.KeyPairGenParameterImpl;
import by.peltelin.crypto.provider.KeyPairGenParameterSpec;
import by.peltelin.crypto.provider.Pkcs11SlotIntf;

import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import sun.security.util.ObjectIdentifier;
import sun.security.x509.X500Name;

public class KeyPairGeneratorBdhEphemer extends KeyPairGenerator implements Pkcs11SlotIntf, BignExtensions, PKCS11Constants
{
    /**
     * Parameter set used when the generator is initialised by key size.
     */
    private static final ObjectIdentifier    PARAM_BDH_7_2_2 = AvPKIExtensions.AvCAOidBaseParamsCsk; 
    
    /**
     * Holds the virtual slot id and supplies the Cryptoki instance and session used for
     * generation.
     */
    private Pkcs11Common pkcs11Common = new Pkcs11Common();
    
    /**
     * Null until initialize accepts a spec, and read when the public key template is built.
     */
    private KeyPairGenParameterSpec paramSpec;
    
    
    public KeyPairGeneratorBdhEphemer()
    {
        super( "BDHEphemer" );
    }

    @Override
    public KeyPair generateKeyPair()
    {
        // Generation runs as a releasable action of the login controller on this generator's
        // PKCS#11 state, and the untyped result is cast back to KeyPair.
        return (KeyPair)LoginController.doReleasableAction(pkcs11Common, new LoginController.Action(){
            @Override
            public Object doAction() throws PKCS11Exception {
                return generateKeyPairInner();
            }});
    }
        
    private KeyPair generateKeyPairInner() throws PKCS11Exception 
    {
        TemplateBuilder pubKeyAttr = createPublicKeyTpl();
        TemplateBuilder privKeyAttr = createPrivateKeyTpl();
        
        CK_MECHANISM mechanism = new CK_MECHANISM();            
        // vendor-specific ephemeral BDH key pair generation mechanism
        mechanism.mechanism = -1911554020L;

        // The public and private templates are passed in that order, and KeyPairHandle wraps the
        // returned handle array so each key's handle can be taken from it.
        long[] keyPairHandleArray =  pkcs11Common.getCryptoki().C_GenerateKeyPair( pkcs11Common.getSession().getSessionId(), mechanism, pubKeyAttr.toCkAttributeArray(),
                                            privKeyAttr.toCkAttributeArray() );
        
        KeyPairHandle keyPairHandle = new KeyPairHandle( keyPairHandleArray );

        // No key value is read from the token, so both keys carry only their object handle and the
        // virtual slot id.
        PrivateKeyBdhEphemer privateKey = new PrivateKeyBdhEphemer();
        privateKey.setHandle( keyPairHandle.getPrivateKey() );
        privateKey.setVirtualSlotId( pkcs11Common.getVirtualSlotId() );
        
        PublicKeyBdhEphemer publicKey = new PublicKeyBdhEphemer();        
        publicKey.setHandle( keyPairHandle.getPublicKey() );
        publicKey.setVirtualSlotId( pkcs11Common.getVirtualSlotId() );           

        KeyPair keyPair = new KeyPair( publicKey, privateKey );

        return keyPair;
    }
    
    private TemplateBuilder createPublicKeyTpl() 
    {
        // The private key template uses this same key type.
        TemplateBuilder tb = buildPublicKeyTemplate( -1911554042 );
        
        return tb.append( getPublicParamsTpl() );
    }
    
    private TemplateBuilder buildPublicKeyTemplate( int keyType )
    {
        TemplateBuilder tb = new TemplateBuilder();
        
        ((PeltelinProvider)getProvider()).getTemplateFactory().getAttributes( TemplateFactory.Operation.GENERATE, CKO_PUBLIC_KEY, keyType, tb );
        
        return tb;
    }
    
    private TemplateBuilder getPublicParamsTpl() 
    {
        // An OID-based spec yields a single attribute holding the wrapped parameter set OID, while
        // an explicit BDH spec yields P and G instead.
        if ( paramSpec instanceof KeyPairGenParameterImpl ) {
            KeyPairGenParameterImpl param = (KeyPairGenParameterImpl)paramSpec;
            if ( param.getParamSetOid() == null ) {
                // A spec without an OID cannot produce a template, so generation stops here before
                // any token call.
                throw new ProviderException("Parameter set OID is null.");
            }            
            return TemplateBuilder.build( -1911554046L, BignUtils.wrapParametersOid( param.getParamSetOid() ) );            
        } 
        else 
            if ( paramSpec instanceof KeyPairGenParameterBdhImpl ) {
                KeyPairGenParameterBdhImpl param = (KeyPairGenParameterBdhImpl)paramSpec;
                
                TemplateBuilder tb = new TemplateBuilder();
                 
                // explicit P and G domain parameters, byte order reversed for the token
                tb.append( 304L, ByteArrayUtil.reverseRet(param.getParamP()) );
                tb.append( 306L, ByteArrayUtil.reverseRet(param.getParamG()) );
                
                return tb;
            } else {
                // Reached with a null spec, as when generateKeyPair runs before initialize, or
                // with any other spec type.
                throw new ProviderException();
            }
    }
    
    private TemplateBuilder createPrivateKeyTpl() 
    {
        TemplateBuilder tb = buildPrivateKeyTemplate( -1911554042 );
        
        return tb;
    }
    
    private TemplateBuilder buildPrivateKeyTemplate( int keyType )
    {
        TemplateBuilder tb = new TemplateBuilder();

        ((PeltelinProvider)getProvider()).getTemplateFactory().getAttributes( TemplateFactory.Operation.GENERATE, CKO_PRIVATE_KEY, keyType, tb );
        // The generated private key is marked extractable and not sensitive, on top of the
        // attributes from the template factory.
        tb.append( CKA_EXTRACTABLE, true );
        tb.append( CKA_SENSITIVE, false );
        
        return tb;
    }

    @Override
    public void initialize(AlgorithmParameterSpec algorithmparameterspec) throws InvalidAlgorithmParameterException
    {
        // The cast fails with ClassCastException unless this generator's provider is a
        // PeltelinProvider.
        PeltelinProvider provider = (PeltelinProvider)getProvider();
        
        // The slot is set before the spec is checked, so a rejected spec still leaves the slot id
        // changed.
        if( provider.isUsingSoftToken() ) {
            pkcs11Common.setVirtualSlotId( provider.getSoftVirtualToken().getVirtualSlotId() );
        } else {
            pkcs11Common.setVirtualSlotId( provider.getVirtualToken().getVirtualSlotId() );
        }

        // Only the two known spec types are kept, and the spec's contents are not checked until a
        // key pair is generated.
        if ( algorithmparameterspec instanceof KeyPairGenParameterBdhImpl ) {
            paramSpec = (KeyPairGenParameterBdhImpl)algorithmparameterspec;
        } else 
        if ( algorithmparameterspec instanceof KeyPairGenParameterImpl ) {
            paramSpec = (KeyPairGenParameterImpl)algorithmparameterspec;
        } else {
            throw new InvalidAlgorithmParameterException("Invalid algorithm parameter specification.");
        }
    }

    @Override
    public void initialize(int keysize, SecureRandom rand)
    {
        try
        {
            // Key size and random source are ignored, and the default parameter set with subject
            // CN=temp is used. Failures are rethrown as unchecked InvalidParameterException.
            this.initialize(new KeyPairGenParameterImpl(PARAM_BDH_7_2_2, new X500Name("CN=temp")));
        }
        catch(Exception e)
        {
            throw new InvalidParameterException(e.getMessage());
        }        
    }

    @Override
    public long getVirtualSlotCount()
    {
        return pkcs11Common.getVirtualSlotCount();
    }
    
    @Override
    public long getVirtualSlotId() 
    {
        return pkcs11Common.getVirtualSlotId();
    }

    @Override
    public void setVirtualSlotId(long virtualSlotId) 
    {
        // A slot set here is replaced by the next call to initialize.
        pkcs11Common.setVirtualSlotId( virtualSlotId );
    }

}
