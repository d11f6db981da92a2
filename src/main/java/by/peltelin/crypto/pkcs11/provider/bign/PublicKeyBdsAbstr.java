/*
 * Holds a public key for a PKCS#11 token as a raw key value plus domain parameters, given either
 * as an explicit parameter map or as a parameter-set OID. The parse hooks (parseParamsList,
 * initParameters, initSubjectPublicKey) fill these fields from DER, and the encode hooks write
 * them back as context tag [0] parameters and a BIT STRING. When only the OID is known,
 * getParameters loads the parameter set from the token once and caches it. The rounded-bit-size
 * flag set while parsing decides how encodeSubjectPublicKey writes the key bits. getCkTemplate
 * turns the same state into the attribute template that destroy uses to find the token object.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.AttributeConverter;
import by.peltelin.crypto.pkcs11.provider.KeyParamsListBds;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Factory;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.PublicKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.provider.Destroyable;

import java.io.IOException;
import java.math.BigInteger;
import java.security.ProviderException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import sun.security.util.BitArray;
import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

abstract class PublicKeyBdsAbstr extends PublicKeyAbstr implements Destroyable, BignExtensions {

	private static final long serialVersionUID = -1132100948101302343L;


	/**
	 * Explicit parameter set; stays null until supplied, parsed, or loaded from the token by
	 * getParameters.
	 */
	private KeyParamsListBds params;

	private ObjectIdentifier paramsOid;

	private byte[] keyValue;


	protected PublicKeyBdsAbstr(long virtualSlotId) {
		super(virtualSlotId);
	}


	/**
	 * The key value is cloned, so later changes to the caller's array do not reach this key.
	 */
	protected PublicKeyBdsAbstr(long virtualSlotId, KeyParamsListBds params, byte[] keyValue, byte[] id) {
		super(virtualSlotId, id);
		this.params = params;
		if (keyValue != null) {
			this.keyValue = keyValue.clone();
		}
	}


	protected PublicKeyBdsAbstr(long virtualSlotId, ObjectIdentifier paramsOid, byte[] keyValue, byte[] id) {
		super(virtualSlotId, id);
		this.paramsOid = paramsOid;
		if (keyValue != null) {
			this.keyValue = keyValue.clone();
		}
	}


	/**
	 * When params is null, the set is looked up by paramsOid on the token of this key's virtual
	 * slot and then cached, so later calls skip the token. ProviderException passes through
	 * unchanged, and any other exception is wrapped with its cause kept.
	 */
	public KeyParamsListBds getParameters() {
		if (this.params == null) {
			Map<Integer, Object> params = null;
			try {
				Pkcs11KeyStore token = new Pkcs11KeyStore(Pkcs11Factory.getInstance().getVirtualToken(getVirtualSlotId()));				
				params = token.getParamSet(getCkKeyType(), BignUtils.wrapParametersOid(paramsOid));
			} catch (ProviderException e) {
				throw e;
			} catch (Exception e) {
				ProviderException e1 = new ProviderException(e.getMessage());
				e1.initCause(e);
				throw e1;
			}
			this.params = new KeyParamsListBds(params);
		}
		return this.params;
	}


	@Override
	protected void parseParamsList(DerValue publicKeyParameters) throws IOException {
		DerInputStream inDer = publicKeyParameters.toDerInputStream();
		Map<Integer, Object> params = new HashMap<Integer, Object>();

		parseParamSetAbstr(inDer, params);

		initParameters(params);
	}


	/**
	 * Elements must be tagged [0], [1], [2] and so on, in order and with no gaps; a second element
	 * tagged [2] fails. The L and R entries become Integers, so content bytes 01 00 give 256.
	 * Every other entry keeps its bytes, after AttributeConverter.reverse is applied to them.
	 */
	protected void parseParamSetAbstr(DerInputStream in, Map<Integer, Object> paramSet) throws IOException {
		int i = 0;
		while (in.available() != 0) {
			DerValue paramDer = in.getDerValue();
			if (paramDer.tag != DerValue.createTag(DerValue.TAG_CONTEXT, false, (byte) i)) {
				throw new IOException(MessageFormat.format("Parameter tag is not a [{0}].", i));
			}

			byte[] paramData = paramDer.getDataBytes();
			Object param = null;
			if (i == KeyParamsListBds.PRM_L_INDEX.intValue() || i == KeyParamsListBds.PRM_R_INDEX.intValue()) {
				param = Integer.valueOf(new BigInteger(paramData).intValue());
			} else {
				AttributeConverter.reverse(paramData);
				param = paramData;
			}

			paramSet.put(Integer.valueOf(i), param);
			i++;
		}
	}


	@Override
	protected void initParameters(Map<Integer, Object> params) throws IOException {
		this.params = new KeyParamsListBds(params);
	}


	@Override
	protected void initParameters(ObjectIdentifier paramsOid) {
		this.paramsOid = paramsOid;
	}


	@Override
	protected void initSubjectPublicKey(DerValue subjectPublicKey) throws IOException {
		if (subjectPublicKey.tag != DerValue.tag_BitString) {
			throw new IOException("SubjectPublicKey tag is not a BIT STRING.");
		}

		/* Store used bits number */
		DerInputStream test = subjectPublicKey.data;
		// The first content byte of a DER BIT STRING counts the unused bits in its last byte.
		int unusedBitsLength = test.peekByte();
		byte[] keyValueTmp = subjectPublicKey.getBitString();
		// Zero unused bits means the key fills whole bytes. Otherwise, for example with 3 unused
		// bits, the bits are shifted by 3 and the flag records an unaligned size for re-encoding.
		if (unusedBitsLength == 0) {
			setRoundedBitsize(true);
		} else {
			AttributeConverter.shiftRight(keyValueTmp, unusedBitsLength); /* Shift used bits to the most significant byte */
			setRoundedBitsize(false);
		}

		keyValue = keyValueTmp;
	}


	@Override
	protected void encodeParamsList(DerOutputStream out) throws IOException {
		DerOutputStream paramsList = new DerOutputStream();
		getParameters().encode(paramsList);
		/*$
		 * parameters [0] ANY DEFINED BY publicKey OPTIONAL
		 * $*/
		out.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), paramsList);
	}


	@Override
	protected void encodeParamsReference(DerOutputStream out) throws IOException {
		DerOutputStream tmp = new DerOutputStream();
		tmp.putOID(getParamSetOid());

		/*$
		 * parameters [0] ANY DEFINED BY publicKey OPTIONAL
		 * $*/		
		out.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), tmp);
	}


	@Override
	protected void encodeSubjectPublicKey(DerOutputStream out) throws IOException {
		// Works on a copy so the shift below leaves the stored key unchanged.
		byte[] keyValueClone = keyValue.clone();
		if (isRoundedBitSize) {
			/* DER from BitArray sets number of unused bits to zero. Use putBitString instead. */
			out.putBitString(keyValueClone);
		} else {
			/* Shift used bits to less significant byte */
			KeyParamsListBds paramsList = getParameters();
			if (paramsList == null) {
				throw new IOException("Public key paramaters list is null.");
			}
			// Re-aligns the bits using the L parameter as the bit length, so the BitArray writes
			// exactly L bits with the matching unused-bit count.
			AttributeConverter.shiftLeft(keyValueClone, AttributeConverter.getOffset(keyValueClone, paramsList.getPrmL()));
			out.putUnalignedBitString(new BitArray(paramsList.getPrmL(), keyValueClone));
		}
	}


	@Override
	public TemplateBuilder getCkTemplate() {
		TemplateBuilder tb = new TemplateBuilder();

		// Common attributes
		tb.append(0L, 2L); // CKA_CLASS = CKO_PUBLIC_KEY
		tb.append(256L, getCkKeyType()); // CKA_KEY_TYPE

		// Public attributes
		tb.append(1L, true); // CKA_TOKEN
		tb.append(262L, true); // CKA_WRAP
		tb.append(266L, true); // CKA_VERIFY
		tb.append(17L, keyValue.clone()); // CKA_VALUE
		
		// BIGN attributes
		tb.append(getParamsCkAttributes());

		return tb;
	}

	public TemplateBuilder getParamsCkAttributes() {
		TemplateBuilder tb = new TemplateBuilder();
		// A known OID is written as a reference; only without one are the explicit parameters
		// expanded, which may load them from the token.
		if (paramsOid != null) {
			tb.append(-1911554046L, BignUtils.wrapParametersOid(paramsOid));
		} else {
			tb.append(getParameters().getCkTemplate());
		}
		return tb;
	}


	@Override
	public ObjectIdentifier getParamSetOid() {
		return paramsOid;
	}


	public byte[] getKeyValue() {
		return keyValue != null ? keyValue.clone() : null;
	}
	
	/**
	 * The token object is matched by the full template, including the key value and parameter
	 * attributes.
	 */
	public void destroy() {
		Pkcs11Tool.destroyObject(getVirtualSlotId(), getCkTemplate());
	}

}
