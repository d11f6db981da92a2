/*
 * Base class for compound public keys that store only a parameter-set OID and a raw key value;
 * subclasses supply the key type and algorithm. Parameters are accepted only by reference: the
 * list hooks do nothing, and initParameters and initSubjectPublicKey store the OID and the BIT
 * STRING contents. Encoding wraps the OID in an explicit context tag, which subclasses may
 * override. getCkTemplate combines fixed usage flags with the encoded key value and the parameter
 * attributes, and destroy passes that template to Pkcs11Tool.destroyObject.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.PublicKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.provider.Destroyable;

import java.io.IOException;
import java.util.Map;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

abstract class PublicKeyCompoundBdsAbstr extends PublicKeyAbstr implements Destroyable, BignExtensions {
	private static final long serialVersionUID = 8029162881380870360L;
	
	private ObjectIdentifier paramsOid;
	private byte[] keyValue;
	
	protected PublicKeyCompoundBdsAbstr(long virtualSlotId) {
		super(virtualSlotId);
	}
	
	protected PublicKeyCompoundBdsAbstr(long virtualSlotId, byte[] id,
			ObjectIdentifier paramsOid, byte[] keyValue) {
		super(virtualSlotId, id);
		this.paramsOid = paramsOid;
		this.keyValue = keyValue;
	}

	@Override
	protected void initParameters(Map<Integer, Object> params) throws IOException {
	}

	@Override
	protected void parseParamsList(DerValue in) throws IOException {
	}
	
	@Override
	protected void initParameters(ObjectIdentifier paramsOid) throws IOException {
		this.paramsOid = paramsOid;	
	}

	@Override
	protected void initSubjectPublicKey(DerValue keyValueEncoded)
			throws IOException {
		// The tag is checked first, so input of the wrong type fails with a clear IOException
		// before any bytes are taken as the key.
		if (keyValueEncoded.tag != DerValue.tag_BitString)
			throw new IOException("SubjectPublicKey tag is not a BIT STRING.");
		
		keyValue = keyValueEncoded.getBitString();
		
	}
	
	@Override
	protected void encodeParamsList(DerOutputStream out) throws IOException {
	}

	@Override
	protected void encodeParamsReference(DerOutputStream out)
			throws IOException {
		DerOutputStream tmp = new DerOutputStream();
		tmp.putOID(getParamSetOid());
		// createTag(TAG_CONTEXT, true, 0) gives the constructed context tag [0]: 0x80 | 0x20 | 0 =
		// 0xA0, which wraps the encoded OID.
		out.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), tmp);
	}

	@Override
	public ObjectIdentifier getParamSetOid() {
		return paramsOid;
	}

	public byte[] getKeyValue() {
		// Returns a copy so callers cannot change the stored key bytes; returns null when no key
		// value has been set.
		return (keyValue != null) ? keyValue.clone() : null;
	}
	
	@Override
	protected void encodeSubjectPublicKey(DerOutputStream out) throws IOException {
		out.putBitString(keyValue);
	}

	@Override
	public TemplateBuilder getCkTemplate() {
		TemplateBuilder tb = new TemplateBuilder();

		tb.append(CKA_CLASS, CKO_PUBLIC_KEY);
		tb.append(CKA_KEY_TYPE, getCkKeyType());
		tb.append(CKA_TOKEN, true);
		tb.append(CKA_DERIVE, true);
		tb.append(CKA_WRAP, true);
		tb.append(CKA_VERIFY, true);
		// The template gets the result of getEncodedKeyValue rather than the raw keyValue field.
		tb.append(-1911554044L, getEncodedKeyValue());
		tb.append(getParamsCkAttributes());
		
		return tb;
	}
	
	public TemplateBuilder getParamsCkAttributes() {
		TemplateBuilder tb = new TemplateBuilder();
		ObjectIdentifier paramSetOid = getParamSetOid();
		
		// Without a parameter-set OID, the parameter attribute is left out entirely instead of
		// being written empty.
		if (paramSetOid != null) {
			tb.append(-1911554046L,
					BignUtils.wrapParametersOid(paramSetOid));
		}

		return tb;
	}
	
	public void destroy() {
		Pkcs11Tool.destroyObject(getVirtualSlotId(), getCkTemplate());
	}
	
}
