/*
 * Represents a Bign public key as a raw key value plus a parameter object, and converts it between
 * its DER encoding and a PKCS#11 attribute template. Decoding runs through the inherited hooks:
 * parsePublicKeyParameters picks a path from the parameters' DER tag, and initParameters and
 * initSubjectPublicKey fill params and keyValue. Encoding, getCkTemplate and destroy all read
 * those two fields, so both must be set first. destroy hands the full template from getCkTemplate
 * to Pkcs11Tool.destroyObject.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.PublicKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.provider.Destroyable;

import java.io.IOException;
import java.util.Map;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

public class PublicKeyBign extends PublicKeyAbstr implements Destroyable, BignExtensions {
	private static final long serialVersionUID = 3337909771330749410L;
	
	public static final String algorithm = "Bign";
	public static final ObjectIdentifier algorithmOid = AvPKIExtensions.BelOidBign;
	public static final int keyType = -1911554045;
	
	private byte[] keyValue;
	private KeyParametersBign params;


	PublicKeyBign(long virtualSlotId) {
		super(virtualSlotId);
	}
	
	PublicKeyBign(long virtualSlotId, byte[] id, KeyParametersBign params,
			byte[] keyValue) {
		super(virtualSlotId, id);
		this.keyValue = keyValue;
		this.params = params;
	}

	@Override
	public void parsePublicKeyParameters(DerValue publicKeyParameters)
			throws IOException {
		// The tag picks the form. A SEQUENCE is an explicit parameter list, an OBJECT IDENTIFIER
		// names a parameter set, and NULL means implicit parameters. Only the list form passes
		// true to setParamsValues, and any other tag fails with IOException.
		byte paramsTag = publicKeyParameters.tag;
		
		if (paramsTag == DerValue.tag_Sequence) {
			parseParamsList(publicKeyParameters);
			setParamsValues(true);
			
		} else if (paramsTag == DerValue.tag_ObjectId) {
			parseParamsReference(publicKeyParameters);
			setParamsValues(false);
			
		} else if (paramsTag == DerValue.tag_Null) {
			setParamsValues(false);
			// In the NULL case, params becomes a KeyParametersBignImplicit, so later encoding and
			// template building still have a parameter object to delegate to.
			this.params = new KeyParametersBignImplicit();
		
		} else {
			throw new IOException("PublicKeyParameters unknown tag.");
		}

	}

	@Override
	public TemplateBuilder getCkTemplate() {
		TemplateBuilder tb = new TemplateBuilder();

		tb.append(CKA_CLASS, CKO_PUBLIC_KEY);
		tb.append(CKA_KEY_TYPE, getCkKeyType());
		tb.append(CKA_TOKEN, true);
		tb.append(CKA_WRAP, true);
		tb.append(CKA_VERIFY, true);
		// keyValue is cloned so the template does not share the key's array; if no key value was
		// set, this throws NullPointerException.
		tb.append(CKA_VALUE, keyValue.clone());
		// The parameter attributes come from the params object itself, so a named or an implicit
		// parameter set adds different attributes.
		tb.append(params.getCkTemplate());
		
		return tb;
	}

	@Override
	protected void initParameters(Map<Integer, Object> params)
			throws IOException {
	}
	
	@Override
	protected void initParameters(ObjectIdentifier paramsOid) throws IOException {
		this.params = new KeyParametersBignNamed(paramsOid);
	}

	@Override
	protected void initSubjectPublicKey(DerValue keyValueEncoded) throws IOException {
		keyValue = keyValueEncoded.getBitString();
	}

	@Override
	public ObjectIdentifier getParamSetOid() throws IOException {
		// Only a named parameter set carries an OID; implicit or other parameter objects give null
		// here.
		if (params instanceof KeyParametersBignNamed)
			return ((KeyParametersBignNamed) params).getParamSetOid();
		else
			return null;
	}
	
	@Override
	protected void encodeSubjectPublicKey(DerOutputStream out)
			throws IOException {
		out.putBitString(keyValue);
	}

	@Override
	protected void encodeParamsList(DerOutputStream out) throws IOException {
		// Both the list form and the reference form delegate to params.encode, so the parameter
		// object alone decides the bytes written.
		params.encode(out);
	}

	@Override
	protected void encodeParamsReference(DerOutputStream out)
			throws IOException {
		params.encode(out);
	}

	@Override
	protected void parseParamsList(DerValue in) throws IOException {
	}

	public long getCkKeyType() {
		return keyType;
	}

	@Override
	public ObjectIdentifier getAlgorithmOid() {
		return algorithmOid;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void destroy() {
		Pkcs11Tool.destroyObject(getVirtualSlotId(), getCkTemplate());
	}
	
}
