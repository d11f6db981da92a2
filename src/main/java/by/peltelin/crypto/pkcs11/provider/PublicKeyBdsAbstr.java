/*
 * Shared base for Bds-type public keys. It holds the key value and either an explicit parameter
 * list or a parameter set OID, and handles the DER parameters, the BIT STRING and the PKCS#11
 * template. Subclasses add only the algorithm name, key type and algorithm OID. getParameters
 * resolves parameters from the token by OID on first use and caches them. Parameters are written
 * under context tag [0], and templates mark the key for verification.
 */
package by.peltelin.crypto.pkcs11.provider;

import java.io.IOException;
import java.security.ProviderException;
import java.util.HashMap;
import java.util.Map;

import sun.security.util.BitArray;
import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

abstract class PublicKeyBdsAbstr extends PublicKeyAbstr
{
    private static final long serialVersionUID = -1132100948101302343L;
    
    private KeyParamsListBds params;
    private ObjectIdentifier paramsOid;
    
    private byte[] keyValue;
    
    protected PublicKeyBdsAbstr(long virtualSlotId)
    {
        super(virtualSlotId);
    }
    protected PublicKeyBdsAbstr(long virtualSlotId, KeyParamsListBds params, byte[] keyValue, byte[] id)
    {
        super(virtualSlotId, id);
        this.params = params;
        // The array is cloned so the caller cannot change the key afterwards; a null value stays
        // null.
        if(keyValue != null)
        {
            this.keyValue = keyValue.clone();
        }
    }
    
    protected PublicKeyBdsAbstr(long virtualSlotId, ObjectIdentifier paramsOid, byte[] keyValue, byte[] id)
    {
        super(virtualSlotId, id);
        this.paramsOid = paramsOid;
        if(keyValue != null)
        {
            this.keyValue = keyValue.clone();
        }
    }
    
    public KeyParamsListBds getParameters()
    {
        // Runs only when no list is cached. A key store over this key's virtual token returns the
        // set that matches the key type and the OID string. ProviderException is rethrown as is
        // and any other exception is wrapped; the result is cached for later calls.
        if(this.params == null)
        {
            Map params = null;
            Pkcs11KeyStore token;
            try
            {
                token = new Pkcs11KeyStore(Pkcs11Factory.getInstance().getVirtualToken(getVirtualSlotId()));
                
                params = token.getParamSet(getCkKeyType(), paramsOid.toString());
                
            }
            catch (ProviderException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                ProviderException e1 = new ProviderException(e.getMessage());
                e1.initCause(e);
                throw e1;
            }
            
            this.params = new KeyParamsListBds(params);
        }
        
        return this.params;
    }

    @Override
    protected void parseParamsList(DerValue publicKeyParameters) throws IOException
    {
        DerInputStream inDer = publicKeyParameters.toDerInputStream();
        
        Map params = new HashMap();
        KeyParamsListBds.decodeParams(inDer, params);
        
        initParameters(params);
    }
    
    @Override
    protected void initParameters(Map params) throws IOException
    {
        this.params = new KeyParamsListBds(params);
    }
    
    @Override
    protected void initParameters(ObjectIdentifier paramsOid)
    {
        this.paramsOid = paramsOid;
    }

    @Override
    protected void initSubjectPublicKey(DerValue subjectPublicKey) throws IOException
    {
        if(subjectPublicKey.tag != DerValue.tag_BitString)
        {
            throw new IOException("SubjectPublicKey tag is not a BIT STRING.");
        }
        
        DerInputStream test = subjectPublicKey.data;
        // Peeks at the unused-bit count, the first content byte, without consuming it. Zero means
        // whole bytes and sets isRoundedBitSize; any other count triggers shiftRightAndReverse by
        // that many bits.
        int unusedBitsLength = test.peekByte();
        
        byte[] keyValueTmp = subjectPublicKey.getBitString();
        
        if(unusedBitsLength == 0)
        {
            AttributeConverter.reverse(keyValueTmp);
            setRoundedBitsize(true);
        }
        else
        {
            AttributeConverter.shiftRightAndReverse(keyValueTmp, unusedBitsLength);
            setRoundedBitsize(false);
        }
        
        keyValue = keyValueTmp;
        
    }
    
    @Override
    protected void encodeParamsList(DerOutputStream out) throws IOException
    {
        DerOutputStream paramsList = new DerOutputStream();
        getParameters().encode(paramsList);
        // Uses context tag [0], while the Bdh key uses [1]; parsing accepts both.
        out.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x00), paramsList);
    }
    
    @Override
    protected void encodeParamsReference(DerOutputStream out) throws IOException
    {
        DerOutputStream tmp = new DerOutputStream();
        tmp.putOID(getParamSetOid());
        out.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x00), tmp);
    }
    
    @Override
    protected void encodeSubjectPublicKey(DerOutputStream out) throws IOException
    {
        byte[] keyValueClone = keyValue.clone();
        // A clone is transformed so keyValue keeps its stored order. The unaligned path writes
        // exactly getPrmL bits, so it needs parameters.
        if(isRoundedBitSize)
        {
            AttributeConverter.reverse(keyValueClone);
            out.putBitString(keyValueClone);
        }
        else
        {
            KeyParamsListBds paramsList = getParameters();
            if(paramsList == null)
            {
                throw new IOException("Public key paramaters list is null.");
            }
            AttributeConverter.reverseAndAlign(keyValueClone, paramsList.getPrmL());
            out.putUnalignedBitString(new BitArray(paramsList.getPrmL(), keyValueClone));
        }
    }
    
    public TemplateBuilder getCkTemplate()
    {
        TemplateBuilder tb = new TemplateBuilder();
        tb.append(CKA_CLASS, CKO_PUBLIC_KEY);
        tb.append(CKA_KEY_TYPE, getCkKeyType());
        tb.append(CKA_TOKEN, false);
        // CKA_TOKEN false makes this a session object, and CKA_VERIFY true allows it to verify
        // signatures.
        tb.append(CKA_VERIFY, true);
        tb.append(CKA_VALUE, keyValue.clone());
        tb.append(getParamsCkAttributes());
        
        return tb;
    }
    
    public TemplateBuilder getParamsCkAttributes()
    {
        TemplateBuilder tb = new TemplateBuilder();
        // An OID reference wins over an explicit list; otherwise the list's own template
        // attributes are added, which goes through getParameters.
        if(paramsOid != null)
        {
            // vendor attribute holding the parameter set OID
            tb.append(-1912602606L, paramsOid.toString());
        }
        else
        {
            tb.append(getParameters().getCkTemplate());
        }
        
        return tb;
    }

    @Override
    public ObjectIdentifier getParamSetOid()
    {
        return paramsOid;
    }
    
    public byte[] getKeyValue()
    {
        return keyValue != null ? keyValue.clone() : null;
    }
}
