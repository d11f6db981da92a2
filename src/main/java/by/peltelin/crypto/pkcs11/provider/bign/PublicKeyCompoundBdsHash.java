/*
 * Compound key variant whose parameters sit under context tag [2] instead of the base class's [0].
 * Encoding, parsing and the parameter attribute all use tag number 2, so these three places must
 * agree when the tag is changed. Storage of the OID and key value, and the template's usage flags,
 * come from PublicKeyCompoundBdsAbstr.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;

import java.io.IOException;

import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

class PublicKeyCompoundBdsHash extends PublicKeyCompoundBdsAbstr {
	private static final long serialVersionUID = 8029162881380870360L;
	
	public static final String algorithm = "CompoundBdsHash";
	public static final ObjectIdentifier algorithmOid = AvPKIExtensions.BelOidBdsPreBdh;
	public static final int keyType = -1911554040;
	
	
	PublicKeyCompoundBdsHash(long virtualSlotId) {
		super(virtualSlotId);
	}
	
	PublicKeyCompoundBdsHash(long virtualSlotId, byte[] id,
			ObjectIdentifier paramsOid, byte[] keyValue) {
		super(virtualSlotId, id, paramsOid, keyValue);
	}

	@Override
	protected void encodeParamsReference(DerOutputStream out) throws IOException {
		DerOutputStream tmp = new DerOutputStream();
		tmp.putOID(getParamSetOid());
		// Tag [2] in constructed form: 0x80 | 0x20 | 2 = 0xA2.
		out.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 2), tmp);
	}

	@Override
	public void parsePublicKeyParameters(DerValue publicKeyParameters) throws IOException {
		byte paramsTag = publicKeyParameters.tag;
		
		// Only the explicit [2] wrapper is accepted; the real parameter value is then read from
		// inside its contents.
		if (paramsTag != DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 2)) {
			throw new IOException("PublicKeyParameters unknown tag.");
		}
		
		DerInputStream publicKeyParametersData = publicKeyParameters.getData();
		DerValue params = publicKeyParametersData.getDerValue();
		
		// An inner OID is taken as a reference and an inner SEQUENCE as a list; any other inner
		// tag matches neither branch and returns without an exception.
		if (params.tag == DerValue.tag_ObjectId) {
			parseParamsReference(params);
			setParamsValues(false);
			
		} else if (params.tag == DerValue.tag_Sequence) {
			parseParamsList(params);
			setParamsValues(true);
			
		}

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
	
	@Override
	public TemplateBuilder getParamsCkAttributes() {
		TemplateBuilder tb = new TemplateBuilder();
		ObjectIdentifier paramSetOid = getParamSetOid();
		
		if (paramSetOid != null) {
			// Passes the same tag number 2 that encodeParamsReference uses, where the base class
			// calls the one-argument form.
			tb.append(-1911554046L,
					BignUtils.wrapParametersOid(paramSetOid, 2));
		}

		return tb;
	}
	
}
