/*
 * Implements the Bdh public key. It stores the key value together with either an explicit
 * parameter list or a parameter set OID, and converts between the DER forms and a PKCS#11
 * attribute template. When parameters are known only by OID, getParameters fetches them from the
 * token on first use and caches them in params. Parsed key bytes go through AttributeConverter
 * before they are stored, and encodeSubjectPublicKey works on a clone to undo this. Encoding
 * therefore leaves the stored keyValue array untouched.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.AvPKIExtensions;

import java.io.IOException;
import java.security.ProviderException;
import java.util.HashMap;
import java.util.Map;

import sun.security.util.BitArray;
import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

class PublicKeyBdh extends PublicKeyAbstr
{
    private static final long serialVersionUID = -7245801433346885137L;

    public static final String algorithm = "Bdh";
    
    public static final ObjectIdentifier algorithmOid = AvPKIExtensions.AvCspBdh;
    
    /**
     * getCkKeyType returns this value; it fills CKA_KEY_TYPE and is also the key type used to look
     * up parameter sets by OID.
     */
    public static final int keyType = -1912602620;
    
    private KeyParamsListBdh params;
    private ObjectIdentifier paramsOid;
    
    private byte[] keyValue;
    
    PublicKeyBdh(long virtualSlotId)
    {
        super(virtualSlotId);
    }
    
    PublicKeyBdh(long virtualSlotId, KeyParamsListBdh params, byte[] keyValue, byte[] id)
    {
        super(virtualSlotId, id);
        this.params = params;
        
        // The caller's array is cloned so later changes to it do not alter the key; a null value
        // stays null.
        if(keyValue != null)
        {
            this.keyValue = keyValue.clone();
        }
    }
    PublicKeyBdh(long virtualSlotId, ObjectIdentifier paramsOid, byte[] keyValue, byte[] id)
    {
        super(virtualSlotId, id);
        this.paramsOid = paramsOid;
        if(keyValue != null)
        {
            this.keyValue = keyValue.clone();
        }
    }
    
    public KeyParamsListBdh getParameters()
    {
        // The token is consulted only when no explicit list is set. If there is neither a list nor
        // an OID, loadParameters returns null, nothing is cached, and the next call tries again.
        if(params == null)
        {
            params = loadParameters();
        }
        return params;
    }
    
    public void setParameters(KeyParamsListBdh params)
    {
        this.params = params;
    }
    
    private KeyParamsListBdh loadParameters()
    {
        KeyParamsListBdh result = null;
        
        if(paramsOid != null)
        {
            result = loadParametersByOid(paramsOid);
        }
        else
        {
        	result = null;
        }
        
        return result;
    }
    
    private KeyParamsListBdh loadParametersByOid(ObjectIdentifier paramsOid)
    {
        KeyParamsListBdh result = null;
        Map params = null;
        try
        {
            // A key store over this key's virtual token looks up the set by key type and the OID's
            // string form. A ProviderException passes through unchanged; other exceptions are
            // wrapped so that callers only ever see ProviderException.
            Pkcs11KeyStore token = new Pkcs11KeyStore(Pkcs11Factory.getInstance().getVirtualToken(getVirtualSlotId()));
            
            params = token.getParamSet(getCkKeyType(), paramsOid.toString());
            
        }
        catch (ProviderException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            ProviderException pe = new ProviderException(e.getMessage());
            pe.initCause(e);
            throw pe;
        }
        
        result = new KeyParamsListBdh(params);
        
        return result;
    }
    
    protected void initParameters(Map params) throws IOException
    {
        this.params = new KeyParamsListBdh(params);
    }
    
    protected void initParameters(ObjectIdentifier paramsOid)
    {
        this.paramsOid = paramsOid;
    }

    protected void initSubjectPublicKey(DerValue subjectPublicKey) throws IOException
    {
        if(subjectPublicKey.tag != DerValue.tag_BitString)
        {
            throw new IOException("SubjectPublicKey tag is not a BIT STRING.");
        }
        
        DerInputStream test = subjectPublicKey.data;
        // The first content byte of a BIT STRING is its count of unused trailing bits. peekByte
        // reads it without consuming it, so getBitString still sees the whole value. Example: a
        // first byte of 0x03 means 3 unused bits, so the shift path runs and isRoundedBitSize
        // becomes false.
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
    
    protected void encodeParamsList(DerOutputStream out) throws IOException
    {
        DerOutputStream result = new DerOutputStream();
       
        KeyParamsListBdh paramsList = getParameters();
        if(paramsList == null)
        {
            throw new IOException("Public key paramaters list is null.");
        }
        
        paramsList.encode(result);
        
        // The list is wrapped in context tag [1], the same tag that encodeParamsReference uses;
        // parsing accepts either [0] or [1].
        out.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x01), result);
    }
    
    protected void encodeParamsReference(DerOutputStream out) throws IOException
    {
        DerOutputStream tmp = new DerOutputStream();
        tmp.putOID(getParamSetOid());
        out.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x01), tmp);
    }
    
    protected void encodeSubjectPublicKey(DerOutputStream out) throws IOException 
    {
        byte[] keyValueClone = keyValue.clone();
        // Whole-byte keys only need reversing. Otherwise the exact bit length comes from getPrmL
        // of the parameter list, so a key whose parameters cannot be resolved fails here with
        // IOException.
        if(isRoundedBitSize)
        {
            AttributeConverter.reverse(keyValueClone);
            out.putBitString(keyValueClone);
        }
        else
        {
            KeyParamsListBdh paramsList = getParameters();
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
        // With CKA_TOKEN false the template describes a session object, and CKA_DERIVE true allows
        // its use in key derivation.
        tb.append(CKA_CLASS, CKO_PUBLIC_KEY);
        tb.append(CKA_KEY_TYPE, getCkKeyType());
        tb.append(CKA_TOKEN, false);
        tb.append(CKA_DERIVE, true);
        tb.append(CKA_VALUE, keyValue.clone());
        // An OID takes precedence: when it is set, the parameter set is sent by reference and the
        // explicit list is never consulted. When neither exists, no parameter attributes are
        // added.
        if(paramsOid != null)
        {
            // vendor attribute holding the parameter set OID
            tb.append(-1912602606L, paramsOid.toString());
        }
        else
        {
            KeyParamsListBdh paramsList = getParameters();
            if(paramsList != null)
            {
                tb.append(paramsList.getCkTemplate());
            }
        }
        
        return tb;
    }
    
    public String getAlgorithm()
    {
        return algorithm;
    }

    public long getCkKeyType()
    {
        return keyType;
    }
    
    public ObjectIdentifier getAlgorithmOid()
    {
        return algorithmOid;
    }

    public ObjectIdentifier getParamSetOid()
    {
        return paramsOid;
    }
    
    public byte[] getKeyValue()
    {
        return keyValue != null ? keyValue.clone() : null;
    }

    @Override
    protected void parseParamsList(DerValue publicKeyParameters) throws IOException
    {
        // Decodes the parameter SEQUENCE into a fresh map and hands it to initParameters, which
        // replaces any cached list.
        DerInputStream inDer = publicKeyParameters.toDerInputStream();
        
        Map params = new HashMap();
        KeyParamsListBdh.decodeParams(inDer, params);
        
        initParameters(params);
    }
}
