/*
 * Represents a public key as an X.509 SubjectPublicKeyInfo structure and converts between its DER
 * form and the key value and domain parameters held by subclasses. Encoding runs derEncode →
 * encodePublicKeyAlgorithmIdentifier (algorithm OID plus parameters) → encodeSubjectPublicKey.
 * Decoding runs the other way through generate: the virtual token's public key factory creates the
 * subclass that matches the algorithm OID, and that subclass then receives the parameters and the
 * key bits. Decoding sets two flags, isParamsValues and isRoundedBitSize, and later encoding reads
 * them. A parsed key therefore keeps its choice between an explicit parameter list and an OID
 * reference, and between a whole-byte and an unaligned bit string.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.PeltelinExtensions;
import by.peltelin.crypto.provider.PublicKey;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.util.Map;

import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.X500Name;

public abstract class PublicKeyAbstr extends Pkcs11ObjectImpl implements Pkcs11Key, PublicKey, PKCS11Constants, PeltelinExtensions
{
    private static final long serialVersionUID = 1197229866983803430L;
    
    protected PublicKeyAbstr(long virtualSlotId)
    {
        setVirtualSlotId(virtualSlotId);
    }
    
    protected PublicKeyAbstr(long virtualSlotId, byte[] id)
    {
        setVirtualSlotId(virtualSlotId);
        setId(id);
    }
    
    /**
     * True when the parameters are carried as an explicit list (a SEQUENCE), false when a
     * parameter set OID refers to them; encodeParams chooses its branch from this flag. Keys built
     * through the constructors leave it false, so they encode a reference unless
     * setParamsValues(true) is called.
     */
    protected boolean isParamsValues = false;
    /**
     * True when the parsed BIT STRING had zero unused bits. Subclasses then re-encode whole bytes;
     * otherwise they re-encode exactly the bit length taken from the parameters. It defaults to
     * false, so constructed keys take the unaligned path.
     */
    protected boolean isRoundedBitSize = false;
    
    private X500Name subject;
    private char[] label;
    
    public X500Name getSubject()
    {
        return subject;
    }

    public void setSubject(X500Name subject)
    {
        this.subject = subject;
    }

    public char[] getLabel()
    {
        return label;
    }

    public void setLabel(char[] label)
    {
        this.label = label;
    }

    /**
     * The value is fixed, and it matches the CKA_CLASS that the subclasses put into their
     * templates.
     */
    public long getCkClass()
    {
        return CKO_PUBLIC_KEY;
    }

    /**
     * @see java.security.Key#getEncoded()
     */
    public byte[] getEncoded()
    {
        // Key.getEncoded cannot throw checked exceptions, so an encoding IOException is rethrown
        // as an unchecked ProviderException with the original as its cause.
        try
        {
            return derEncode();
        }
        catch (IOException e)
        {
            ProviderException e1 = new ProviderException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }
    }
    
    public byte[] getEncodedKeyValue()
    {
        try
        {
            // Encodes only the SubjectPublicKey BIT STRING and reads its contents back, so the
            // bytes come out as encodeSubjectPublicKey writes them, not in the order the
            // subclasses store internally.
            DerInputStream dis = new DerInputStream(getSubjectPublicKeyEnc());
            return dis.getBitString();
        }
        catch (IOException e)
        {
            ProviderException e1 = new ProviderException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }
        
    }

    /**
     * @see java.security.Key#getFormat()
     */
    public String getFormat()
    {
        return "X.509";
    }
    
    //abstract hooks
    protected abstract void initParameters(Map<Integer, Object> params) throws IOException;

    /**
     * Reached from parseParamsReference when the parameters are given as a parameter set OID.
     */
    protected abstract void initParameters(ObjectIdentifier paramsOid) throws IOException;

    /**
     * Reached from parseKeyValue with the SubjectPublicKey element; the subclasses store the key
     * value here and also set isRoundedBitSize.
     */
    protected abstract void initSubjectPublicKey(DerValue subjectPublicKey) throws IOException;

    protected abstract ObjectIdentifier getParamSetOid() throws IOException;
    
    //Encoding
    protected byte[] derEncode() throws IOException
    {
        // Writes the AlgorithmIdentifier SEQUENCE and the BIT STRING into one buffer in that
        // order, then wraps both in the outer SubjectPublicKeyInfo SEQUENCE.
        DerOutputStream publicKeyAlgIdAndSubject = new DerOutputStream();
        encodePublicKeyAlgorithmIdentifier(publicKeyAlgIdAndSubject);
        encodeSubjectPublicKey(publicKeyAlgIdAndSubject);
        
        DerOutputStream publicKeyInfo = new DerOutputStream();
        publicKeyInfo.write(DerValue.tag_Sequence, publicKeyAlgIdAndSubject);
        
        return publicKeyInfo.toByteArray();
    }
    //Encode SubjectPublicKey field (BIT STRING)
    byte[] getSubjectPublicKeyEnc() throws IOException {
        
        // Produces the same BIT STRING that derEncode embeds, without the surrounding structure;
        // getEncodedKeyValue uses it.
        DerOutputStream out = new DerOutputStream();
        encodeSubjectPublicKey(out);
        return out.toByteArray();
    }
    
    protected void encodePublicKeyAlgorithmIdentifier(DerOutputStream out) throws IOException
    {
        // The OID must come before the parameters inside this SEQUENCE, because decoding reads
        // them in that order through parseAlgorithmId and then parsePublicKeyParameters.
        DerOutputStream algIdAndPublicKeyParameters = new DerOutputStream();
        encodeAlgorithmId(algIdAndPublicKeyParameters);
        encodePublicKeyParameters(algIdAndPublicKeyParameters);
        
        DerOutputStream publicKeyAlgId = new DerOutputStream();
        publicKeyAlgId.write(DerValue.tag_Sequence, algIdAndPublicKeyParameters);
        publicKeyAlgId.derEncode(out);
    }

    protected abstract void encodeSubjectPublicKey(DerOutputStream out) throws IOException;
    
    protected void encodeAlgorithmId(DerOutputStream out) throws IOException
    {
         out.putOID(getAlgorithmOid());
    }
    
    protected void encodePublicKeyParameters(DerOutputStream out) throws IOException
    {
        encodeParams(out);
    }
    
    protected void encodeParams(DerOutputStream out) throws IOException
    {
        if(isParamsValues)
        {
            encodeParamsList(out);
        }
        else
        {
            encodeParamsReference(out);
        }
    }

    protected abstract void encodeParamsList(DerOutputStream out) throws IOException;

    protected abstract void encodeParamsReference(DerOutputStream out) throws IOException;
    
    
    //Decoding
    /**
     * Factory method used to create a public key from an
     * ASN.1 encoded byte array.
     *
     */
    public static PublicKeyAbstr generate(byte[] publicKeyInfoEnc, long virtualSlotId) throws IOException, NoSuchAlgorithmException
    {
        // Input whose outer tag is not SEQUENCE is rejected before any element is read.
        DerValue subjectPublicKeyInfo = new DerValue(publicKeyInfoEnc);
        if (subjectPublicKeyInfo.tag != DerValue.tag_Sequence)
        {
            throw new IOException("SubjectPublicKeyInfo tag is not a SEQUENCE.");
        }
        
        // Both parse calls read from the same data stream of subjectPublicKeyInfo, so the
        // AlgorithmIdentifier has to be consumed first; reversing the calls would hand the BIT
        // STRING to the algorithm parser. The key object exists only after the algorithm OID is
        // known, which is why the parameters are applied before the key value.
        PublicKeyAbstr publicKey = parsePublicKeyAlgorithmIdentifier(subjectPublicKeyInfo, virtualSlotId);
        DerValue subjectPublicKey = parseSubjectPublicKey(subjectPublicKeyInfo);
        publicKey.parseKeyValue(subjectPublicKey);
        
        return publicKey;
    }
    
    protected static PublicKeyAbstr parsePublicKeyAlgorithmIdentifier(DerValue publicKeyInfo, long virtualSlotId) throws IOException, NoSuchAlgorithmException
    {
        DerValue publicKeyAlgorithmIdentifier = publicKeyInfo.data.getDerValue();
        if (publicKeyAlgorithmIdentifier.tag != DerValue.tag_Sequence)
        {
            throw new IOException("PublicKeyAlgorithmIdentifier tag is not a SEQUENCE.");
        }
        
        DerInputStream publicKeyAlgorithmIdentifierStr = publicKeyAlgorithmIdentifier.toDerInputStream();
        ObjectIdentifier algorithmId = parseAlgorithmId(publicKeyAlgorithmIdentifierStr);
        DerValue publicKeyParameters = parsePublicKeyParameters(publicKeyAlgorithmIdentifierStr);
        
        // The concrete subclass comes from the public key factory of the token for virtualSlotId,
        // selected by the algorithm OID that was just read.
        PublicKeyAbstr publicKey = Pkcs11Factory.getInstance().getVirtualToken(virtualSlotId).getPublicKeyFactory().create(algorithmId);
        
        publicKey.parsePublicKeyParameters(publicKeyParameters);
        
        return publicKey;
    }
    
    protected static ObjectIdentifier parseAlgorithmId(DerInputStream publicKeyAlgorithmIdentifierStr) throws IOException
    {
        // An empty AlgorithmIdentifier SEQUENCE is reported as a missing AlgorithmId.
        if(publicKeyAlgorithmIdentifierStr.available() == 0)
        {
            throw new IOException("AlgorithmId missing.");
        }
        return publicKeyAlgorithmIdentifierStr.getOID();
    }
    
    protected static DerValue parsePublicKeyParameters(DerInputStream publicKeyAlgorithmIdentifierStr) throws IOException
    {
        // Parameters are required here, so an AlgorithmIdentifier that holds only the OID is
        // rejected.
        if(publicKeyAlgorithmIdentifierStr.available() == 0)
        {
            throw new IOException("PublicKeyParameters missing.");
        }
        return publicKeyAlgorithmIdentifierStr.getDerValue();
    }
    
    protected static DerValue parseSubjectPublicKey(DerValue publicKeyInfo) throws IOException
    {
        // Reads the next element of the shared stream, so it yields the BIT STRING only when
        // called after parsePublicKeyAlgorithmIdentifier.
        return publicKeyInfo.data.getDerValue();
    }
    
    public void parsePublicKeyParameters(DerValue publicKeyParameters) throws IOException
    {
        byte paramsTag = publicKeyParameters.tag;
        // Three forms are accepted: a bare SEQUENCE of parameter values, or a constructed context
        // tag [0] or [1] that wraps an OID or a SEQUENCE. The flag is set only after parsing
        // succeeds. Example: [0] { OID } goes to parseParamsReference and sets isParamsValues to
        // false.
        if(paramsTag == DerValue.tag_Sequence)
        {
            parseParamsList(publicKeyParameters);
            setParamsValues(true);
        }
        else if((paramsTag == DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x00)) ||
                (paramsTag == DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0x01)))
        {
            // context-tagged wrapper holds either a parameter set OID or an explicit list
            DerInputStream publicKeyParametersData = publicKeyParameters.getData();
            DerValue params = publicKeyParametersData.getDerValue();
            if(params.tag == DerValue.tag_ObjectId)
            {
                parseParamsReference(params);
                setParamsValues(false);
            }
            else if(params.tag == DerValue.tag_Sequence)
            {
                parseParamsList(params);
                setParamsValues(true);
            }
        }
        else
        {
            throw new IOException("PublicKeyParameters unknown tag.");
        }
    }

    protected abstract void parseParamsList(DerValue publicKeyParameters) throws IOException;
    
    protected void parseParamsReference(DerValue in) throws IOException
    {
        // Passes the OID to the subclass; in the subclasses shown it is only recorded, and the
        // parameter values are fetched from the token later.
        initParameters(in.getOID());
    }
    
    protected void parseKeyValue(DerValue keyValueEncoded) throws IOException
    {
        initSubjectPublicKey(keyValueEncoded);
    }
    
    
    public abstract TemplateBuilder getCkTemplate();
    
    public abstract ObjectIdentifier getAlgorithmOid(); 

    /**
     * Sets isRoundedBitSize flag
     * 
     * @param isRoundedBitSize boolean to set into the field isRoundedBitSize
     */
    public void setRoundedBitsize(boolean isRoundedBitSize)
    {
        this.isRoundedBitSize = isRoundedBitSize;
    }

    /**
     * Sets isParamValues flag
     * 
     * @param isParamsValues boolean alue to set into the field isParamsValues 
     */
    public void setParamsValues(boolean isParamsValues)
    {
        this.isParamsValues = isParamsValues;
    }
}
