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
public class KeyParamsListBdh implements Pkcs11KeyParamsList, PKCS11Constants, PeltelinExtensions {

	/**
	 * Parameter identifiers.
	 */
	public static final Integer PRM_L_INDEX = new Integer(0);
	public static final Integer PRM_R_INDEX = new Integer(1);
	public static final Integer PRM_P_INDEX = new Integer(2);
	public static final Integer PRM_G_INDEX = new Integer(3);
	public static final Integer PRM_N_INDEX = new Integer(4);
	public static final Integer PRM_Z_INDEX = new Integer(5);

	/**
	 * Token/Crypto API parameter values.
	 */
	public static final int PRM_N_TOKEN_VALUE = 256;

	/**
	 * Map to build correlation between the parameter OID and its numeric identifier.
	 */
	private static final Map<ObjectIdentifier, Integer> oidIndexMap = new HashMap<ObjectIdentifier, Integer>();

	/**
	 * Fill the OID map.
	 */
	static {
		oidIndexMap.put(AvPKIExtensions.AvCspPrmBdh_R, PRM_R_INDEX);
		oidIndexMap.put(AvPKIExtensions.AvCspPrmBdh_L, PRM_L_INDEX);
		oidIndexMap.put(AvPKIExtensions.AvCspPrmBdh_Z, PRM_Z_INDEX);
		oidIndexMap.put(AvPKIExtensions.AvCspPrmBdh_P, PRM_P_INDEX);
		oidIndexMap.put(AvPKIExtensions.AvCspPrmBdh_G, PRM_G_INDEX);
	}

	/**
	 * The private parameter fields.
	 */
	private int prm_l;
	private int prm_r;
	private int prm_n;
	private byte[] prm_p;
	private byte[] prm_g;
	private byte[] prm_z;

	/**
	 * A default constructor. Does nothing.
	 * 
	 * @see #set(Map)
	 */
	public KeyParamsListBdh() {
	}

	/**
	 * Creates parameters using given parameter map.
	 * 
	 * @param params
	 *            the params.
	 */
	public KeyParamsListBdh(Map<Integer, Object> params) {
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
			if (i == PRM_L_INDEX.intValue() || i == PRM_R_INDEX.intValue() || i == PRM_N_INDEX.intValue()) {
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
	 * Encodes the private contents (see {@link KeyParamsListBdh#encodeParams(DerOutputStream)}) to the output stream as an ASN.1 sequence.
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
		byte[] prm_g_clone = prm_g.clone();
		AttributeConverter.reverse(prm_g_clone);
		KeyParametersDerEncoder.putImplicitInteger(out, PRM_G_INDEX, prm_g_clone);
		KeyParametersDerEncoder.putImplicitInteger(out, PRM_N_INDEX, prm_n);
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
			tmp = params.get(PRM_G_INDEX);
			prm_g = (byte[]) tmp;
			tmp = params.get(PRM_N_INDEX);
			if (tmp == null) {
				prm_n = PRM_N_TOKEN_VALUE;
			} else {
				prm_n = ((Integer) tmp).intValue();
			}
			if (prm_n != PRM_N_TOKEN_VALUE) {
				throw new ProviderException("Unsupported parameter N value.");
			}
			tmp = params.get(PRM_Z_INDEX);
			prm_z = (byte[]) tmp;
			params.remove(PRM_L_INDEX);
			params.remove(PRM_R_INDEX);
			params.remove(PRM_P_INDEX);
			params.remove(PRM_G_INDEX);
			params.remove(PRM_N_INDEX);
			params.remove(PRM_Z_INDEX);
		} catch (ClassCastException ex) {
			throw new ProviderException("Invalid BDH parameter type.");
		}
	}

	/**
	 * Composes the Token/Crypto API template from the private fields.
	 * 
	 * @return Token/Crypto API template.
	 */
	public TemplateBuilder getCkTemplate() {
		TemplateBuilder tb = new TemplateBuilder();
		// vendor-defined BDH parameter attributes: L, R, P, G, Z
		tb.append(-1912602605L, prm_l);
		tb.append(-1912602604L, prm_r);
		tb.append(-1912602603L, prm_p.clone());
		tb.append(-1912602602L, prm_g.clone());
		if (prm_z != null) {
			tb.append(-1912602601L, prm_z.clone());
		}
		return tb;
	}

	public int getPrmL() {
		return prm_l;
	}

	public int getPrmR() {
		return prm_r;
	}

	public byte[] getPrmP() {
		return prm_p;
	}

	public byte[] getPrmG() {
		return prm_g;
	}

	public void setPrmL(int prm_l) {
		this.prm_l = prm_l;
	}

	public void setPrmR(int prm_r) {
		this.prm_r = prm_r;
	}

	public void setPrmP(byte[] prm_p) {
		this.prm_p = prm_p;
	}

	public void setPrmG(byte[] prm_g) {
		this.prm_g = prm_g;
	}

}
