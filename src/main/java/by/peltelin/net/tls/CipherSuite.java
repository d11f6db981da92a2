/*
 * Describes TLS cipher suites by their two-byte id together with the cipher, key, IV and MAC
 * parameters a connection needs. Known suites are shared constants. getInstance resolves either a
 * case-insensitive name or a wire id to one of them, and read takes the id from a stream. An
 * unknown id yields an instance with only the id set, whose toString prints UNKNOWN with the id in
 * hex. Equality depends on the id alone.
 */
package by.peltelin.net.tls;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

class CipherSuite {

	/**
	 * Suite with no cipher or MAC: both algorithm names are "null" and every size is zero.
	 */
	public static final CipherSuite TLS_NULL_WITH_NULL_NULL = new CipherSuite(
			"TLS_NULL_WITH_NULL_NULL", new byte[] { 0x00, 0x00 }, "null", 0,
			0, "null", 0, 0, null);

	/**
	 * Id 0x00,0xFF with the same empty parameters as the null suite.
	 */
	public static final CipherSuite TLS_EMPTY_RENEGOTIATION_INFO_SCSV = new CipherSuite(
			"TLS_EMPTY_RENEGOTIATION_INFO_SCSV", new byte[] { 0x00,
					(byte) 0xFF }, "null", 0, 0, "null", 0, 0, null);

	/**
	 * Substitution table handed to the suite below; getSBlock gives out copies of it.
	 */
	static final byte[] TLS_BDH_BDS_WITH_GOST28147_CFB_BHF_SBLOCK = new byte[] {
			0x0E, 0x0A, 0x0A, 0x05, 0x04, 0x07, 0x07, 0x01, 0x00, 0x07, 0x02,
			0x01, 0x07, 0x08, 0x08, 0x07, 0x03, 0x00, 0x07, 0x0E, 0x0E, 0x06,
			0x0D, 0x0C, 0x0F, 0x03, 0x00, 0x04, 0x0A, 0x03, 0x0F, 0x09, 0x09,
			0x0D, 0x09, 0x06, 0x01, 0x0D, 0x0E, 0x0B, 0x0A, 0x08, 0x0F, 0x08,
			0x08, 0x02, 0x04, 0x06, 0x0D, 0x0F, 0x0B, 0x0B, 0x03, 0x0A, 0x01,
			0x0E, 0x02, 0x06, 0x04, 0x03, 0x05, 0x0C, 0x0A, 0x05, 0x01, 0x05,
			0x0C, 0x02, 0x06, 0x04, 0x03, 0x0F, 0x05, 0x01, 0x03, 0x09, 0x0B,
			0x0E, 0x06, 0x0A, 0x08, 0x0C, 0x05, 0x0D, 0x09, 0x0B, 0x00, 0x02,
			0x07, 0x0E, 0x0E, 0x0A, 0x00, 0x09, 0x0B, 0x04, 0x06, 0x02, 0x06,
			0x0C, 0x0F, 0x01, 0x0C, 0x00, 0x0B, 0x09, 0x01, 0x0F, 0x0D, 0x0F,
			0x09, 0x08, 0x0C, 0x0B, 0x08, 0x00, 0x0C, 0x05, 0x02, 0x0D, 0x04,
			0x04, 0x0D, 0x07, 0x02, 0x00, 0x05, 0x03, };

	public static final CipherSuite TLS_BDH_BDS_WITH_GOST28147_CFB_BHF = new CipherSuite( // 0x0100
			"TLS_BDH_BDS_WITH_GOST28147_CFB_BHF", new byte[] { 0x01, 0x00 },
			"GOST_28147_89/CFB/NoPadding", 32, 8, "GOST_28147_89", 32, 4,
			TLS_BDH_BDS_WITH_GOST28147_CFB_BHF_SBLOCK);

	public static final CipherSuite TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT = new CipherSuite(
			"TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT", new byte[] {
					(byte) 0xFF, (byte) 0x17 }, "BelT/CTR/NoPadding", 32, 16,
			"BelT", 32, 8, null);

	private String name;

	private byte[] id;

	private String cipherAlg;

	private int keySize;

	private int ivSize;

	private String macAlg;

	private int macKeySize;

	private int macSize;

	private byte[] sBlock;

	/**
	 * The name is interned, and id and block are cloned, so later changes to the caller's arrays
	 * do not reach the suite; a null block leaves sBlock null.
	 */
	CipherSuite(String name, byte[] id, String cipherAlg, int keySize,
			int ivSize, String macAlg, int macKeySize, int macSize, byte[] block) {
		this.name = name.intern();
		this.id = id.clone();
		this.cipherAlg = cipherAlg;
		this.keySize = keySize;
		this.ivSize = ivSize;
		this.macAlg = macAlg;
		this.macKeySize = macKeySize;
		this.macSize = macSize;
		if (block != null) {
			this.sBlock = block.clone();
		}
	}

	/**
	 * Id-only instance for unknown suites; every other field keeps its default of null or zero.
	 */
	CipherSuite(byte[] id) {
		this.id = id.clone();
	}

	/**
	 * Returns a copy, so callers cannot alter the id that equals and getInstance compare.
	 */
	public byte[] getEncoded() {
		byte[] result = null;

		result = id.clone();

		return result;
	}

	public static CipherSuite read(InputStream is) throws IOException {
		DataInputStream dis = new DataInputStream(is);
		byte[] id = new byte[2];
		dis.readFully(id);
		CipherSuite result = getInstance(id);
		return result;
	}

	@Override
	public String toString() {
		if (name == null) {
			return "UNKNOWN {" + Util.toHexString(id, ',') + "}";
		} else {
			return name;
		}
	}

	/**
	 * Matching ignores case. Any other name throws IllegalArgumentException, and a null name
	 * throws NullPointerException.
	 */
	public static CipherSuite getInstance(String cipherSuiteName) {
		if (cipherSuiteName
				.equalsIgnoreCase(TLS_BDH_BDS_WITH_GOST28147_CFB_BHF.name)) {
			return TLS_BDH_BDS_WITH_GOST28147_CFB_BHF;
		} else if (cipherSuiteName
				.equalsIgnoreCase(TLS_EMPTY_RENEGOTIATION_INFO_SCSV.name)) {
			return TLS_EMPTY_RENEGOTIATION_INFO_SCSV;
		} else if (cipherSuiteName
				.equalsIgnoreCase(TLS_NULL_WITH_NULL_NULL.name)) {
			return TLS_NULL_WITH_NULL_NULL;
		} else if (cipherSuiteName
				.equalsIgnoreCase(TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT.name)) {
			return TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT;
		}

		throw new IllegalArgumentException("Unknown cipher suite: "
				+ cipherSuiteName + ".");
	}

	/**
	 * Two suites are equal when their ids match byte for byte, whatever their names.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CipherSuite))
			return false;
		return Arrays.equals(id, ((CipherSuite) obj).id);
	}

	/**
	 * Known ids return the shared constant, so these can be compared by identity; every other id
	 * gets a new instance.
	 */
	public static CipherSuite getInstance(byte[] id) {
		if (Arrays.equals(id, TLS_NULL_WITH_NULL_NULL.id)) {
			return TLS_NULL_WITH_NULL_NULL;
		}
		if (Arrays.equals(id, TLS_EMPTY_RENEGOTIATION_INFO_SCSV.id)) {
			return TLS_EMPTY_RENEGOTIATION_INFO_SCSV;
		}
		if (Arrays.equals(id, TLS_BDH_BDS_WITH_GOST28147_CFB_BHF.id)) {
			return TLS_BDH_BDS_WITH_GOST28147_CFB_BHF;
		}
		if (Arrays.equals(id, TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT.id)) {
			return TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT;
		}

		return new CipherSuite(id);
	}

	public String getCipherAlg() {
		return cipherAlg;
	}

	/**
	 * Builds "SignatureDual" and appends "/XXX/" plus the padding part when cipherAlg has at least
	 * three slash-separated parts. For example, "BelT/CTR/NoPadding" gives
	 * "SignatureDual/XXX/NoPadding", while "null" gives plain "SignatureDual". For an id-only
	 * suite, cipherAlg is null and split throws NullPointerException.
	 */
	public String getCipherDualAlg() {
		String[] parts = cipherAlg.split("/");
		String padding = parts.length > 2 ? parts[2] : null;
		String alg = "SignatureDual";
		if (padding != null) {
			alg += "/XXX/" + padding;
		}
		return alg;
	}

	public int getKeySize() {
		return keySize;
	}

	public int getIvSize() {
		return ivSize;
	}

	public String getMacAlg() {
		return macAlg;
	}

	public int getMacKeySize() {
		return macKeySize;
	}

	public int getMacSize() {
		return macSize;
	}

	/**
	 * Returns a copy, or null for suites built without a table.
	 */
	public byte[] getSBlock() {
		if (sBlock != null)
			return sBlock.clone();
		else
			return null;
	}

	public String getName() {
		return name;
	}
}
