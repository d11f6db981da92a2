/*
 * Exports a token-resident private key as a password-protected PKCS#8 blob through C_WrapKey, and
 * imports such a blob through C_UnwrapKey as a new persistent token private key. The constructor
 * chosen fixes the direction: a key or a handle wrapper is needed for encrypt, and a byte array is
 * needed for decrypt. Token work runs as a LoginController action on the single Pkcs11Common,
 * which supplies the cryptoki and the session for the current virtual slot. After unwrapping, the
 * key class is checked, a key id is built from a temporarily derived public key and written as
 * CKA_ID, and a provider PrivateKey object of the matching type is returned.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.PeltelinExtensions;
import by.peltelin.crypto.provider.Pkcs11SlotIntf;
import by.peltelin.crypto.provider.PrivateKey;

import iaik.pkcs.pkcs11.parameters.AvPKCS8Parameter;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.ProviderException;

import sun.security.util.DerInputStream;
import sun.security.util.ObjectIdentifier;

public class EncryptedPrivateKeyInfo
		implements Pkcs11SlotIntf, PeltelinExtensions, PKCS11Constants
{
	/**
	 * Shared by every token call of this instance; it holds the virtual slot and supplies the
	 * cryptoki and session used inside the login actions.
	 */
	private final Pkcs11Common pkcs11Common = new Pkcs11Common( true );
	
	/**
	 * Set by the first two constructors; encrypt throws without it.
	 */
	private PrivateKey privKey;
	/**
	 * Token handle of privKey; if the key-only constructor was used, wrapPkcs8Inner looks it up on
	 * first encrypt and keeps it for later calls.
	 */
	private PrivateKeyHandleWrapper pkhw;
	
	/**
	 * Blob from the byte-array constructor; only decrypt and decryptWrapped read it.
	 */
	private byte[] privKeyEnc;
	
	public EncryptedPrivateKeyInfo( java.security.PrivateKey privKey ) throws InvalidKeyException
	{
		if( privKey == null )
			throw new InvalidKeyException( "Private key is null." );
		
		// Only this provider's PrivateKey type carries the id, label and virtual slot needed to
		// find the key on the token.
		if( !( privKey instanceof PrivateKey ) )
			throw new InvalidKeyException( "Invalid private key instance." );
		
		this.privKey = (PrivateKey)privKey;
		
		// Binds this instance to the key's slot so later token calls go to the token that holds
		// the key.
		setVirtualSlotId( this.privKey.getVirtualSlotId() );
	}
	
	public EncryptedPrivateKeyInfo( PrivateKeyHandleWrapper pkhw ) throws InvalidKeyException
	{
		if( pkhw == null || pkhw.getPrivateKey() == null )
			throw new InvalidKeyException( "Private key is null." );
		
		this.pkhw = pkhw;
		
		privKey = pkhw.getPrivateKey();
		
		setVirtualSlotId( privKey.getVirtualSlotId() );
	}
	
	/**
	 * No key and no slot are set here, so encrypt throws and unwrapping uses whatever slot
	 * Pkcs11Common already holds.
	 */
	public EncryptedPrivateKeyInfo( byte[] privKeyEnc ) throws InvalidKeyException
	{
		if( privKeyEnc == null )
			throw new InvalidKeyException( "Encrypted private key data is null." );
		this.privKeyEnc = privKeyEnc;
	}

	/**
	 * A null password stays null through getPasswordBytes and reaches the token parameter as a
	 * null array.
	 */
	public byte[] encrypt( String password )
	{
		byte[] result = null;
		
		byte[] passwordBytes = getPasswordBytes( password );
		
		result = encrypt( passwordBytes );
		
		return result;
	}
	
	/**
	 * UTF-8 must be supported by every Java platform, so the catch only converts the checked
	 * exception into an unchecked ProviderException.
	 */
	private final static byte[] getPasswordBytes( String password )
	{
		byte[] result = null;
		
		try
		{
			if( password != null )
				result = password.getBytes( "UTF-8" );
		}
		catch( UnsupportedEncodingException e )
		{
			ProviderException e1 = new ProviderException( e.getMessage() );
			e1.initCause( e );
			throw e1;
		}
		
		return result;
	}
	
	/**
	 * Throws for instances built from encrypted bytes, since they have no key to wrap.
	 */
	public byte[] encrypt( byte[] password )
	{
		byte[] result = null;
		
		if( privKey == null )
		{
			throw new ProviderException( "Private key is null." );
		}
		
		result = wrapPkcs8( password );
		
		return result;
	}
	
	private byte[] wrapPkcs8( final byte[] password )
	{
		// The cast restores the byte array that wrapPkcs8Inner returns through the generic Action
		// interface.
		return (byte[])LoginController.doReleasableAction( pkcs11Common, new LoginController.Action()
		{
			@Override
			public Object doAction() throws PKCS11Exception
			{
				return wrapPkcs8Inner( password );
			}
		} );
	}
	
	private byte[] wrapPkcs8Inner( byte[] password ) throws PKCS11Exception
	{
		byte[] result = null;
		
	    // Re-applies the key's slot in case setVirtualSlotId pointed this instance elsewhere after
	    // construction.
	    setVirtualSlotId( privKey.getVirtualSlotId() );
		
		// The lookup by id and label runs only once; a supplied handle wrapper skips it.
		if( pkhw == null )
		{
			long privKeyHandle = getPrivateKeyHandle( getCryptoki(), getSession(), privKey );
			pkhw = new PrivateKeyHandleWrapper( privKeyHandle, privKey );
		}
		
		AvPKCS8Parameter param = new AvPKCS8Parameter( password );
	    
		CK_MECHANISM mech = new CK_MECHANISM();
		//vendor PKCS#8 key wrapping mechanism
		mech.mechanism = -1912602581L;
		// The password reaches the token only inside this mechanism parameter.
		mech.pParameter = param.getPKCS11ParamsObject();
		
	    // Wrapping-key handle 0 means no key object is given; the password parameter is the only
	    // secret passed.
	    result = getCryptoki().C_WrapKey( getSession().getSessionId(), mech, 0L, pkhw.getHandle() );
	    
	    return result;
	}
	
	/**
	 * Finds the token object whose class is private key and whose CKA_ID and CKA_LABEL equal the
	 * key's id and label; what happens when none matches is left to Pkcs11Tool.findObject.
	 */
	public static long getPrivateKeyHandle( PKCS11 cryptoki, Pkcs11Session session, PrivateKey privKey ) throws PKCS11Exception
	{
		long result = 0L;
		
		TemplateBuilder tpl = buildPrivateKeyTemplate( privKey.getId(), privKey.getLabel() );
		
		result = Pkcs11Tool.findObject( cryptoki, session, tpl.toCkAttributeArray() );
		
		return result;
	}
	
	private static TemplateBuilder buildPrivateKeyTemplate( byte[] id, char[] label )
	{
		TemplateBuilder tb = new TemplateBuilder();
		
		tb.append( CKA_CLASS, CKO_PRIVATE_KEY );
		tb.append( CKA_ID, id );
		tb.append( CKA_LABEL, label );
		
		return tb;
	}
	
	public java.security.PrivateKey decrypt( String password, String label )
	{
		java.security.PrivateKey result = null;
		
		byte[] passwordBytes = getPasswordBytes( password );
		
		result = decrypt( passwordBytes, label );
		
		return result;
	}
	
	/**
	 * Needs both the blob and a label, since the label is written into the new token object;
	 * returns only the key object and drops its handle.
	 */
	public java.security.PrivateKey decrypt( byte[] password, String label )
	{
		PrivateKeyHandleWrapper result = null;
		
		if( privKeyEnc == null )
		{
			throw new ProviderException( "Encrypted private key data is null." );
		}
		
		if( label == null )
		{
			throw new ProviderException( "label required" );
		}
		
		result = unwrapPkcs8( privKeyEnc, password, label );
		
		return result.getPrivateKey();
	}
	
	/**
	 * Same checks and unwrapping as decrypt, but keeps the token handle for callers that act on
	 * the new object.
	 */
	public PrivateKeyHandleWrapper decryptWrapped( byte[] password, String label )
	{
		PrivateKeyHandleWrapper result = null;
		
		if( privKeyEnc == null )
		{
			throw new ProviderException( "Encrypted private key data is null." );
		}
		
		if( label == null )
		{
			throw new ProviderException( "label required" );
		}
		
		result = unwrapPkcs8( privKeyEnc, password, label );
		
		return result;
	}
	
	private PKCS11 getCryptoki()
	{
		return pkcs11Common.getCryptoki();
	}
	
	private Pkcs11Session getSession()
	{
		return pkcs11Common.getSession();
	}
	
	public long getVirtualSlotCount()
    {
		return pkcs11Common.getVirtualSlotCount();
    }
    
    public long getVirtualSlotId()
    {
    	return pkcs11Common.getVirtualSlotId();
    }
    
    /**
     * Also called by the constructors and by wrapPkcs8Inner; it changes the slot for every later
     * token call of this instance.
     */
    @Override
    public void setVirtualSlotId( long virtualSlotId )
    {
    	pkcs11Common.setVirtualSlotId( virtualSlotId );
    }
	
	private PrivateKeyHandleWrapper unwrapPkcs8( final byte[] keyPkcs8Enc, final byte[] password, final String label )
    {
    	return (PrivateKeyHandleWrapper)LoginController.doReleasableAction( pkcs11Common, new LoginController.Action()
		{
			@Override
			public Object doAction() throws PKCS11Exception
			{
				return unwrapPkcs8Inner( keyPkcs8Enc, password, label );
			}
		} );
    }
    
	/**
	 * Unwraps first, then reads CKA_CLASS so only a private key is accepted; public and secret key
	 * classes get their own messages.
	 */
	private PrivateKeyHandleWrapper unwrapPkcs8Inner( byte[] keyPkcs8Enc, byte[] password, String label ) throws PKCS11Exception
    {
		java.security.PrivateKey result = null;
		
		long unwrappedKeyHandle = doUnwrapKey( keyPkcs8Enc, password, label );
		
		long unwrappedKeyClass = Pkcs11Tool.getAttributeValueLong( getCryptoki(), getSession(), unwrappedKeyHandle, CKA_CLASS );
		
		if( unwrappedKeyClass == CKO_PRIVATE_KEY )
		{
			// deleteOld is false here, so earlier keys with the same id stay on the token.
			result = getUnwrapperPrivateKey( getCryptoki(), getSession(), getVirtualSlotId(), unwrappedKeyHandle, false );
			return new PrivateKeyHandleWrapper( unwrappedKeyHandle, (PrivateKey)result );
		}
		else if( unwrappedKeyClass == CKO_PUBLIC_KEY )
		{
			throw new ProviderException( "Invalid unwrapped key class PUBLIC_KEY." );
		}
		else if( unwrappedKeyClass == CKO_SECRET_KEY )
		{
			throw new ProviderException( "Invalid unwrapped key class SECRET_KEY." );
		}
		else
		{
			throw new ProviderException( "Invalid unwrapped key class." );
		}
    }
    
    /**
     * Builds a provider key object from the attributes of an existing handle without writing
     * anything to the token.
     */
    public static java.security.PrivateKey getPrivateKey( PKCS11 cryptoki, Pkcs11Session session, long virtualSlotId, long privateKeyHandle ) throws PKCS11Exception
    {
    	byte[] keyId = Pkcs11Tool.getAttributeValueBLOB( cryptoki, session, privateKeyHandle, CKA_ID );
    	long keyType = Pkcs11Tool.getAttributeValueLong( cryptoki, session, privateKeyHandle, CKA_KEY_TYPE );
    	
    	// The key type picks the concrete class; an unknown type throws ProviderException.
    	PrivateKeyAbstr result = getPrivateKeyObject( keyType );
    	
    	result.setId( keyId );
    	result.setVirtualSlotId( virtualSlotId );
    	
    	String label = Pkcs11Tool.getAttributeValueString( cryptoki, session, privateKeyHandle, CKA_LABEL );
    	// The label is optional; without it the object keeps the label it was created with.
    	if( label != null )
    		result.setLabel( label.toCharArray() );
    	
    	return result;
    }
    
    /**
     * Unlike getPrivateKey, this computes a fresh id from the key material and writes it as CKA_ID
     * before building the key object.
     */
    public static java.security.PrivateKey getUnwrapperPrivateKey( PKCS11 cryptoki, Pkcs11Session session, long virtualSlotId, long privateKeyHandle, boolean deleteOld ) throws PKCS11Exception
    {
		long keyType = Pkcs11Tool.getAttributeValueLong( cryptoki, session, privateKeyHandle, CKA_KEY_TYPE );
		
		byte[] keyId = generateKeyId( cryptoki, session, privateKeyHandle, keyType, virtualSlotId );
		
		//existing private keys with the same id
		long[] oldKeyHandles = Pkcs11Tool.findObjects( cryptoki, session, CKO_PRIVATE_KEY, keyId );
		
		Pkcs11Tool.setAttributeValue( cryptoki, session, privateKeyHandle, CKA_ID, keyId );
		
		PrivateKeyAbstr result = getPrivateKeyObject( keyType );
    	
    	result.setId( keyId );
    	result.setVirtualSlotId( virtualSlotId );
    	
    	String label = Pkcs11Tool.getAttributeValueString( cryptoki, session, privateKeyHandle, CKA_LABEL );
    	if( label != null )
    		result.setLabel( label.toCharArray() );
    	
    	if( deleteOld )
    	{
        	for( long oldKeyHandle : oldKeyHandles )
        	{
        		Pkcs11Tool.destroyObject( cryptoki, session, oldKeyHandle );
        	}
    	}
		
		return result;
    }
    
    private static ObjectIdentifier getParamSetOid( PKCS11 cryptoki, Pkcs11Session session, long keyHandle ) throws PKCS11Exception
	{
		ObjectIdentifier result = null;
		
		//vendor attribute holding the parameters set OID
		byte[] oid = Pkcs11Tool.getAttributeValueBLOB( cryptoki, session, keyHandle, -1912602607L );
		
		if( oid == null )
		{
			throw new ProviderException( "Failed to get unwrapped private key parameters set OID." );
		}
		
		try
		{
			result = new ObjectIdentifier( new DerInputStream( oid ) );
		}
		catch( IOException e )
		{
			ProviderException e1 = new ProviderException( e.getMessage() );
			e1.initCause( e );
			throw e1;
		}
		
		return result;
	}
    
    /**
     * Handles the same five key type constants as getDeriveMechanism and getPrivateKeyObject; a
     * type added to one must be added to all three.
     */
    private static KeyPairGeneratorAbstr getKeyPairGeneratorObject( long keyTypeLong )
	{
		KeyPairGeneratorAbstr result = null;
		
		// Only the low 32 bits are compared, so a value read sign-extended or as unsigned 32 bits
		// matches alike: 2382364676L becomes -1912602620.
		int keyType = new Long( keyTypeLong ).intValue();
		
		if( keyType == -1912602620 )
		{
			result = new KeyPairGeneratorBdh();
		}
		else if( keyType == -1912602623 )
		{
			result = new KeyPairGeneratorBds();
		}
		else if( keyType == -1912602618 )
		{
			result = new KeyPairGeneratorBdsBdh();
		}
		else if( keyType == -1912602615 )
		{
			result = new KeyPairGeneratorBdsPro();
		}
		else if( keyType == -1912602614 )
		{
			result = new KeyPairGeneratorBdsProBdh();
		}
		else
		{
			throw new ProviderException( "Unknown unwrapped key type." );
		}
		
		return result;
	}
    
    /**
     * Asks the token for the public key of a private key handle, using a per-type derive mechanism
     * that has no parameter.
     */
    public static long derivePublicKey( PKCS11 cryptoki, Pkcs11Session session, long keyHandle, long keyType ) throws PKCS11Exception
	{
		long result = 0L;
		
		CK_MECHANISM mechanism = new CK_MECHANISM();
		mechanism.mechanism = getDeriveMechanism( keyType );
		
		TemplateBuilder tb = buildPublicKeyTemplate( keyType );
		
		result = cryptoki.C_DeriveKey( session.getSessionId(), mechanism, keyHandle, tb.toCkAttributeArray() );
		
		return result;
	}
	
	private static TemplateBuilder buildPublicKeyTemplate( long keyType )
	{
		TemplateBuilder tb = new TemplateBuilder();
		
		tb.append( CKA_CLASS, CKO_PUBLIC_KEY );
		tb.append( CKA_KEY_TYPE, keyType );
		
		// A session object is enough, since generateKeyId destroys it right after use.
		tb.append( CKA_TOKEN, false );
		
		return tb;
	}
	
	/**
	 * Each of the five accepted key types has its own derive mechanism; other types throw
	 * ProviderException.
	 */
	private static long getDeriveMechanism( long keyTypeLong )
    {
    	long result = 0L;
		
		int keyType = new Long( keyTypeLong ).intValue();
		
		if( keyType == -1912602620 )
		{
			result = -1912602572L;
		}
		else if( keyType == -1912602623 )
		{
			result = -1912602574L;
		}
		else if( keyType == -1912602618 )
		{
			result = -1912602571L; 
		}
		else if( keyType == -1912602615 )
		{
			result = -1912602573L;
		}
		else if( keyType == -1912602614 )
		{
			result = -1912602570L;
		}
		else
		{
			throw new ProviderException( "Unknown unwrapped key type." );
		}
		
		return result;
    }
    
    /**
     * The id comes from the parameter set OID, a derived public key handle and the matching key
     * pair generator, which builds a public key object that
     * KeyPairGeneratorAbstr.generateKeyIdentifier turns into the id.
     */
    public static byte[] generateKeyId( PKCS11 cryptoki, Pkcs11Session session, long privateKeyHandle, long keyType, long virtualSlotId ) throws PKCS11Exception
	{
		byte[] result = null;
		
		ObjectIdentifier paramSetOid = getParamSetOid( cryptoki, session, privateKeyHandle );
		
		long publicKeyHandle = derivePublicKey( cryptoki, session, privateKeyHandle, keyType );
		
		KeyPairGeneratorAbstr keyPairGen = getKeyPairGeneratorObject( keyType );
		keyPairGen.setVirtualSlotId( virtualSlotId );
		
		// KeyPairHandle takes the public handle first and the private handle second.
		PublicKeyAbstr publicKey = keyPairGen.createPublicKey( new KeyPairHandle( new long[]{ publicKeyHandle, privateKeyHandle } ), paramSetOid, null );
	    
	    result = KeyPairGeneratorAbstr.generateKeyIdentifier( publicKey );
	    
	    // The temporary public key is destroyed only after the identifier is built from it.
	    Pkcs11Tool.destroyObject( cryptoki, session, publicKeyHandle );
		
		return result;
	}
    
    private static PrivateKeyAbstr getPrivateKeyObject( long keyTypeLong )
	{
		PrivateKeyAbstr result = null;
		
		int keyType = new Long( keyTypeLong ).intValue();
		
		if( keyType == -1912602620 )
		{
			// Created with 0 and null; callers then set the id, slot and label.
			result = new PrivateKeyBdh( 0, null );
		}
		else if( keyType == -1912602623 )
		{
			result = new PrivateKeyBds( 0, null );
		}
		else if( keyType == -1912602618 )
		{
			result = new PrivateKeyBdsBdh( 0, null );
		}
		else if( keyType == -1912602615 )
		{
			result = new PrivateKeyBdsPro( 0, null );
		}
		else if( keyType == -1912602614 )
		{
			result = new PrivateKeyBdsProBdh( 0, null );
		}
		else
		{
			throw new ProviderException( "Unknown unwrapped key type." );
		}
		
		return result;
	}
	
	/**
	 * Uses the same vendor mechanism and password parameter as wrapping, with no unwrapping key,
	 * and applies the label template to the new object.
	 */
	private long doUnwrapKey( byte[] keyPkcs8Enc, byte[] password, String label ) throws PKCS11Exception
	{
	    long result = 0L;
		
		// label was checked for null by decrypt and decryptWrapped before this point.
		TemplateBuilder tb = buildUnwrappedPrivateKeyTemplate( label.toCharArray() );
		
		CK_MECHANISM mech = new CK_MECHANISM();
		
		//vendor PKCS#8 key wrapping mechanism
		mech.mechanism = -1912602581L;
		
		AvPKCS8Parameter param = new AvPKCS8Parameter( password );
		mech.pParameter = param.getPKCS11ParamsObject();
		
		PKCS11 pkcs11 = pkcs11Common.getCryptoki();
		Pkcs11Session session = pkcs11Common.getSession();
		
		result = pkcs11.C_UnwrapKey( session.getSessionId(), mech, 0L, keyPkcs8Enc, tb.toCkAttributeArray() );
		
		return result;
	}
	
	/**
	 * A persistent, private token key that may sign and derive; CKA_EXTRACTABLE true lets encrypt
	 * wrap it again, since C_WrapKey refuses keys that are not extractable.
	 */
	private static TemplateBuilder buildUnwrappedPrivateKeyTemplate( char[] label )
	{
		TemplateBuilder tb = new TemplateBuilder();
		tb.append( CKA_CLASS, CKO_PRIVATE_KEY );
		tb.append( CKA_TOKEN, true );
		tb.append( CKA_LABEL, label );
		tb.append( CKA_PRIVATE, true );
		tb.append( CKA_SIGN, true );
		tb.append( CKA_DERIVE, true );
		tb.append( CKA_EXTRACTABLE, true );
		return tb;
	}
}
