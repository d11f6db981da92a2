/*
 * Exports a token-held private key as a password-encrypted, DER-encoded EncryptedPrivateKeyInfo,
 * and imports such an encoding back onto the token as a new private key object. Encryption derives
 * a key from the password with BelPBKDF and creates it as a temporary secret key, then wraps and
 * re-decrypts the private key to get its raw value, converts that value to the encoded form and
 * builds a PrivateKeyInfo. It then encrypts that structure and appends a MAC. Decryption parses
 * the same layout, derives the same key from the stored salt, iteration count and
 * substitution-block OID, checks the MAC, converts the value back and creates a token object. Both
 * directions run through LoginController.doReleasableAction and share one Pkcs11Common, whose
 * virtual slot selects the token for every cryptoki and session call.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.PeltelinExtensions;
import by.peltelin.crypto.pkcs11.provider.AttributeConverter;
import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.pkcs11.provider.KeyPairGeneratorAbstr;
import by.peltelin.crypto.pkcs11.provider.KeyParamsListBds;
import by.peltelin.crypto.pkcs11.provider.KeyParamsListCompoundBds;
import by.peltelin.crypto.pkcs11.provider.LoginController;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Common;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Factory;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Session;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.PrivateKeyHandleWrapper;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.provider.BelPBEWithGOST28147ECBParameterSpec;
import by.peltelin.crypto.provider.Pkcs11SlotIntf;
import by.peltelin.crypto.provider.PrivateKey;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.parameters.AvBhfParameter;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.ProviderException;
import java.util.Map;

import sun.security.util.BitArray;
import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

/**
 * Implementing PKCS11Constants makes the CKA_, CKO_ and related names usable unqualified
 * throughout the class.
 */
public class EncryptedPrivateKeyInfo implements Pkcs11SlotIntf, BignExtensions, PKCS11Constants, PeltelinExtensions {
	/**
	 * Number of trailing bytes in the encrypted data that hold the MAC; decryptKeyAndVerifyMac
	 * splits the octet string at length minus this value.
	 */
	private static final int MAC_LENGTH = 4;
	/**
	 * Iteration count written into every new encoding; decryption instead uses whatever count the
	 * parsed encoding carries.
	 */
	private static final int DEFAULT_ROUNDS = 2000;
	/**
	 * Holds the virtual slot id and supplies the cryptoki and session that every token call in
	 * this instance uses, so the slot must be set before any encrypt or decrypt work starts.
	 */
	private final Pkcs11Common pkcs11Common = new Pkcs11Common(true);
	private PrivateKey privKey;
	/**
	 * Handle of the key being exported; when absent it is looked up once in wrapPkcs8Inner and
	 * then reused by later encrypt calls.
	 */
	private PrivateKeyHandleWrapper pkhw;
	/**
	 * Set only by the byte[] constructor, and required by decrypt and decryptWrapped.
	 */
	private byte[] privKeyEnc;

	/**
	 * Constructor for the export direction: it accepts only this provider's PrivateKey type and
	 * copies its virtual slot into pkcs11Common.
	 */
	public EncryptedPrivateKeyInfo(java.security.PrivateKey privKey)
			throws InvalidKeyException {
		if (privKey == null) {
			throw new InvalidKeyException("Private key is null.");
		}

		if (!(privKey instanceof PrivateKey)) {
			throw new InvalidKeyException("Invalid private key instance.");
		}

		this.privKey = (PrivateKey) privKey;
		setVirtualSlotId(this.privKey.getVirtualSlotId());
	}

	/**
	 * Export constructor for a caller that already knows the token handle, which skips the
	 * id-and-label search in wrapPkcs8Inner.
	 */
	public EncryptedPrivateKeyInfo(PrivateKeyHandleWrapper pkhw)
			throws InvalidKeyException {
		if (pkhw == null || pkhw.getPrivateKey() == null) {
			throw new InvalidKeyException("Private key is null.");
		}

		this.pkhw = pkhw;
		this.privKey = pkhw.getPrivateKey();
		setVirtualSlotId(privKey.getVirtualSlotId());
	}

	/**
	 * Import constructor: it leaves privKey unset, so encrypt fails on such an instance, and it
	 * does not set a virtual slot, so a caller needing a specific slot must call setVirtualSlotId
	 * before decrypting.
	 */
	public EncryptedPrivateKeyInfo(byte[] privKeyEnc)
			throws InvalidKeyException {
		if (privKeyEnc == null) {
			throw new InvalidKeyException("Encrypted private key data is null.");
		}

		this.privKeyEnc = privKeyEnc;
	}

	/**
	 * Encrypts the private key into an EncryptedPrivateKeyInfo encoding.
	 */
	public byte[] encrypt(String password) {
		byte[] result = null;

		// A null password stays null here and is passed unchanged into key derivation.
		byte[] passwordBytes = getPasswordBytes(password);
		result = encrypt(passwordBytes);

		return result;
	}

	/**
	 * Converts the password to UTF-8 bytes and returns null for a null password; the checked
	 * encoding exception is rethrown as a ProviderException with the original as its cause.
	 */
	private static final byte[] getPasswordBytes(String password) {
		byte[] result = null;
		try {
			if (password != null) {
				result = password.getBytes("UTF-8");
			}
			return result;
		} catch (UnsupportedEncodingException e) {
			ProviderException e1 = new ProviderException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}
	}

	public byte[] encrypt(byte[] password) {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".encrypt(password)");
		}
		byte[] result = null;

		// Rejects instances built from encrypted bytes, since those have no key to export.
		if (privKey == null)
			throw new ProviderException("Private key is null.");

		result = wrapPkcs8(password);

		return result;
	}

	private byte[] wrapPkcs8(final byte[] password) {
		// The real work runs inside LoginController.doReleasableAction with this instance's
		// pkcs11Common, so it uses that object's slot and session.
		return (byte[]) LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() {
			public Object doAction() throws PKCS11Exception {
				return wrapPkcs8Inner(password);
			}
		});
	}

	private byte[] wrapPkcs8Inner(byte[] password) throws PKCS11Exception {
		if (Util.isDebug()) {
			Util.log("vsi: " + privKey.getVirtualSlotId());
		}
		// Re-applies the key's slot right before token access, so the session obtained below
		// belongs to the token that holds the key.
		setVirtualSlotId(privKey.getVirtualSlotId());

		// Finds the key by class, id and label only on the first call; the resulting wrapper is
		// stored in pkhw for later calls.
		if (pkhw == null) {
			long privKeyHandle = getPrivateKeyHandle(getCryptoki(),
					getSession(), privKey);
			pkhw = new PrivateKeyHandleWrapper(privKeyHandle, privKey);
		}

		if (Util.isDebug()) {
			Util.log("private key handle: " + pkhw.getHandle());
		}

		PKCS11 pkcs11 = getCryptoki();
		Pkcs11Session session = getSession();
		// A fresh 8-byte salt from the token's generator makes each export derive a different
		// encryption key, even when the password is the same.
		byte[] salt = new byte[8];
		pkcs11.C_GenerateRandom(session.getSessionId(), salt);
		BelPBEWithGOST28147ECBParameterSpec spec = new BelPBEWithGOST28147ECBParameterSpec(
				salt, DEFAULT_ROUNDS, AvPKIExtensions.AvCSPOidGostSubstMailgov);
		if (Util.isDebug()) {
			Util.log("pbeKeySpec=" + spec);
		}
		// The derived key is a session object; the try/finally that follows destroys it whether
		// the steps below succeed or throw.
		long pbeKeyHandle = generatePBEKey(pkcs11Common, password, spec);
		byte[] epki = null;
		byte[] encrypedData = null;
		try {
			// wrap key
			byte[] wrappedKeyValue = wrapKey(pkcs11, session, pbeKeyHandle);
			byte[] decryptedKey = decryptKey(pkcs11, session, pbeKeyHandle,
					wrappedKeyValue);

			// build PrivateKeyInfo
			long keyTypeLong = Pkcs11Tool.getAttributeValueLong(pkcs11, session,
					pkhw.getHandle(), CKA_KEY_TYPE);
			// intValue keeps the low 32 bits, so the key type compares equal to the negative int
			// constants whether the token returns it sign-extended or as an unsigned long.
			int keyType = new Long(keyTypeLong).intValue();
			byte[] oidParams = Pkcs11Tool.getAttributeValueBLOB(pkcs11, session,
					pkhw.getHandle(), getParamsAttribute(keyType));

			if (Util.isDebug()) {
				Util.log("oidParams: " + ByteArrayUtil.toHexString(oidParams));
			}

			Pkcs11KeyStore pkcs11KeyStore = new Pkcs11KeyStore(
					Pkcs11Factory.getInstance()
							.getVirtualToken(getVirtualSlotId()));
			// pkcs11 -> csp
			byte[] keyValue = null;
			// Bign values pass through unchanged; compound and other types are re-encoded as bit
			// strings whose lengths come from the key's parameter set, looked up in the virtual
			// token's key store.
			if (isBign(keyType)) {
				keyValue = decryptedKey;
			} else if (isCompound(keyType)) {
				byte[] paramSet = pkcs11KeyStore.getParamSetEncoded(keyType,
						oidParams);
				KeyParamsListCompoundBds compoundParams;
				// The parameter encoding read from the key decides the decoder:
				// BignUtils.isBelOidParams selects decodeParams, and any other encoding is decoded
				// as domain parameters.
				if (BignUtils.isBelOidParams(oidParams)) {
					compoundParams = KeyParamsListCompoundBds
							.decodeParams(paramSet);
				} else {
					compoundParams = KeyParamsListCompoundBds
							.decodeDomainParams(paramSet);
				}

				// The compound value is a DER sequence of two integers, and each one is aligned to
				// its own parameter length.
				keyValue = p11ToCspCompound(decryptedKey, compoundParams);
			} else {
				// Non-compound, non-Bign types use a single parameter map, and its prmR sets the
				// bit length of the output.
				Map<Integer, Object> paramSet = pkcs11KeyStore.getParamSet(
						keyType, oidParams);
				KeyParamsListBds bdsParams = new KeyParamsListBds(paramSet);
				keyValue = p11ToCsp(decryptedKey, bdsParams);
			}

			if (Util.isDebug()) {
				Util.log("key value length: " + keyValue.length);
			}
			// The stored parameter bytes are written verbatim into the AlgorithmIdentifier, so
			// decryption can copy them straight back into the attribute they came from.
			byte[] keyInfo = encodePrivateKeyInfo(keyType, keyValue, oidParams);

			if (Util.isDebug()) {
				Util.log("PrivateKeyInfo length: " + keyInfo.length);
			}

			// The MAC is computed over the plaintext PrivateKeyInfo, and the same PBE key is used
			// for both encryption and MAC.
			encrypedData = encryptKeyAndMac(pkcs11, session, keyInfo,
					pbeKeyHandle);
		} catch (PKCS11Exception e) {
			// Token errors propagate unchanged, while parse and token-layer errors become
			// ProviderException; in every case the finally block still runs.
			throw e;
		} catch (IOException e) {
			throw new ProviderException(e.getMessage(), e);
		} catch (TokenException e) {
			throw new ProviderException(e.getMessage(), e);
		} finally {
			// destroy pbe key
			try {
				if (Util.isDebug()) {
					Util.log("destroying PBE key handle: " + pbeKeyHandle);
				}
				getCryptoki().C_DestroyObject(getSession().getSessionId(),
						pbeKeyHandle);
			} catch (PKCS11Exception e) {
				// A failure to destroy the PBE key is only logged in debug mode and does not
				// replace the result or the original exception.
				if (Util.isDebug()) {
					Util.log("error destroying pbe key");
					e.printStackTrace();
				}
			}
		}
		// encode EncryptedPrivateKeyInfo
		epki = encodeEncryptedPrivateKeyInfo(spec, encrypedData);
		if (Util.isDebug()) {
			Util.log("EncryptedPrivateKeyInfo: " + ByteArrayUtil.toHexString(epki));
		}

		return epki;
	}

	/**
	 * Chooses the attribute holding the parameter encoding: 384L for Bign keys and the vendor
	 * attribute for all other types, matching the attributes buildUnwrappedPrivateKeyTemplate
	 * writes on import.
	 */
	private long getParamsAttribute(int keyType) {
		return isBign(keyType) ? 384L : -1911554046L;
	}

	/**
	 * Exactly two key types count as compound; their value is a pair of integers rather than a
	 * single one.
	 */
	private static boolean isCompound(int keyType) {
		return keyType == -1911554040
				|| keyType == -1911554039;
	}

	/**
	 * Produces SEQUENCE { SEQUENCE { algorithm OID, SEQUENCE { OCTET STRING salt, INTEGER
	 * iterations, OID substitution block } }, OCTET STRING ciphertext followed by the MAC }, which
	 * is the layout doUnwrapKey and parsePBEParams read back.
	 */
	private byte[] encodeEncryptedPrivateKeyInfo(
			BelPBEWithGOST28147ECBParameterSpec spec, byte[] encrypedData) {
		try {
			DerOutputStream dos = new DerOutputStream();
			DerOutputStream algid = new DerOutputStream();
			algid.putOID(AvPKIExtensions.AvCSPBelPBEGost2814789ECB);
			DerOutputStream params = new DerOutputStream();
			params.putOctetString(spec.getSalt());
			params.putInteger(spec.getIterationCount());
			// putOID is called on the substitution block without a null check; the specs built in
			// wrapPkcs8Inner always carry one.
			params.putOID(spec.getSubstBlock());
			algid.write(DerValue.tag_Sequence, params);
			dos.write(DerValue.tag_Sequence, algid);
			dos.putOctetString(encrypedData);
			DerOutputStream temp = new DerOutputStream();
			temp.write(DerValue.tag_Sequence, dos);
			return temp.toByteArray();
		} catch (IOException e) {
			ProviderException pe = new ProviderException(
					"unable to encode EncryptedPrivateKeyInfo");
			pe.initCause(e);
			throw pe;
		}
	}

	/**
	 * Returns the ciphertext of keyInfo followed by its MAC, both produced with the PBE key;
	 * decryption relies on the MAC being the last MAC_LENGTH bytes, so a round trip needs the sign
	 * output to be exactly that long.
	 */
	private byte[] encryptKeyAndMac(PKCS11 pkcs11, Pkcs11Session session,
			byte[] keyInfo, long pbeKeyHandle) throws PKCS11Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// generate mac
		CK_MECHANISM macMech = new CK_MECHANISM();
		// The same mechanism value serves for C_Sign here and for C_Verify in
		// decryptKeyAndVerifyMac.
		macMech.mechanism = -1911554034L;
		if (Util.isDebug()) {
			Util.log("generating mac");
		}
		pkcs11.C_SignInit(session.getSessionId(), macMech, pbeKeyHandle);
		// The MAC is computed first, over the plaintext, before encryption runs on the same
		// session.
		byte[] mac = pkcs11.C_Sign(session.getSessionId(), keyInfo);
		if (Util.isDebug()) {
			Util.log("mac: " + ByteArrayUtil.toHexString(mac));
		}

		// output
		try {
			baos.write(encryptKey(pkcs11, session, pbeKeyHandle, keyInfo));
			baos.write(mac);
		} catch (IOException e) {
			throw new ProviderException("unexpected error", e);
		}

		byte[] encryptedData = baos.toByteArray();
		if (Util.isDebug()) {
			Util.log("encryptedData: " + ByteArrayUtil.toHexString(encryptedData));
		}
		return encryptedData;
	}

	/**
	 * Builds the PrivateKeyInfo as SEQUENCE { INTEGER 0, SEQUENCE { algorithm OID, parameter bytes
	 * }, OCTET STRING key value }.
	 */
	private byte[] encodePrivateKeyInfo(int keyType, byte[] keyValue,
			byte[] oidParams) {
		try {
			DerOutputStream dos = new DerOutputStream();
			dos.putInteger(0);
			DerOutputStream paramsDos = new DerOutputStream();
			paramsDos.putOID(ckKeyTypeToOid(keyType, oidParams));
			// oidParams is appended as raw bytes, so it must already be a complete DER element;
			// doUnwrapKey reads it back as one DerValue.
			paramsDos.write(oidParams);

			dos.write(DerValue.tag_Sequence, paramsDos);

			dos.putOctetString(keyValue);

			DerOutputStream temp = new DerOutputStream();
			temp.write(DerValue.tag_Sequence, dos);
			byte[] keyInfo = temp.toByteArray();
			return keyInfo;
		} catch (IOException e) {
			throw new ProviderException("unexpected error", e);
		}
	}

	/**
	 * Maps a key type to the algorithm OID that is written into the PrivateKeyInfo; for three of
	 * the types the choice between the Bel and Av variant depends on the parameter encoding.
	 */
	private ObjectIdentifier ckKeyTypeToOid(int keyType, byte[] oidParams) {
		if (isBign(keyType)) {
			return PublicKeyBign.algorithmOid;
		}

		boolean isBelOid = BignUtils.isBelOidParams(oidParams);

		// This type always maps to the Av OID here, although import also accepts the non-Av one
		// for the same type.
		if (keyType == -1911554044) {
			return PublicKeyAvBds.algorithmOid;
		} else if (keyType == -1911554042) {
			return PublicKeyBdh.algorithmOid;
		} else if (keyType == -1911554039) {
			return isBelOid ? PublicKeyCompoundBds.algorithmOid
					: PublicKeyAvCompoundBds.algorithmOid;
		} else if (keyType == -1911554043) {
			return isBelOid ? PublicKeyBdsHash.algorithmOid
					: PublicKeyAvBdsHash.algorithmOid;
		} else if (keyType == -1911554040) {
			return isBelOid ? PublicKeyCompoundBdsHash.algorithmOid
					: PublicKeyAvCompoundBdsHash.algorithmOid;
		} else {
			// Key types not listed in this method stop the export with a ProviderException that
			// shows the type in hex.
			throw new ProviderException("unsupported key type: "
					+ Util.toHexLong(keyType));
		}
	}

	/**
	 * Wraps the key held in pkhw under the PBE key; pkhw must already be set, which wrapPkcs8Inner
	 * ensures before calling.
	 */
	private byte[] wrapKey(PKCS11 pkcs11, Pkcs11Session session,
			long pbeKeyHandle) throws PKCS11Exception {
		CK_MECHANISM mech = new CK_MECHANISM();
		mech.mechanism = -1911554037L;
		if (Util.isDebug()) {
			Util.log("wrapping key");
		}
		byte[] wrappedKey = pkcs11.C_WrapKey(session.getSessionId(), mech,
				pbeKeyHandle, pkhw.getHandle());
		if (Util.isDebug()) {
			Util.log("wrapped key: " + ByteArrayUtil.toHexString(wrappedKey));
		}
		return wrappedKey;
	}

	/**
	 * Derives key bytes from the password and spec via BelPBKDF bound to the same virtual slot,
	 * then creates them as a session secret key; the caller owns the returned handle and must
	 * destroy it.
	 */
	public static long generatePBEKey(Pkcs11Common pkcs11Common,
			byte[] password, BelPBEWithGOST28147ECBParameterSpec spec)
			throws PKCS11Exception {
		BelPBKDF func = new BelPBKDF();
		func.setVirtualSlotId(pkcs11Common.getVirtualSlotId());
		// derive key
		if (Util.isDebug()) {
			Util.log("generating PBE key");
		}
		byte[] secretKey = func.generateKey(spec, password);
		if (Util.isDebug()) {
			Util.log("generated PBE key, length: " + secretKey.length);
		}
		// The spec's substitution block goes into the template, so encryption and MAC use the
		// block named in the encoding.
		TemplateBuilder tb = buildPBETemplate(-1911554046, secretKey,
				spec.getSubstBlock());
		long handle = Pkcs11Tool.createObject(pkcs11Common.getCryptoki(),
				pkcs11Common.getSession(), tb.toCkAttributeArray());
		if (Util.isDebug()) {
			Util.log("generated PBE key handle: " + handle);
		}
		return handle;
	}

	/**
	 * Decodes the bytes as UTF-8; if the charset is reported unsupported, it falls back to the
	 * platform default charset.
	 */
	static char[] convertBytesToChars(byte[] bytes) {
		try {
			return new String(bytes, "UTF-8").toCharArray();
		} catch (UnsupportedEncodingException e) {
			if (Util.isDebug()) {
				e.printStackTrace();
			}
			return new String(bytes).toCharArray();
		}
	}

	/**
	 * The key is a non-token, extractable, non-sensitive secret with every usage flag it needs:
	 * the single handle is used for wrap, encrypt, decrypt, sign and verify.
	 */
	private static TemplateBuilder buildPBETemplate(int keyType, byte[] value,
			ObjectIdentifier substBlockOid) {
		TemplateBuilder tb = new TemplateBuilder();
		tb.append(CKA_CLASS, CKO_SECRET_KEY);
		tb.append(CKA_KEY_TYPE, keyType);
		tb.append(CKA_TOKEN, false);
		tb.append(CKA_DECRYPT, true);
		tb.append(CKA_ENCRYPT, true);
		tb.append(CKA_WRAP, true);
		tb.append(CKA_UNWRAP, true);
		tb.append(CKA_EXTRACTABLE, true);
		tb.append(CKA_SENSITIVE, false);
		tb.append(CKA_SIGN, true);
		tb.append(CKA_VERIFY, true);
		// The substitution-block attribute is added only when an OID is present; parsePBEParams
		// yields null when the encoding omits it.
		if (substBlockOid != null) {
			tb.append(-1911554045L,
					BignUtils.wrapSBlockOid(substBlockOid));
		}
		tb.append(CKA_VALUE, value);
		return tb;
	}

	/**
	 * Looks up the private key object by class, id and label; what findObject returns when nothing
	 * or several objects match depends on Pkcs11Tool.
	 */
	public static long getPrivateKeyHandle(PKCS11 cryptoki,
			Pkcs11Session session, PrivateKey privKey) throws PKCS11Exception {
		long result = 0;
		// build template
		TemplateBuilder tpl = buildPrivateKeyTemplate(privKey.getId(),
				privKey.getLabel());
		// find
		result = Pkcs11Tool.findObject(cryptoki, session,
				tpl.toCkAttributeArray());
		return result;
	}

	private static TemplateBuilder buildPrivateKeyTemplate(byte[] id,
			char[] label) {
		TemplateBuilder tb = new TemplateBuilder();
		tb.append(CKA_CLASS, CKO_PRIVATE_KEY);
		tb.append(CKA_ID, id);
		tb.append(CKA_LABEL, label);
		return tb;
	}

	/**
	 * Decrypts a DER encoded EncryptedPrivateKeyInfo and imports the private
	 * key under the given label.
	 */
	public java.security.PrivateKey decrypt(String password, String label) {
		java.security.PrivateKey result = null;

		// The String password is converted to UTF-8 bytes, as in encrypt, so a password exported
		// as a String imports with the same bytes.
		byte[] passwordBytes = getPasswordBytes(password);
		result = decrypt(passwordBytes, label);

		return result;
	}

	/**
	 * Decrypts a DER encoded EncryptedPrivateKeyInfo and imports the private
	 * key under the given label. May be used if you do not want to store
	 * password as a Java String.
	 */
	public java.security.PrivateKey decrypt(byte[] password, String label) {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".decrypt(password, " + label + ")");
		}
		PrivateKeyHandleWrapper result = null;

		// Only instances built from encrypted bytes can be decrypted.
		if (privKeyEnc == null)
			throw new ProviderException("Encrypted private key data is null.");

		// The label is required because it becomes the CKA_LABEL of the new token object.
		if (label == null) {
			throw new ProviderException("label required");
		}

		// Returns only the key object; decryptWrapped below also exposes the new object's handle.
		result = unwrapPkcs8(privKeyEnc, password, label);

		return result.getPrivateKey();
	}

	/**
	 * Same as decrypt but keeps the handle of the created object, so the caller can use it without
	 * searching again.
	 */
	public PrivateKeyHandleWrapper decryptWrapped(byte[] password, String label) {
		PrivateKeyHandleWrapper result = null;

		if (privKeyEnc == null)
			throw new ProviderException("Encrypted private key data is null.");

		if (label == null) {
			throw new ProviderException("label required");
		}

		result = unwrapPkcs8(privKeyEnc, password, label);

		return result;
	}

	private PKCS11 getCryptoki() {
		return pkcs11Common.getCryptoki();
	}

	private Pkcs11Session getSession() {
		return pkcs11Common.getSession();
	}

	public long getVirtualSlotCount() {
		return pkcs11Common.getVirtualSlotCount();
	}

	public long getVirtualSlotId() {
		return pkcs11Common.getVirtualSlotId();
	}

	/**
	 * Changes the slot for every later token call made through this instance.
	 */
	public void setVirtualSlotId(long virtualSlotId) {
		pkcs11Common.setVirtualSlotId(virtualSlotId);
	}

	/**
	 * Imports the private key from an EncryptedPrivateKeyInfo structure.
	 * 
	 * @throws ProviderException
	 */
	private PrivateKeyHandleWrapper unwrapPkcs8(final byte[] keyPkcs8Enc,
			final byte[] password, final String label) {
		// The import runs under LoginController.doReleasableAction, like export, because it
		// creates a private token object.
		return (PrivateKeyHandleWrapper) LoginController.doReleasableAction(pkcs11Common,
				new LoginController.Action() {
					public Object doAction() throws PKCS11Exception {
						return unwrapPkcs8Inner(keyPkcs8Enc, password, label);
					}
				});
	}

	/**
	 * Creates the key object, then reads back its class and turns it into a key object; only
	 * CKO_PRIVATE_KEY is accepted, and every other class throws.
	 */
	private PrivateKeyHandleWrapper unwrapPkcs8Inner(byte[] keyPkcs8Enc,
			byte[] password, String label) throws PKCS11Exception {
		java.security.PrivateKey result = null;

		// unwrap key
		long unwrappedKeyHandle = doUnwrapKey(keyPkcs8Enc, password, label);

		// get key class
		long unwrappedKeyClass = Pkcs11Tool.getAttributeValueLong(
				getCryptoki(), getSession(), unwrappedKeyHandle, CKA_CLASS);

		if (Util.isDebug()) {
			Util.log("unwrapped key class: " + unwrappedKeyClass);
		}

		// build key object
		if (unwrappedKeyClass == CKO_PRIVATE_KEY) {
			// deleteOld is false, so existing keys that carry the same id are kept.
			result = getUnwrappedPrivateKey(getCryptoki(), getSession(),
					getVirtualSlotId(), unwrappedKeyHandle, false);
			return new PrivateKeyHandleWrapper(unwrappedKeyHandle,
					(PrivateKey) result);
		} else if (unwrappedKeyClass == CKO_PUBLIC_KEY) {
			throw new ProviderException(
					"Invalid unwrapped key class PUBLIC_KEY.");
		} else if (unwrappedKeyClass == CKO_SECRET_KEY) {
			throw new ProviderException(
					"Invalid unwrapped key class SECRET_KEY.");
		} else {
			throw new ProviderException("Invalid unwrapped key class.");
		}
	}

	/**
	 * Builds a key object from a handle's id, type and label only; no key material is read, so the
	 * returned object refers to the token object through those attributes.
	 */
	public static java.security.PrivateKey getPrivateKey(PKCS11 cryptoki,
			Pkcs11Session session, long virtualSlotId, long privateKeyHandle)
			throws PKCS11Exception {

		// retrieve id
		byte[] keyId = Pkcs11Tool.getAttributeValueBLOB(cryptoki, session,
				privateKeyHandle, CKA_ID);

		// retrieve key type
		long keyType = Pkcs11Tool.getAttributeValueLong(cryptoki, session,
				privateKeyHandle, CKA_KEY_TYPE);

		// build key object
		PrivateKeyAbstr result = getPrivateKeyObject(keyType);

		result.setId(keyId);
		result.setVirtualSlotId(virtualSlotId);
		String label = Pkcs11Tool.getAttributeValueString(cryptoki, session,
				privateKeyHandle, CKA_LABEL);

		// A missing label leaves the object's label unset instead of setting it to an empty value.
		if (label != null) {
			result.setLabel(label.toCharArray());
		}

		return result;
	}

	/**
	 * Like getPrivateKey, but it first collects every private key with the same id and, when
	 * deleteOld is true, destroys them after the new object is built.
	 */
	public static java.security.PrivateKey getUnwrappedPrivateKey(
			PKCS11 cryptoki, Pkcs11Session session, long virtualSlotId,
			long privateKeyHandle, boolean deleteOld) throws PKCS11Exception {

		// retrieve key type
		long keyType = Pkcs11Tool.getAttributeValueLong(cryptoki, session,
				privateKeyHandle, CKA_KEY_TYPE);

		// retrieve id
		byte[] keyId = Pkcs11Tool.getAttributeValueBLOB(cryptoki, session,
				privateKeyHandle, CKA_ID);

		// The search runs before any deletion, so the collected handles reflect the token's state
		// at this point.
		long[] oldKeyHandles = Pkcs11Tool.findObjects(cryptoki, session,
				CKO_PRIVATE_KEY, keyId);

		// build key object
		PrivateKeyAbstr result = getPrivateKeyObject(keyType);

		result.setId(keyId);
		result.setVirtualSlotId(virtualSlotId);

		// retrieve label
		String label = Pkcs11Tool.getAttributeValueString(cryptoki, session,
				privateKeyHandle, CKA_LABEL);

		if (label != null) {
			result.setLabel(label.toCharArray());
		}

		if (deleteOld) {
			// destroy old keys with same keyId
			for (long oldKeyHandle : oldKeyHandles) {
				Pkcs11Tool.destroyObject(cryptoki, session, oldKeyHandle);
			}
		}

		return result;
	}

	/**
	 * Reads the vendor parameter attribute and converts it to an OID with BignUtils; a missing
	 * value is turned into a ProviderException rather than returned as null.
	 */
	static ObjectIdentifier getParamSetOid(PKCS11 cryptoki,
			Pkcs11Session session, long keyHandle) throws PKCS11Exception {
		byte[] oid = Pkcs11Tool.getAttributeValueBLOB(cryptoki, session,
				keyHandle, -1911554046L);

		if (oid == null) {
			throw new ProviderException(
					"Failed to get unwrapped private key parameters set OID.");
		}

		return BignUtils.unwrapParametersOid(oid);
	}

	/**
	 * Computes the key id as a digest of the encoded key data.
	 */
	public static byte[] generateKeyId(PKCS11 pkcs11, Pkcs11Session session,
			byte[] keyEnc) throws PKCS11Exception {
		// The key id is a digest of the full encrypted encoding, so importing the same bytes twice
		// yields the same id.
		CK_MECHANISM mechanism = new CK_MECHANISM();
		mechanism.mechanism = -1911554032L;
		// The digest mechanism is parameterised with the init vector defined in
		// KeyPairGeneratorAbstr.
		mechanism.pParameter = new AvBhfParameter(KeyPairGeneratorAbstr.NMC_INIT_VECTOR)
				.getPKCS11ParamsObject();
		pkcs11.C_DigestInit(session.getSessionId(), mechanism);
		return pkcs11.C_Digest(session.getSessionId(), keyEnc);
	}

	/**
	 * Creates an empty key object of the matching class; the caller fills in id, slot and label.
	 */
	private static PrivateKeyAbstr getPrivateKeyObject(long keyTypeLong) {
		PrivateKeyAbstr result = null;
		// Narrowed to int for the same reason as in wrapPkcs8Inner: the int constants match either
		// representation of the token value.
		int keyType = new Long(keyTypeLong).intValue();
		if (keyType == -1911554042) {
			result = new PrivateKeyBdh(0, null);
		} else if (keyType == -1911554044) {
			result = new PrivateKeyAvBds(0, null);
		} else if (keyType == -1911554039) {
			result = new PrivateKeyAvCompoundBds(0, null);
		} else if (keyType == -1911554043) {
			result = new PrivateKeyAvBdsHash(0, null);
		} else if (keyType == -1911554040) {
			result = new PrivateKeyAvCompoundBdsHash(0, null);
		} else if (isBign(keyType)) {
			result = new PrivateKeyBign(0, null);
		} else {
			throw new ProviderException("Unknown unwrapped key type.");
		}
		return result;
	}

	/**
	 * Parses the outer structure, derives the PBE key, decrypts and checks the MAC, parses the
	 * inner PrivateKeyInfo and creates the private key on the token, returning its handle.
	 */
	private long doUnwrapKey(byte[] keyPkcs8Enc, byte[] password, String label)
			throws PKCS11Exception {
		long result = 0;

		try {
			// generate key id
			byte[] keyId = generateKeyId(getCryptoki(), getSession(), keyPkcs8Enc);

			// parse encrypted private key
			if (Util.isDebug())
				Util.log("parsing EncryptedPrivateKeyInfo");

			// The DerValue constructor throws IOException on malformed input, which the catch
			// below turns into a ProviderException.
			DerInputStream dis = new DerValue(keyPkcs8Enc).getData();

			BelPBEWithGOST28147ECBParameterSpec spec = parsePBEParams(dis
					.getDerValue());

			if (Util.isDebug())
				Util.log("pbeSpec=" + spec);

			// This octet string holds the ciphertext followed by the MAC, as written by
			// encryptKeyAndMac.
			byte[] encryptedData = dis.getOctetString();

			if (Util.isDebug())
				Util.log("encrypted data: " + ByteArrayUtil.toHexString(encryptedData));

			// A wrong password or altered data shows up as a PKCS11Exception from MAC
			// verification, which propagates to the caller.
			byte[] decryptedKey = decryptKeyAndVerifyMac(password, spec,
					encryptedData);

			if (Util.isDebug())
				Util.log("parsing PrivateKeyInfo");
			dis = new DerValue(decryptedKey).getData();
			// The version is read only to step past it and is logged; its value is not checked.
			int version = dis.getDerValue().getInteger();
			if (Util.isDebug())
				Util.log("PrivateKeyInfo.version: " + version);
			DerInputStream algdis = dis.getDerValue().getData();
			ObjectIdentifier oid = algdis.getDerValue().getOID();

			if (Util.isDebug())
				Util.log("PrivateKeyInfo.oid: " + oid);

			// The whole parameter element, tag and length included, is kept so it can be stored as
			// the same bytes encodePrivateKeyInfo wrote.
			byte[] paramsOidBytes = algdis.getDerValue().toByteArray();

			if (Util.isDebug())
				Util.log("PrivateKeyInfo.paramsOid: " + ByteArrayUtil.toHexString(paramsOidBytes));

			byte[] privateKey = dis.getDerValue().getOctetString();

			// label is non-null here because decrypt and decryptWrapped reject a null label.
			TemplateBuilder tb = buildUnwrappedPrivateKeyTemplate(keyId,
					label.toCharArray(), oid, paramsOidBytes, privateKey);

			if (Util.isDebug())
				Util.log("importing private key");

			result = Pkcs11Tool.createObject(getCryptoki(), getSession(),
					tb.toCkAttributeArray());

			if (Util.isDebug())
				Util.log("imported private key handle: " + result);

		} catch (IOException e) {
			// Malformed DER at any level becomes a ProviderException; token errors pass through as
			// PKCS11Exception.
			throw new ProviderException("could not parse EncryptedPrivateKeyInfo", e);
		}
		return result;
	}

	/**
	 * Splits off the MAC, decrypts the rest with a freshly derived PBE key and verifies the MAC
	 * over the plaintext; the PBE key is destroyed in finally whatever the outcome.
	 */
	private byte[] decryptKeyAndVerifyMac(byte[] password,
			BelPBEWithGOST28147ECBParameterSpec spec, byte[] encryptedData)
			throws PKCS11Exception {
		long pbeKeyHandle = generatePBEKey(pkcs11Common, password, spec);
		byte[] decryptedKey;
		try {
			byte[] mac = new byte[MAC_LENGTH];
			// Example: 52 bytes of data give a 48-byte ciphertext followed by a 4-byte MAC; data
			// shorter than MAC_LENGTH makes macPos negative, and the array allocation throws
			// NegativeArraySizeException.
			int macPos = encryptedData.length - MAC_LENGTH;
			byte[] encryptedKey = new byte[macPos];
			System.arraycopy(encryptedData, 0, encryptedKey, 0, macPos);
			if (Util.isDebug()) {
				Util.log("encryptedKey: " + ByteArrayUtil.toHexString(encryptedKey));
			}

			System.arraycopy(encryptedData, macPos, mac, 0, MAC_LENGTH);
			if (Util.isDebug())
				Util.log("mac: " + ByteArrayUtil.toHexString(mac));

			// decrypt key
			PKCS11 pkcs11 = pkcs11Common.getCryptoki();
			Pkcs11Session session = pkcs11Common.getSession();

			decryptedKey = decryptKey(pkcs11, session, pbeKeyHandle,
					encryptedKey);

			CK_MECHANISM macMech = new CK_MECHANISM();
			macMech.mechanism = -1911554034L;
			if (Util.isDebug()) {
				Util.log("verifying mac");
			}
			pkcs11.C_VerifyInit(session.getSessionId(), macMech, pbeKeyHandle);
			// A mismatch makes the wrapper throw PKCS11Exception, so decryptedKey is returned only
			// after a successful verification.
			pkcs11.C_Verify(session.getSessionId(), decryptedKey, mac);
			if (Util.isDebug()) {
				Util.log("mac valid");
			}
		} finally {
			// destroy pbe key
			try {
				if (Util.isDebug()) {
					Util.log("destroying PBE key handle: " + pbeKeyHandle);
				}
				getCryptoki().C_DestroyObject(getSession().getSessionId(),
						pbeKeyHandle);
			} catch (PKCS11Exception e) {
				if (Util.isDebug()) {
					Util.log("error destroying pbe key");
					e.printStackTrace();
				}
			}
		}
		return decryptedKey;
	}

	/**
	 * Encrypts in one step with the PBE key; the mechanism is the same one wrapKey and decryptKey
	 * use, so either can reverse the other's output.
	 */
	private byte[] encryptKey(PKCS11 pkcs11, Pkcs11Session session,
			long pbeKeyHandle, byte[] key) throws PKCS11Exception {
		if (Util.isDebug()) {
			Util.log("encrypting key");
		}
		CK_MECHANISM mech = new CK_MECHANISM();
		mech.mechanism = -1911554037L;
		pkcs11.C_EncryptInit(session.getSessionId(), mech, pbeKeyHandle);
		byte[] encryptedKey = pkcs11.C_Encrypt(session.getSessionId(), key);
		if (Util.isDebug()) {
			Util.log("encryptedKey: " + ByteArrayUtil.toHexString(encryptedKey));
		}
		return encryptedKey;
	}

	/**
	 * Used both to recover the raw key during export and to decrypt the stored PrivateKeyInfo
	 * during import.
	 */
	private byte[] decryptKey(PKCS11 pkcs11, Pkcs11Session session,
			long pbeKeyHandle, byte[] encryptedKey) throws PKCS11Exception {
		if (Util.isDebug()) {
			Util.log("decrypting key");
		}
		CK_MECHANISM mech = new CK_MECHANISM();
		mech.mechanism = -1911554037L;
		pkcs11.C_DecryptInit(session.getSessionId(), mech, pbeKeyHandle);
		byte[] decryptedKey = pkcs11.C_Decrypt(session.getSessionId(),
				encryptedKey);
		if (Util.isDebug()) {
			Util.log("decryptedKey length: " + decryptedKey.length);
		}
		return decryptedKey;
	}

	/**
	 * Requires the single supported algorithm OID; it reads salt and iteration count in order and
	 * then an optional substitution-block OID.
	 */
	private BelPBEWithGOST28147ECBParameterSpec parsePBEParams(DerValue algid)
			throws IOException {

		DerInputStream algdis = algid.getData();
		ObjectIdentifier oid = algdis.getDerValue().getOID();
		if (!oid.equals(AvPKIExtensions.AvCSPBelPBEGost2814789ECB)) {
			throw new ProviderException(
					"Unsupported EncryptedPrivateKeyInfo algorithm oid: " + oid);
		}
		DerValue params = algdis.getDerValue();
		DerInputStream paramdis = params.getData();
		byte[] salt = paramdis.getDerValue().getOctetString();
		int iterations = paramdis.getDerValue().getInteger();
		ObjectIdentifier substBlock = null;
		// The substitution-block OID is optional; when it is absent, buildPBETemplate omits the
		// attribute for the derived key.
		if (paramdis.available() > 0) {
			substBlock = paramdis.getDerValue().getOID();
		}
		return new BelPBEWithGOST28147ECBParameterSpec(salt, iterations,
				substBlock);
	}

	/**
	 * Maps the algorithm OID to a key type, accepting both the Av and non-Av OID where both exist,
	 * converts the value into token form and builds a persistent private key template.
	 */
	private static TemplateBuilder buildUnwrappedPrivateKeyTemplate(
			byte[] keyId, char[] label, ObjectIdentifier oid,
			byte[] paramsOidBytes, byte[] decryptedKey) {
		TemplateBuilder tb = new TemplateBuilder();

		int keyType = 0;
		boolean isBign = false;
		if (isOidOneOf(oid, PublicKeyAvBds.algorithmOid,
				PublicKeyBds.algorithmOid)) {
			keyType = -1911554044;
		} else if (isOidOneOf(oid, PublicKeyBdh.algorithmOid)) {
			keyType = -1911554042;
		} else if (isOidOneOf(oid, PublicKeyAvCompoundBds.algorithmOid,
				PublicKeyCompoundBds.algorithmOid)) {
			keyType = -1911554039;
		} else if (isOidOneOf(oid, PublicKeyAvBdsHash.algorithmOid,
				PublicKeyBdsHash.algorithmOid)) {
			keyType = -1911554043;
		} else if (isOidOneOf(oid, PublicKeyAvCompoundBdsHash.algorithmOid,
				PublicKeyCompoundBdsHash.algorithmOid)) {
			keyType = -1911554040;
		} else if (isOidOneOf(oid, PublicKeyBign.algorithmOid)) {
			isBign = true;
			keyType = -1911554045;
		} else {
			throw new ProviderException("unsupported key algorithm oid: " + oid);
		}

		// Compound values go into a separate vendor attribute as a pair of integers; Bign values
		// are stored as is, and other types are unpacked from their bit string.
		if (isCompound(keyType)) {
			tb.append(-1911554044L, cspToP11Compound(decryptedKey));
		} else if (isBign) {
			tb.append(CKA_VALUE, decryptedKey);
		} else {
			tb.append(CKA_VALUE, cspToP11(decryptedKey));
		}

		// The parameter bytes go to the same attribute that getParamsAttribute reads on export, so
		// a re-export finds them again.
		if (paramsOidBytes != null) {
			if (isBign(keyType)) {
				tb.append(384L, paramsOidBytes);
			} else {
				tb.append(-1911554046L, paramsOidBytes);
			}
		}

		tb.append(CKA_CLASS, CKO_PRIVATE_KEY);
		tb.append(CKA_KEY_TYPE, keyType);
		// Unlike the PBE key, this object is created on the token itself and stays there after the
		// session ends.
		tb.append(CKA_TOKEN, true);
		tb.append(CKA_PRIVATE, true);
		tb.append(CKA_SIGN, true);
		tb.append(CKA_DERIVE, true);
		tb.append(CKA_EXTRACTABLE, true);
		tb.append(CKA_UNWRAP, true);
		tb.append(CKA_LABEL, label);
		tb.append(CKA_ID, keyId);

		return tb;
	}

	/**
	 * Exactly one key type is treated as Bign, whose value needs no bit-string conversion.
	 */
	private static boolean isBign(int keyType) {
		return keyType == -1911554045;
	}

	/**
	 * Converts private key value from DER format to PKCS#11 format.
	 * 
	 * @param data
	 *            - private key value enclosed in BitString from CryptoAPI.
	 * @return private key value in BigInteger format.
	 * @throws ProviderException
	 *             - unable to parse private key value
	 */
	public static byte[] cspToP11(byte[] data) {
		try {
			// Input is a DER BIT STRING; the bytes returned are its value after unused-bit
			// adjustment.
			return shiftKeyValue(new DerValue(data));
		} catch (IOException e) {
			throw new ProviderException("error parsing private key value", e);
		}
	}

	/**
	 * Converts compound private key value from DER format to PKCS#11 format.
	 * 
	 * @param data
	 *            - private key value pair from CryptoAPI.
	 * @return private key values in BigInteger format.
	 * @throws ProviderException
	 *             - unable to parse private key value
	 */
	public static byte[] cspToP11Compound(byte[] data) {
		try {
			DerOutputStream dos = new DerOutputStream();
			// Input is a SEQUENCE of two BIT STRINGs; output is a SEQUENCE of two INTEGERs in the
			// same order, the inverse of p11ToCspCompound.
			DerInputStream dis = new DerValue(data).getData();

			// new BigInteger reads the bytes as a signed two's-complement value.
			dos.putInteger(new BigInteger(shiftKeyValue(dis.getDerValue())));
			dos.putInteger(new BigInteger(shiftKeyValue(dis.getDerValue())));

			DerOutputStream temp = new DerOutputStream();
			temp.write(DerValue.tag_Sequence, dos);
			return temp.toByteArray();
		} catch (IOException e) {
			throw new ProviderException(
					"error parsing compound private key value", e);
		}
	}

	/**
	 * The first content byte of a DER BIT STRING is its count of unused trailing bits; when it is
	 * non-zero, the bytes are passed to AttributeConverter.shiftRight with that count.
	 */
	public static byte[] shiftKeyValue(DerValue derValue) throws IOException {
		// peekByte reads the byte without consuming it, so getBitString below still parses the
		// full value.
		int unusedBits = derValue.data.peekByte();
		byte[] bitString = derValue.getBitString();
		// shift right in case offset > 0
		if (unusedBits != 0) {
			AttributeConverter.shiftRight(bitString, unusedBits);
		}
		return bitString;
	}

	/**
	 * Converts private key value from PKCS#11 format to DER format.
	 * 
	 * @param data
	 *            - private key value in BigInteger format.
	 * @param bdsParams
	 *            - key parameters giving the private key length in bits.
	 * @return private key value enclosed in BitString for CryptoAPI.
	 */
	public static byte[] p11ToCsp(byte[] data, KeyParamsListBds bdsParams) {
		try {
			DerOutputStream dos = new DerOutputStream();
			// data must be raw INTEGER content without tag and length, because it is wrapped here
			// as an INTEGER with tag_Integer before the value is read.
			dos.putUnalignedBitString(alignKeyValue(new DerValue(
					DerValue.tag_Integer, data), bdsParams.getPrmR()));
			return dos.toByteArray();
		} catch (IOException e) {
			throw new ProviderException("unexpected error", e);
		}
	}

	/**
	 * Converts compound private key value from PKCS#11 format to DER format.
	 * 
	 * @param data
	 *            - compound private key value pair in BigInteger format.
	 * @param compoundParams
	 *            - key parameters giving the private key lengths in bits.
	 * @return private key values enclosed in BitString for CryptoAPI.
	 */
	public static byte[] p11ToCspCompound(byte[] data,
			KeyParamsListCompoundBds compoundParams) {
		try {
			DerOutputStream dos = new DerOutputStream();
			DerInputStream dis = new DerValue(data).getData();

			// Order matters: the first integer is aligned to the BDS parameters and the second to
			// the BDH ones, and cspToP11Compound keeps that order.
			dos.putUnalignedBitString(alignKeyValue(dis.getDerValue(),
					compoundParams.getBdsParams().getPrmR()));
			dos.putUnalignedBitString(alignKeyValue(dis.getDerValue(),
					compoundParams.getBdhParams().getPrmR()));

			DerOutputStream temp = new DerOutputStream();
			temp.write(DerValue.tag_Sequence, dos);
			return temp.toByteArray();
		} catch (IOException e) {
			throw new ProviderException(
					"error parsing compound private key value", e);
		}
	}

	/**
	 * Turns an INTEGER into a bit array exactly length bits long, padding the big-endian bytes on
	 * the left and then applying the offset from AttributeConverter.getOffset.
	 */
	private static BitArray alignKeyValue(DerValue derValue, int length)
			throws IOException {
		// toByteArray may add a leading zero sign byte; the buffer size below leaves room for it.
		byte[] keyValue = derValue.getBigInteger().toByteArray();
		if (Util.isDebug()) {
			Util.log("alignKeyValue, keyValue length: " + keyValue.length
					+ ", length: " + length);
		}
		// Example: length 256 gives 33 bytes and length 255 gives 32; a 32-byte value for length
		// 256 is copied into bytes 1 to 32 of a zeroed 33-byte array.
		int keyBytesLen = (length / Byte.SIZE) + 1;
		// if value size < bitLength + 1 byte, align with zeroes
		if (keyValue.length < keyBytesLen) {
			byte[] keyValuePad = new byte[keyBytesLen];
			System.arraycopy(keyValue, 0, keyValuePad, keyBytesLen
					- keyValue.length, keyValue.length);
			keyValue = keyValuePad;
		}
		AttributeConverter.shiftLeft(keyValue, AttributeConverter.getOffset(keyValue, length));
		if (Util.isDebug()) {
			Util.log("alignKeyValue, alignedKeyValue length: " + keyValue.length);
		}
		// BitArray keeps the leading length bits of the aligned buffer, which
		// putUnalignedBitString then writes with the matching unused-bit count.
		return new BitArray(length, keyValue);
	}

	/**
	 * Plain equality test against each candidate; with no candidates the result is false, and a
	 * null theOid throws NullPointerException when a candidate is present.
	 */
	public static boolean isOidOneOf(ObjectIdentifier theOid,
			ObjectIdentifier... oids) {
		for (ObjectIdentifier oid : oids) {
			if (theOid.equals(oid)) {
				return true;
			}
		}
		return false;
	}
}
