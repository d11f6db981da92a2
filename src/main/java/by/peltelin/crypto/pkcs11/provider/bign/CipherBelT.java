/*
 * Runs BelT encryption and decryption as a JCA cipher engine on a PKCS#11 token, with PKCS#5
 * padding handled in Java rather than by the token. engineInit resolves the key to a token object
 * handle, chooses a shared or default session, lets the subclass turn the parameter spec into
 * mechanism parameters, and starts C_EncryptInit or C_DecryptInit. engineUpdate and engineDoFinal
 * pass data through the token's update and final calls. With padding on, partial input blocks are
 * held back until the next call, and during decryption the last two output blocks are held back so
 * that unpadding can see them. engineDoFinal always releases the session and clears buffers and
 * flags, so the next update starts the token operation again through ensureInitialized.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.pkcs11.provider.CipherAbstr;
import by.peltelin.crypto.pkcs11.provider.Pkcs11SessionObject;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.Pkcs5Padding;
import by.peltelin.crypto.pkcs11.provider.SecretKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.provider.SharedSessionParameterSpec;

import iaik.pkcs.pkcs11.parameters.BelTParameters;
import iaik.pkcs.pkcs11.parameters.Parameters;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.text.MessageFormat;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

import sun.security.util.Debug;

/**
 * Subclasses supply the PKCS#11 mechanism code and turn the caller's parameter spec into a
 * Parameters object; everything else about the operation lifecycle lives here.
 */
public abstract class CipherBelT extends CipherAbstr implements BignExtensions {
	/**
	 * Debug.getInstance returns null unless the "avp11data" debug option is enabled, so the hex
	 * dumps of input and output below are written only in that case.
	 */
	private static final Debug dataDebug = Debug.getInstance("avp11data");

	/**
	 * Number of blocks withheld from decrypted output while padding is on, and the slack added by
	 * engineGetOutputSize; with 16-byte blocks that is up to 32 bytes.
	 */
	private static final int PAD_DATA_BLOCKS_NUMBER = 2;
	private static final int BLOCK_SIZE = 16;
	protected static final int IV_SIZE = 16;
	private boolean paddingEnabled;
	private int opMode;
	private Parameters cipherParameter;
	private SecretKeyAbstr secretKey;
	private Pkcs11SessionObject sessionSecretKey;
	/**
	 * Input bytes past the last whole block, carried into the next update or final call when
	 * padding is enabled.
	 */
	private byte[] extraDataBuffered;
	/**
	 * Tail of the decrypted plaintext, up to two blocks, kept back until final so the padding can
	 * be checked and removed there.
	 */
	private byte[] padDataBuffered;
	/**
	 * Set after a successful token update and cleared on failure or final; doFinalInner uses it to
	 * decide whether certain token errors mean an empty result.
	 */
	private boolean anyDataProcessed;
	/**
	 * True while a token encrypt or decrypt operation has been started on the session;
	 * engineDoFinal clears it so the next update restarts the operation.
	 */
	private boolean operationInitialized;

	protected CipherBelT() {
	}

	private boolean isOperationInitialized() {
		return operationInitialized;
	}

	private void setOperationInitialized(boolean operationInitialized) {
		this.operationInitialized = operationInitialized;
	}

	/**
	 * Restarts the token operation with the stored key and cipher parameter when none is active,
	 * for example on the first update after engineDoFinal has reset the flag.
	 */
	protected void ensureInitialized() throws PKCS11Exception {
		if (!isOperationInitialized()) {
			finalizeOperation();
			release();
			reInitialize();
		}
	}

	/*
	 * finalizeOperation() must be used in the beginning of
	 * ensureInitialized().
	 * 
	 * reInitialize() must be used in the end of ensureInitialized().
	 */
	private void finalizeOperation() {
		try {
			if (isOperationInitialized()) {
				if (isEncryptMode()) {
					getCryptoki().C_EncryptFinal(getSession().getSessionId());
				} else if (isDecryptMode()) {
					getCryptoki().C_DecryptFinal(getSession().getSessionId());
				}
			}
		} catch (PKCS11Exception e) {
			// Nothing to do, just ignoring.
		}
	}

	/**
	 * Encrypt and decrypt modes look the key handle up again and start the token operation; wrap
	 * and unwrap modes only refresh the key handle and leave the flag unset.
	 */
	private void reInitialize() throws PKCS11Exception {
		if(isEncryptMode() || isDecryptMode()) {
			if (getSecretKey() == null) {
				throw new ProviderException("Secret key is null.");
			}
	
			setSessionSecretKey(getSessionKey(getSecretKey()));
			initialize();
			setOperationInitialized(true);
		} else if(isWrapMode() || isUnwrapMode()) {
			setSessionSecretKey(getSessionKey(getSecretKey()));
		}
	}

	private void setAnyDataProcessed(boolean processed) {
		anyDataProcessed = processed;
	}

	private boolean isAnyDataProcessed() {
		return anyDataProcessed;
	}

	private void setOperationMode(int opmode) {
		opMode = opmode;
	}

	private int getOperationMode() {
		return opMode;
	}

	protected void setSessionSecretKey(Pkcs11SessionObject sessionSecretKey) {
		this.sessionSecretKey = sessionSecretKey;
	}

	protected Pkcs11SessionObject getSessionSecretKey() {
		return sessionSecretKey;
	}

	protected void setSecretKey(SecretKeyAbstr secretKey) {
		this.secretKey = secretKey;
	}

	private SecretKeyAbstr getSecretKey() {
		return secretKey;
	}

	private void setPaddingEnabled(boolean paddingEnabled) {
		this.paddingEnabled = paddingEnabled;
	}

	private boolean isPaddingEnabled() {
		return paddingEnabled;
	}

	/**
	 * Any mode string is rejected, because the mode is fixed by the mechanism each subclass
	 * returns.
	 */
	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineMode(" + mode + ")");
		}
		
		throw new UnsupportedOperationException();
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineSetPadding(" + padding + ")");
		}

		boolean result = false;

		// The names are matched exactly and with case, so a name such as "pkcs5padding" is
		// rejected as unsupported.
		if (padding == null) {
			result = false;
		} else if (padding.equals("NoPadding")) {
			result = false;
		} else if (padding.equals("PKCS5Padding")) {
			result = true;
		} else {
			throw new NoSuchPaddingException("Unsupported padding algorithm.");
		}

		setPaddingEnabled(result);
	}

	@Override
	protected int engineGetBlockSize() {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineGetBlockSize()");
		}
		
		return BLOCK_SIZE;
	}

	/**
	 * Estimates the output size as whole blocks plus two spare blocks, e.g. length 20 gives (20 /
	 * 16 + 2) * 16 = 48; bytes already buffered are not counted.
	 */
	@Override
	protected int engineGetOutputSize(int length) {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineGetOutputSize(" + length + ")");
		}
		
		int blockSize = engineGetBlockSize();
		if (blockSize == 0) {
			return 0;
		}
		return (length / blockSize + PAD_DATA_BLOCKS_NUMBER) * blockSize;
	}

	@Override
	protected byte[] engineGetIV() {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineGetIV()");
		}
		
		byte[] result = null;
		// An IV is returned only when the subclass stored BelTParameters; any other parameter type
		// gives null.
		Parameters param = getCipherParameter();

		if (param == null) {
			result = null;
		} else if (param instanceof BelTParameters) {
			BelTParameters elParam = (BelTParameters) param;
			result = elParam.getIV();
		}

		return result;
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineGetParameters()");
		}
		
		return null;
	}

	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineGetKeySize(" + Util.getClassName(key) + ")");
		}
		
		return 0;
	}

	/**
	 * Order matters: old session state and buffers are dropped first, then mode and key are
	 * checked, then the session is chosen, and only then is the key handle resolved, the subclass
	 * given the spec, and the token operation started. Each failure path releases the session
	 * before rethrowing, and a token error is rethrown as ProviderException with the original as
	 * its cause.
	 */
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec parameter, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineInit(" + opmode + ", " + Util.getClassName(key) + ", " + parameter + ", " + Util.getClassName(random) + ")");
		}
		
		try {
			release();
			cleanAnyBufferedData();
			initOperationMode(opmode);
			initSecretKey(key);
			
			// A shared session spec either names a live session to join or is given the id of this
			// cipher's current session, so that another object can reuse it; the inner spec it
			// wraps is what the subclass then sees.
			if (parameter instanceof SharedSessionParameterSpec) {
				if (Util.isDebug()) Util.log("using shared session");
				
				SharedSessionParameterSpec ssps = (SharedSessionParameterSpec)parameter;
				if (ssps.isSessionValid()) {
					//use specified shared session id
					if (Util.isDebug()) Util.log("specified shared session id: " + ssps.getSessionId());
					sharedSessionId = ssps.getSessionId();
				} else {
					//create new shared session id
					if (Util.isDebug()) Util.log("creating new shared session");
					sharedSessionId = getSession().getSessionId();
					if (Util.isDebug()) Util.log("created shared session id: " + sharedSessionId);
					ssps.setSessionId(sharedSessionId);
				}
	            parameter = ssps.getInner(); 
			} else {
				// Zero in sharedSessionId means the default session is used rather than a shared
				// one.
				sharedSessionId = 0;
				if (Util.isDebug()) Util.log("using default session");
			}

			setSessionSecretKey(getSessionKey(secretKey));
			initCipherParameterSpec(parameter);
			initialize();
		} catch (PKCS11Exception e) {
			release();
			ProviderException e1 = new ProviderException(e.getMessage());
			e1.initCause(e);
			throw e1;
		} catch (InvalidKeyException e) {
			release();
			throw e;
		} catch (InvalidAlgorithmParameterException e) {
			release();
			throw e;
		} catch (ProviderException e) {
			release();
			throw e;
		}
		// The flag is set only when every step above succeeded.
		setOperationInitialized(true);
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineInit(" + opmode + ", " + Util.getClassName(key) + ", " + Util.getClassName(random) + ")");
		}
		
		try {
			// Delegates with a null spec; if that is rejected, the
			// InvalidAlgorithmParameterException is rethrown as ProviderException because this
			// signature cannot declare it.
			engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
		} catch (InvalidAlgorithmParameterException e) {
			release();
			setOperationInitialized(false);
			ProviderException e1 = new ProviderException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters parameter, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineInit(" + opmode + ", " + Util.getClassName(key) + ", " + parameter + ", " + Util.getClassName(random) + ")");
		}

		try {
			// The algorithm parameters are reduced to an IvParameterSpec, and a conversion failure
			// is reported as an invalid parameter rather than a spec error.
			IvParameterSpec ivSpec = parameter == null ? null : parameter.getParameterSpec(IvParameterSpec.class);
			engineInit(opmode, key, ivSpec, random);
		} catch (InvalidParameterSpecException e) {
			throw new InvalidAlgorithmParameterException(e.getMessage(), e);
		}
	}

	private void initOperationMode(int opmode) {
		int result = 0;

		switch (opmode) {
		case Cipher.ENCRYPT_MODE:
			result = Cipher.ENCRYPT_MODE;
			break;
		case Cipher.DECRYPT_MODE:
			result = Cipher.DECRYPT_MODE;
			break;
		case Cipher.WRAP_MODE:
			result = Cipher.WRAP_MODE;
			break;
		case Cipher.UNWRAP_MODE:
			result = Cipher.UNWRAP_MODE;
			break;
		default:
			// Modes other than the four Cipher constants fail with ProviderException rather than a
			// checked exception.
			throw new ProviderException("Invalid operation mode.");
		}

		setOperationMode(result);
	}

	/**
	 * Only SecretKeyBelT instances are accepted; the key's virtual slot id is set here, and
	 * getSessionKey later copies it onto the resolved handle object.
	 */
	protected void initSecretKey(Key key) throws InvalidKeyException, PKCS11Exception {
		SecretKeyBelT result = null;

		if (key instanceof SecretKeyBelT) {
			result = (SecretKeyBelT) key;
		} else {
			throw new InvalidKeyException("Invalid secret key instance.");
		}
		
		setVirtualSlotId(result.getVirtualSlotId());
		setSecretKey(result);
	}

	protected abstract void initCipherParameterSpec(AlgorithmParameterSpec paramSpec) throws InvalidAlgorithmParameterException;

	protected void setCipherParameter(Parameters parameters) {
		cipherParameter = parameters;
	}

	protected Parameters getCipherParameter() {
		return cipherParameter;
	}

	/**
	 * Builds the mechanism from the subclass code and the PKCS#11 form of the stored parameter,
	 * which is null when no parameter was set.
	 */
	private void initialize() throws PKCS11Exception {
		// Wrap and unwrap modes need no cipher operation initialization.
		if(isWrapMode() || isUnwrapMode()) {
			return;
		}

		CK_MECHANISM cipherMechanism = new CK_MECHANISM();
		cipherMechanism.mechanism = getMechanism();
		cipherMechanism.pParameter = getMechanismParameter();

		if(isEncryptMode()) {
			getCryptoki().C_EncryptInit(getSession().getSessionId(), cipherMechanism, getSessionSecretKey().getHandle());
		} else if(isDecryptMode()) {
			getCryptoki().C_DecryptInit(getSession().getSessionId(), cipherMechanism, getSessionSecretKey().getHandle());
		} else {
			throw new ProviderException(MessageFormat.format("Unsupported operation mode {0}.", getOperationMode()));
		}
	}

	/**
	 * A session key already carries its token handle; any other key is found by searching the
	 * session with the key's attribute template, where a handle of 0 means nothing matched. A null
	 * key passes the instanceof test as false and is reported by the null check that follows.
	 */
	protected Pkcs11SessionObject getSessionKey(SecretKeyAbstr secretKey) throws PKCS11Exception {
		if (secretKey instanceof Pkcs11SessionKey) {
			return ((Pkcs11SessionKey) secretKey).getPkcs11SessionObject();
		}

		if (secretKey == null) {
			throw new ProviderException("Secret key is null.");
		}

		if (Util.isDebug()) {
			Util.log("searching session key, id: " + ByteArrayUtil.toHexString(secretKey.getId()));
		}
		TemplateBuilder secretKeyTpl = secretKey.getCkTemplate();
		long secretKeyHandle = Pkcs11Tool.findObject(
				getCryptoki(), 
				getSession(), 
				secretKeyTpl.toCkAttributeArray());
		if (Util.isDebug()) {
			Util.log("secret key found, handle: " + secretKeyHandle);
		}

		if(secretKeyHandle == 0) {
			throw new ProviderException("Failed to find any secret key on token with the specified id.");
		}
		
		Pkcs11SessionObject result = new Pkcs11SessionObject();
		result.setVirtualSlotId(getVirtualSlotId());
		result.setHandle(secretKeyHandle);
		
		return result;
	}
	
	protected abstract int getMechanism();

	private Object getMechanismParameter() {
		Object result = null;
		Parameters parameter = getCipherParameter();

		if (parameter == null) {
			result = null;
		} else {
			result = parameter.getPKCS11ParamsObject();
		}

		return result;
	}

	protected boolean isEncryptMode() {
		return getOperationMode() == Cipher.ENCRYPT_MODE;
	}

	protected boolean isDecryptMode() {
		return getOperationMode() == Cipher.DECRYPT_MODE;
	}

	protected boolean isWrapMode() {
		return getOperationMode() == Cipher.WRAP_MODE;
	}

	protected boolean isUnwrapMode() {
		return getOperationMode() == Cipher.UNWRAP_MODE;
	}

	private byte[] getExtraDataBuffered() {
		return extraDataBuffered;
	}

	private void setExtraDataBuffered(byte[] data) {
		// The buffer keeps its own copy, so later changes to the caller's array do not affect the
		// held bytes.
		extraDataBuffered = null;

		if (data != null) {
			extraDataBuffered = data.clone();
		}
	}

	private byte[] getPadDataBuffered() {
		return padDataBuffered;
	}

	private void setPadDataBuffered(byte[] data) {
		padDataBuffered = null;

		if (data != null) {
			padDataBuffered = data.clone();
		}
	}

	@Override
	protected byte[] engineUpdate(byte[] data, int offset, int length) {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineUpdate(data, " + offset + ", " + length + ")");
		}
		
		try {
			if (isZeroInput(data, offset, length)) {
				return null;
			}

			byte[] dataInput = ByteArrayUtil.extractRange(data, offset, length);

			byte[] data4Update = getData4Update(dataInput);
			
			if (dataDebug != null) Util.log(dataDebug, this.getClass().getName() + ".engineUpdate, input=" + ByteArrayUtil.toHexString(data4Update));
			
			byte[] dataUpdateResult = doUpdateInner(data4Update);

			byte[] result = getData4Return(dataUpdateResult);

			if (dataDebug != null) Util.log(dataDebug, this.getClass().getName() + ".engineUpdate, output=" + ByteArrayUtil.toHexString(result));
			
			return result;
		} catch (ProviderException e) {
			release();
			setAnyDataProcessed(false);
			throw e;
		}
	}

	@Override
	protected int engineUpdate(byte[] data, int offset, int length, byte[] outData, int outOffset) throws ShortBufferException {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineUpdate(data, " + offset + ", " + length + ", outData, " + outOffset + ")");
		}
		
		byte[] inputEnc = engineUpdate(data, offset, length);
		// A null result means no output was produced, so nothing is copied and 0 is returned.
		if (inputEnc == null) {
			return 0;
		}

		if (outOffset + inputEnc.length > outData.length) {
			throw new ShortBufferException(
					"Output buffer is too short to hold encrypted data.");
		}

		System.arraycopy(inputEnc, 0, outData, outOffset, inputEnc.length);
		return inputEnc.length;
	}

	/**
	 * With padding, the held partial block is put in front of the new data and only whole blocks
	 * are sent, e.g. 5 held plus 30 new gives 35 bytes, of which 32 are sent and 3 held. Without
	 * padding the caller's bytes go to the token as they are.
	 */
	private byte[] getData4Update(byte[] dataInput) {
		byte[] result = null;

		if (isPaddingEnabled()) {
			byte[] extraDataBuffered = getExtraDataBuffered();
			byte[] data1 = ByteArrayUtil.concat(extraDataBuffered, dataInput);
			result = getIntegralDataAndBufferExtraData(data1);
		} else {
			result = dataInput;
		}

		return result;
	}

	private byte[] getIntegralDataAndBufferExtraData(byte[] data) {
		if (data == null) {
			return null;
		}

		byte[] result = null;
		int inputDataLength = data.length;

		int extraDataLength = getExtraDataLength(inputDataLength);
		byte[] dataIntegralBlocks = ByteArrayUtil.extractRange(data, 0, inputDataLength - extraDataLength);
		byte[] extraData = ByteArrayUtil.extractRange(data, 0 + (inputDataLength - extraDataLength), extraDataLength);		
		result = dataIntegralBlocks;		
		setExtraDataBuffered(extraData);
		
		return result;
	}

	/**
	 * Remainder after whole blocks, e.g. 35 - 16 * (35 / 16) = 3.
	 */
	private int getExtraDataLength(int inputDataLength) {
		int blockSize = engineGetBlockSize();
		int extraDataLength = inputDataLength - blockSize
				* (inputDataLength / blockSize);

		return extraDataLength;
	}

	private byte[] getData4Return(byte[] dataUpdateResult) {
		byte[] result = null;

		if (dataUpdateResult == null) {
			return null;
		}

		// Only padded decryption withholds output, since the block holding the padding cannot be
		// known before final; encrypted output is returned at once.
		if (isPaddingEnabled() && isDecryptMode()) {
			byte[] padDataBuffered = getPadDataBuffered();
			byte[] data1 = ByteArrayUtil.concat(padDataBuffered, dataUpdateResult);
			result = getSignificantDataAndBufferPadData(data1);
		} else {
			result = dataUpdateResult;
		}

		return result;
	}

	private byte[] getSignificantDataAndBufferPadData(byte[] data) {
		int significantDataLength = getSignificantDataLength(data);
		byte[] significantData = ByteArrayUtil.extractRange(data, 0, significantDataLength);
		byte[] padData = ByteArrayUtil.extractRange(data, significantDataLength);
		setPadDataBuffered(padData);

		return significantData;
	}

	/**
	 * Everything beyond the last two blocks is released, e.g. 48 bytes give 16 returned and 32
	 * held, while 20 bytes give 0 returned and all 20 held.
	 */
	private int getSignificantDataLength(byte[] data) {
		if (data == null) {
			return 0;
		}

		int padDataMaxLength = engineGetBlockSize() * PAD_DATA_BLOCKS_NUMBER;
		int significantDataLength = padDataMaxLength < data.length ? data.length - padDataMaxLength : 0;
		return significantDataLength;
	}

	/**
	 * Null input sends nothing. The token operation is restarted if needed before the update, and
	 * the processed flag is set only after the token call succeeded.
	 */
	private byte[] doUpdateInner(byte[] data) {
		byte[] result = null;
		if (data == null) {
			return result;
		}

		try {
			ensureInitialized();

			if (isEncryptMode()) {
				result = getCryptoki().C_EncryptUpdate(getSession().getSessionId(), data);
			} else if (isDecryptMode()) {
				result = getCryptoki().C_DecryptUpdate(getSession().getSessionId(), data);
			} else {
				throw new ProviderException("Invalid operation mode.");
			}
		} catch (PKCS11Exception e) {
			ProviderException e1 = new ProviderException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}

		setAnyDataProcessed(true);

		return result;
	}

	@Override
	protected byte[] engineDoFinal(byte[] data, int offset, int length) throws IllegalBlockSizeException, BadPaddingException {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineFinal(data, " + offset + ", " + length + ")");
		}
		
		try {
			byte[] dataInput = ByteArrayUtil.extractRange(data, offset, length);

			byte[] data4Update = getData4UpdateFinal(dataInput);
			
			if (dataDebug != null) Util.log(dataDebug, this.getClass().getName() + ".engineFinal, input=" + ByteArrayUtil.toHexString(data4Update));
		
			byte[] dataUpdateResult = doUpdateInner(data4Update);
			byte[] dataFinalResult = doFinalInner();

			byte[] dataOutput = ByteArrayUtil.concat(dataUpdateResult, dataFinalResult);
			byte[] result = getData4ReturnFinal(dataOutput);

			if (dataDebug != null) Util.log(dataDebug, this.getClass().getName() + ".engineFinal, output=" + ByteArrayUtil.toHexString(result));
			
			return result;
		} finally{
			release();
			setAnyDataProcessed(false);
			setOperationInitialized(false);
			cleanAnyBufferedData();
		}
	}

	private void cleanAnyBufferedData() {
		setExtraDataBuffered(null);
		setPadDataBuffered(null);
	}
	
	@Override
	protected int engineDoFinal(byte[] data, int offset, int length, byte[] outData, int outOffset)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineFinal(data, " + offset + ", " + length + ", outData, " + outOffset + ")");
		}
		
		byte[] inputEnc = engineDoFinal(data, offset, length);
		if (inputEnc == null) {
			return 0;
		}

		// The bounds check is made after the whole final operation has run, so by the time a short
		// buffer is reported the result is already lost and the state already reset.
		if (outOffset + inputEnc.length > outData.length) {
			throw new ShortBufferException(
					"Output buffer is too short to hold encrypted data.");
		}

		System.arraycopy(inputEnc, 0, outData, outOffset, inputEnc.length);
		return inputEnc.length;
	}

	/**
	 * When encrypting with padding, the held bytes plus the last input are padded to whole blocks;
	 * when decrypting, they are passed on as they are and the padding is stripped from the output
	 * later.
	 */
	private byte[] getData4UpdateFinal(byte[] dataInput) {
		byte[] result = null;

		if (isPaddingEnabled()) {
			byte[] extraDataBuffered = getExtraDataBuffered();
			byte[] data1 = ByteArrayUtil.concat(extraDataBuffered, dataInput);
			if (isEncryptMode()) {
				Pkcs5Padding padding = new Pkcs5Padding(engineGetBlockSize());
				result = padding.doPadding(data1);
			} else {
				result = data1;
			}
		} else {
			result = dataInput;
		}

		return result;
	}

	/**
	 * The withheld plaintext plus the final output form the complete padded tail, from which
	 * doUnpadding removes the padding; it may throw BadPaddingException.
	 */
	private byte[] getData4ReturnFinal(byte[] dataOutput) throws BadPaddingException {
		byte[] result = null;

		if (isPaddingEnabled() && isDecryptMode()) {
			byte[] padDataBuffered = getPadDataBuffered();
			byte[] data2 = ByteArrayUtil.concat(padDataBuffered, dataOutput);
			Pkcs5Padding padding = new Pkcs5Padding(engineGetBlockSize());
			result = padding.doUnpadding(data2);
		} else {
			result = dataOutput;
		}

		return result;
	}

	/**
	 * The token's final call is made only while an operation is active; otherwise the result stays
	 * null.
	 */
	private byte[] doFinalInner() {
		byte[] result = null;

		try {
			if (isOperationInitialized()) {
				if (isEncryptMode()) {
					result = getCryptoki().C_EncryptFinal(getSession().getSessionId());
				} else if (isDecryptMode()) {
					result = getCryptoki().C_DecryptFinal(getSession().getSessionId());
				} else {
					throw new ProviderException("Invalid operation mode.");
				}
			}
		} catch (PKCS11Exception e) {
			// Finalizing without any processed data yields an empty result for these errors.
			if ((e.getErrorCode() == PKCS11Constants.CKR_OPERATION_NOT_INITIALIZED
					|| e.getErrorCode() == PKCS11Constants.CKR_DATA_LEN_RANGE)
					&& !isAnyDataProcessed()) {
				result = new byte[0];
			} else {
				ProviderException e1 = new ProviderException(e.getMessage());
				e1.initCause(e);
				throw e1;
			}
		}

		return result;
	}

	private boolean isZeroInput(byte[] data, int offset, int length) {
		// A null array, an empty array or a zero length all count as no input; the offset is not
		// checked here.
		if ((data == null) || (data.length == 0) || (length == 0)) {
			return true;
		}

		return false;
	}
}
