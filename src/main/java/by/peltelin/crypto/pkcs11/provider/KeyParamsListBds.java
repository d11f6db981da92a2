package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.PeltelinExtensions;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.IOException;
import java.math.BigInteger;
import java.security.ProviderException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

/**
 * Class to store domain parameters.
 */
public class KeyParamsListBds implements Pkcs11KeyParamsList, PKCS11Constants, PeltelinExtensions {

	/**
	 * Parameter identifiers.
	 */
	public static final Integer PRM_L_INDEX = new Integer(0);
	public static final Integer PRM_R_INDEX = new Integer(1);
	public static final Integer PRM_P_INDEX = new Integer(2);
	public static final Integer PRM_Q_INDEX = new Integer(3);
	public static final Integer PRM_A_INDEX = new Integer(4);
	public static final Integer PRM_H_INDEX = new Integer(5);
	public static final Integer PRM_Z_INDEX = new Integer(6);

	/**
	 * Map to build correlation between the parameter OID and its numeric identifier.
	 */
	private static final Map<ObjectIdentifier, Integer> oidIndexMap = new HashMap<ObjectIdentifier, Integer>();

	/**
	 * Fill the OID map.
	 */
	static {
		oidIndexMap.put(AvPKIExtensions.AvCspPrmBds_R, PRM_R_INDEX);
		oidIndexMap.put(AvPKIExtensions.AvCspPrmBds_L, PRM_L_INDEX);
		oidIndexMap.put(AvPKIExtensions.AvCspPrmBds_Z, PRM_Z_INDEX);
		oidIndexMap.put(AvPKIExtensions.AvCspPrmBds_P, PRM_P_INDEX);
		oidIndexMap.put(AvPKIExtensions.AvCspPrmBds_Q, PRM_Q_INDEX);
		oidIndexMap.put(AvPKIExtensions.AvCspPrmBds_A, PRM_A_INDEX);
		oidIndexMap.put(AvPKIExtensions.AvCspPrmBds_H, PRM_H_INDEX);
	}

	/**
	 * The private parameter fields.
	 */
	private int prm_l;
	private int prm_r;
	private byte[] prm_p;
	private byte[] prm_q;
	private byte[] prm_a;
	private byte[] prm_h;
	private byte[] prm_z;

	/**
	 * A default constructor. Does nothing.
	 * 
	 * @see #set(Map)
	 */
	public KeyParamsListBds() {
	}

	/**
	 * Creates parameters using given parameter map.
	 * 
	 * @param params
	 *            the params.
	 */
	public KeyParamsListBds(Map<Integer, Object> params) {
		set(params);
	}

	/**
	 * Decodes parameters from the input stream. The input stream may hold last part of the common parameters object.
	 * 
	 * @param in
	 *            the input.
	 * @param paramSet
	 *            the parameters.
	 * @throws IOException
	 *             on any problem.
	 */
	public static void decodeParams(DerInputStream in, Map<Integer, Object> paramSet) throws IOException {
		int i = 0;
		while (in.available() != 0) {
			DerValue paramDer = in.getDerValue();
			if (paramDer.tag != DerValue.createTag((byte) 0x80, false, (byte) i)) {
				throw new IOException(MessageFormat.format("Parameter tag is not a [{0}].", i));
			}
			byte[] paramData = paramDer.getDataBytes();
			Object param;
			if (i == PRM_L_INDEX.intValue() || i == PRM_R_INDEX.intValue()) {
				param = new Integer(new BigInteger(paramData).intValue());
			} else {
				AttributeConverter.reverse(paramData);
				param = (Object) paramData;
			}
			paramSet.put(new Integer(i), param);
			i++;
		}
	}

	/**
	 * Decodes parameters from the input stream. The input stream may hold just domain parameters.
	 * 
	 * @param in
	 *            the input.
	 * @param paramSet
	 *            the parameters.
	 * @throws IOException
	 *             on any problem.
	 */
	public static void decodeDomainParams(DerInputStream in, Map<Integer, Object> paramSet) throws IOException {
		DerValue[] values = in.getSequence(1);
		for (DerValue value : values) {
			DerInputStream data = value.toDerInputStream();
			ObjectIdentifier oid = data.getOID();
			if (oidIndexMap.containsKey(oid)) {
				DerValue derValue = data.getDerValue();
				byte[] paramData = derValue.getDataBytes();
				Integer index = oidIndexMap.get(oid);
				if (derValue.tag == DerValue.tag_Integer) {
					paramSet.put(index, new Integer(new BigInteger(paramData).intValue()));
				} else {
					AttributeConverter.reverse(paramData);
					paramSet.put(index, (Object) paramData);
				}
			}
		}
	}

	/**
	 * Encodes the private contents (see {@link KeyParamsListBds#encodeParams(DerOutputStream)}) to the output stream as an ASN.1 sequence.
	 * 
	 * @param out
	 *            the output stream.
	 * @throws IOException
	 *             on any problem.
	 */
	public void encode(DerOutputStream out) throws IOException {
		DerOutputStream params = new DerOutputStream();
		encodeParams(params);
		out.write(DerValue.tag_Sequence, params);
	}

	/**
	 * Encodes private fields as ASN.1 contents (without common sequence tag) to the output stream.
	 * 
	 * @param out
	 *            the output stream.
	 * @throws IOException
	 *             on any problem.
	 */
	private void encodeParams(DerOutputStream out) throws IOException {
		KeyParametersDerEncoder.putImplicitInteger(out, PRM_L_INDEX, prm_l);
		KeyParametersDerEncoder.putImplicitInteger(out, PRM_R_INDEX, prm_r);
		byte[] prm_p_clone = prm_p.clone();
		AttributeConverter.reverse(prm_p_clone);
		KeyParametersDerEncoder.putImplicitInteger(out, PRM_P_INDEX, prm_p_clone);
		byte[] prm_q_clone = prm_q.clone();
		AttributeConverter.reverse(prm_q_clone);
		KeyParametersDerEncoder.putImplicitInteger(out, PRM_Q_INDEX, prm_q_clone);
		byte[] prm_a_clone = prm_a.clone();
		AttributeConverter.reverse(prm_a_clone);
		KeyParametersDerEncoder.putImplicitInteger(out, PRM_A_INDEX, prm_a_clone);
		byte[] prm_h_clone = prm_h.clone();
		AttributeConverter.reverse(prm_h_clone);
		KeyParametersDerEncoder.putImplicitInteger(out, PRM_H_INDEX, prm_h_clone);
	}

	/**
	 * Fill parameters using given map.
	 * 
	 * @param params
	 *            the parameters.
	 */
	@Override
	public void set(Map<Integer, Object> params) {
		try {
			Object tmp = params.get(PRM_L_INDEX);
			prm_l = ((Integer) tmp).intValue();
			tmp = params.get(PRM_R_INDEX);
			prm_r = ((Integer) tmp).intValue();
			tmp = params.get(PRM_P_INDEX);
			prm_p = (byte[]) tmp;
			tmp = params.get(PRM_Q_INDEX);
			prm_q = (byte[]) tmp;
			tmp = params.get(PRM_A_INDEX);
			prm_a = (byte[]) tmp;
			tmp = params.get(PRM_H_INDEX);
			prm_h = (byte[]) tmp;
			tmp = params.get(PRM_Z_INDEX);
			prm_z = (byte[]) tmp;
			params.remove(PRM_L_INDEX);
			params.remove(PRM_R_INDEX);
			params.remove(PRM_P_INDEX);
			params.remove(PRM_Q_INDEX);
			params.remove(PRM_A_INDEX);
			params.remove(PRM_H_INDEX);
			params.remove(PRM_Z_INDEX);
		} catch (ClassCastException ex) {
			throw new ProviderException("Invalid BDS parameter type.");
		}
	}

	/**
	 * Composes the Token/Crypto API template from the private fields.
	 * 
	 * @return Token/Crypto API template.
	 */
	public TemplateBuilder getCkTemplate() {
		TemplateBuilder tb = new TemplateBuilder();
		// vendor-defined BDS parameter attributes: L, R, P, Q, A, H, Z
		tb.append(-1912602620L, prm_l);
		tb.append(-1912602619L, prm_r);
		tb.append(-1912602618L, prm_p.clone());
		tb.append(-1912602617L, prm_q.clone());
		tb.append(-1912602616L, prm_a.clone());
		tb.append(-1912602614L, prm_h.clone());
		if (prm_z != null) {
			tb.append(-1912602615L, prm_z.clone());
		}
		return tb;
	}

	public int getPrmL() {
		return prm_l;
	}

	public int getPrmR() {
		return prm_r;
	}

}
