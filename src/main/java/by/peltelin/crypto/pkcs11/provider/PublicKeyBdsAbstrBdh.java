/*
 * Combines a BDS (or BDS PRO) public key with a BDH public key into one composite key that is
 * parsed, encoded and exported as a single unit. Each operation hands off to the two wrapped keys
 * in a fixed order, BDS first and then BDH, and wraps or unwraps their results in DER sequences. A
 * combined parameter set OID is mapped to the component OIDs by appending ".1" and ".2", and is
 * mapped back by stripping that suffix. The flag setters pass their value on to both components,
 * so the components encode with the same setting as the wrapper.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.AvPKIExtensions;

import java.io.IOException;
import java.security.ProviderException;
import java.util.HashMap;
import java.util.Map;

import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

/**
 * Реализация объекта, хранящего открытый ключ БДС используя БДХ подписи, шифрования или группового шифрования.
 */
abstract class PublicKeyBdsAbstrBdh extends PublicKeyAbstr {
	private static final long serialVersionUID = 8029162881380870360L;
	
	// Суффиксы OID наборов параметров для BDS и BDH
	private static final String BDS_PARAMSET_OID = ".1";
	private static final String BDH_PARAMSET_OID = ".2";
	
	/**
	 * These are the component keys. Every parsing, encoding and template step reads or writes both
	 * of them, BDS before BDH.
	 */
	private PublicKeyBdsAbstr bdsSpi;
	private PublicKeyBdh bdh;

	protected PublicKeyBdsAbstrBdh(PublicKeyBdsAbstr bdsPubKey, PublicKeyBdh bdhPubKey) {
		// Slot, id, subject and label are taken from the BDS key only, and the BDH key's own
		// values are not used.
		super(bdsPubKey.getVirtualSlotId(), bdsPubKey.getId());
		
		setSubject(bdsPubKey.getSubject());
		setLabel(bdsPubKey.getLabel());
		
		bdsSpi = bdsPubKey;
		bdh = bdhPubKey;
	}

	@Override
	protected void initParameters(Map params) throws IOException {
		bdsSpi.initParameters(params);
		bdh.initParameters(params);
	}

	@Override
	protected void parseParamsList(DerValue in) throws IOException {
		// The parameter list is read as a sequence whose first element belongs to BDS and whose
		// second belongs to BDH. This order must match the one written by encodeParamsList.
		DerInputStream inDer = in.toDerInputStream();
		bdsSpi.parsePublicKeyParameters(inDer.getDerValue());
		bdh.parsePublicKeyParameters(inDer.getDerValue());
	}
	
	@Override
	protected void initParameters(ObjectIdentifier paramsOid) throws IOException {
		String paramSetOid = paramsOid.toString();
		ObjectIdentifier bdsParamSetOid = ObjectIdentifier.of(paramSetOid + BDS_PARAMSET_OID);
		ObjectIdentifier bdhParamSetOid = ObjectIdentifier.of(paramSetOid + BDH_PARAMSET_OID);

		bdsSpi.initParameters(bdsParamSetOid);
		bdh.initParameters(bdhParamSetOid);
	}
	
	@Override
	protected void initSubjectPublicKey(DerValue keyValueEncoded) throws IOException {
		if (keyValueEncoded.tag != DerValue.tag_BitString) {
			throw new IOException("SubjectPublicKey tag is not a BIT STRING.");
		}

		// Sequence of {OID, OCTET STRING}
		// { BdsBdh PRO, { { BDS PRO OID, BDS PRO KEY_VALUE }, { BDH OID, BDH KEY_VALUE } } }
		DerValue keyValueSequenceDerValue = new DerValue(keyValueEncoded.getBitString());
		if (keyValueSequenceDerValue.tag != DerValue.tag_Sequence) {
			throw new IOException("SubjectPublicKey for Bds(BdsPro)Bdh tag is not a SEQUENCE.");
		}

		DerInputStream keyValueSequenceStream = keyValueSequenceDerValue.data;
		Map keyValues = new HashMap();

		while (keyValueSequenceStream.available() != 0) {
			DerValue keyValueIdAndValue = keyValueSequenceStream.getDerValue();
			if (keyValueIdAndValue.tag != DerValue.tag_Sequence) {
				throw new IOException("SubjectPublicKey Bds(BdsPro)Bdh values tag is not a SEQUENCE.");
			}

			ObjectIdentifier keyValueId = keyValueIdAndValue.data.getOID();
			// After getOID has consumed the OID, the bytes left in the pair are parsed as the DER
			// element holding the key value.
			DerValue keyValueEnc = new DerValue(keyValueIdAndValue.data.toByteArray());
			// If an OID appears twice, the later pair overwrites the earlier one in the map.
			keyValues.put(keyValueId, keyValueEnc);
		}

		// initKeyValue removes each entry it uses. Any entry still in the map afterwards has an
		// unrecognised OID and causes rejection.
		initKeyValue(keyValues);
		if (!keyValues.isEmpty()) {
			throw new IOException("SubjectPublicKey Bds(BdsPro)Bdh excess key value.");
		}
	}

	// Извлекает из карты значения ключей BDS (или BDS PRO) и BDH, удаляя их из карты
	void initKeyValue(Map keyValues) throws IOException {
		DerValue keyValueEncBds = null;
		DerValue keyValueEncBdh = null;
		
		// Plain BDS is checked first. If both BDS and BDS PRO entries are present, only the BDS
		// entry is removed, so the BDS PRO entry stays behind and the caller's excess check
		// throws.
		if (keyValues.containsKey(AvPKIExtensions.AvCspBds)) {
			keyValueEncBds = (DerValue)keyValues.get(AvPKIExtensions.AvCspBds);
			keyValues.remove(AvPKIExtensions.AvCspBds);
		}
		else if (keyValues.containsKey(AvPKIExtensions.AvCspBdsPro)) {
			keyValueEncBds = (DerValue)keyValues.get(AvPKIExtensions.AvCspBdsPro);
			keyValues.remove(AvPKIExtensions.AvCspBdsPro);
		}
		
		// If the map has no BDH entry, get returns null and that null is handed to the BDH
		// component. The BDS side does the same when neither BDS OID is present.
		keyValueEncBdh = (DerValue)keyValues.get(AvPKIExtensions.AvCspBdh);
		keyValues.remove(AvPKIExtensions.AvCspBdh);

		bdsSpi.initSubjectPublicKey(keyValueEncBds);
		bdh.initSubjectPublicKey(keyValueEncBdh);
	}

	@Override
	protected void encodeParamsList(DerOutputStream out) throws IOException {
		// Both components write into one buffer, so the outer SEQUENCE holds the BDS parameters
		// and then the BDH parameters, which is the layout parseParamsList reads.
		DerOutputStream paramsList = new DerOutputStream();
		bdsSpi.encodeParamsList(paramsList);
		bdh.encodeParamsList(paramsList);

		out.write(DerValue.tag_Sequence, paramsList);
	}

	@Override
	protected void encodeParamsReference(DerOutputStream out) throws IOException {
		DerOutputStream tmp = new DerOutputStream();
		tmp.putOID(getParamSetOid());
		// The combined OID is written as an explicit context-specific [0] element.
		out.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0), tmp);
	}

	@Override
	public ObjectIdentifier getParamSetOid() {
		ObjectIdentifier result = null;
		// Выберем первый не нулевой OID
		ObjectIdentifier paramSetOID = bdsSpi.getParamSetOid();
		// The BDH component's OID is used only when the BDS component has none.
		if (paramSetOID == null) {
			paramSetOID = bdh.getParamSetOid();
		}

		if (paramSetOID == null){
			return result;
		}

		String paramSetOIDStr = paramSetOID.toString();
		String combinedKeyParamSetOIDStr = paramSetOIDStr.substring(0, paramSetOIDStr.length() - BDS_PARAMSET_OID.length());
		try {
			result = ObjectIdentifier.of(combinedKeyParamSetOIDStr);
		}
		catch(IOException e) {
			// getParamSetOid declares no checked exceptions, so a parse failure is rethrown as an
			// unchecked ProviderException that keeps the original as its cause.
			ProviderException e1 = new ProviderException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}
		
		return result;
	}
	
	@Override
	protected void encodeSubjectPublicKey(DerOutputStream out) throws IOException {
		DerOutputStream bdsOidKeyDerStr = new DerOutputStream();
		// Each component is written as a SEQUENCE of its algorithm OID followed by its own encoded
		// key. This matches the pairs that initSubjectPublicKey reads back.
		bdsOidKeyDerStr.putOID(bdsSpi.getAlgorithmOid());
		bdsSpi.encodeSubjectPublicKey(bdsOidKeyDerStr);
		
		DerOutputStream bdhOidKeyDerStr = new DerOutputStream();
		bdhOidKeyDerStr.putOID(bdh.getAlgorithmOid());
		bdh.encodeSubjectPublicKey(bdhOidKeyDerStr);

		DerOutputStream bdsSeqBdhSeq = new DerOutputStream();
		bdsSeqBdhSeq.write(DerValue.tag_Sequence, bdsOidKeyDerStr);
		bdsSeqBdhSeq.write(DerValue.tag_Sequence, bdhOidKeyDerStr);

		DerOutputStream bdsBdhSeq = new DerOutputStream();
		bdsBdhSeq.write(DerValue.tag_Sequence, bdsSeqBdhSeq);
		// The sequence of both pairs is placed in a BIT STRING, matching the tag check at the
		// start of initSubjectPublicKey.
		out.putBitString(bdsBdhSeq.toByteArray());
	}
	
	@Override
	public TemplateBuilder getCkTemplate() {
		TemplateBuilder tb = new TemplateBuilder();
		tb.append(CKA_CLASS, CKO_PUBLIC_KEY);
		tb.append(CKA_KEY_TYPE, getCkKeyType());
		// The template describes a session object, marked not to be stored on the token, that may
		// be used to verify and derive.
		tb.append(CKA_TOKEN, false);
		tb.append(CKA_DERIVE, true);
		tb.append(CKA_VERIFY, true);
		// значения ключей BDS и BDH
		tb.append(-1912602600L, bdsSpi.getKeyValue());
		tb.append(-1912602599L, bdh.getKeyValue());
		tb.append(getParamsCkAttributes());
		return tb;
	}
	
	public TemplateBuilder getParamsCkAttributes() {
		TemplateBuilder tb = new TemplateBuilder();
		ObjectIdentifier paramSetOid = getParamSetOid();
		// When a combined OID can be derived, only that reference is added. Otherwise each
		// component's explicit parameter attributes are appended, BDS first.
		if (paramSetOid != null) {
			// ссылка на набор параметров
			tb.append(-1912602606L, paramSetOid.toString());
		}
		else {
			tb.append(bdsSpi.getParameters().getCkTemplate());
			tb.append(bdh.getParameters().getCkTemplate());
		}
		return tb;
	}
	
	public PublicKeyBdsAbstr getBdsAbstr(){
		return this.bdsSpi;
	}
	
	public PublicKeyBdh getBdh(){
		return this.bdh;
	}
	
	@Override
	public void setRoundedBitsize(boolean isRoundedBitSize) {
		// The value is passed to both components, so their encodings use the same setting as the
		// wrapper.
		super.setRoundedBitsize(isRoundedBitSize);
		bdsSpi.setRoundedBitsize(isRoundedBitSize);
		bdh.setRoundedBitsize(isRoundedBitSize);
	}
	
	@Override
	public void setParamsValues(boolean isParamsValues) {
		super.setParamsValues(isParamsValues);
		bdsSpi.setParamsValues(isParamsValues);
		bdh.setParamsValues(isParamsValues);
	}
}
