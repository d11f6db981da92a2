/*
 * Runs a PKCS#11 combined digest-and-encrypt or decrypt-and-digest operation as a JCE cipher on a
 * token session shared between callers. engineInit checks the mode and key, then binds a session
 * through a SharedSessionParameterSpec, either joining the given session id or creating a session
 * and writing its id back. engineUpdate optionally holds back input and output bytes around one
 * dual update call. engineDoFinal releases the session, clears the initialized flag and the
 * buffers, and returns no output, so a new engineInit is needed before further updates. Block
 * size, output size, IV and parameter queries return zero or null.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.PeltelinExtensions;
import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.pkcs11.provider.CipherAbstr;
import by.peltelin.crypto.pkcs11.provider.SecretKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.provider.CipherParameterOID;
import by.peltelin.crypto.provider.SharedSessionParameterSpec;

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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import sun.security.util.Debug;

public class CipherDigestDual extends CipherAbstr
		implements PKCS11Constants, PeltelinExtensions {

	/**
	 * Debug.getInstance yields null unless the "avp11data" debug option is on, so hex dumps of
	 * update input and output are written only then.
	 */
	private final static Debug dataDebug = Debug.getInstance("avp11data");

	/**
	 * Becomes true only at the end of a successful engineInit; engineDoFinal and the no-parameter
	 * engineInit failure path reset it.
	 */
	private boolean operationInitialized;
	private boolean isOperationInitialized() { return operationInitialized; }
	private void setOperationInitialized(boolean operationInitialized) {
		this.operationInitialized = operationInitialized;
	}
	/**
	 * Reached from doUpdateInner; it throws the unchecked IllegalStateException rather than a
	 * PKCS#11 error when no operation is active.
	 */
	protected void ensureInitialized() throws PKCS11Exception {
        if (!isOperationInitialized()) {
            throw new IllegalStateException("operation not initialized");
        }
    }

	/**
	 * Holds one of the four Cipher mode constants, as checked by initOperationMode.
	 */
	private int opMode;
	private void setOperationMode(int opmode) { opMode = opmode; }
	private int getOperationMode() { return opMode; }

	private boolean paddingEnabled;
	private void setPaddingEnabled(boolean paddingEnabled) {
		this.paddingEnabled = paddingEnabled;
	}
	private boolean isPaddingEnabled() { return paddingEnabled; }

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if (Util.isDebug())
		Util.log(this.getClass().getName() + ".engineMode(" + mode + ")");
		// Any mode request is refused with an unchecked exception, so the mode cannot be changed
		// from outside.
		throw new UnsupportedOperationException();
	}
	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		if (Util.isDebug())
		Util.log(this.getClass().getName() + ".engineSetPadding(" + padding + ")");
		// A null value or "NoPadding" disables padding and "PKCS5Padding" enables it; enabling it
		// turns on the input and output buffering in engineUpdate.
		boolean result = false;
		if (padding == null) result = false;
		else if (padding.equals("NoPadding")) result = false;
		else if (padding.equals("PKCS5Padding")) result = true;
		else throw new NoSuchPaddingException("Unsupported padding algorithm.");
		setPaddingEnabled(result);
	}
	@Override
	protected int engineGetBlockSize() {
		if (Util.isDebug())
		Util.log(this.getClass().getName() + ".engineGetBlockSize()");
		// This zero feeds getExtraDataLength and getSignificantDataLength, which makes both
		// buffers end up empty.
		return 0;
	}
	@Override
	protected int engineGetOutputSize(int length) {
		if (Util.isDebug())
		Util.log(this.getClass().getName() + ".engineGetOutputSize(" + length + ")");
		return 0;
	}
	@Override
	protected byte[] engineGetIV() {
		if (Util.isDebug())
		Util.log(this.getClass().getName() + ".engineGetIV()");
		return null;
	}
	@Override
	protected AlgorithmParameters engineGetParameters() {
		if (Util.isDebug())
		Util.log(this.getClass().getName() + ".engineGetParameters()");
		return null;
	}
	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		if (Util.isDebug())
		Util.log(this.getClass().getName() + ".engineGetKeySize(" +
				Util.getClassName(key) + ")");
		return 0;
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec parameter,
			SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (Util.isDebug())
		Util.log(this.getClass().getName() + ".engineInit(" + opmode + ", " +
				Util.getClassName(key) + ", " + parameter + ", " + Util.getClassName(random) + ")");

		try {
			// Clearing first keeps bytes buffered by an earlier operation out of the first update
			// of this one.
			cleanAnyBufferedData();
			initOperationMode(opmode);
			initSecretKey(key);

			// A null spec also fails this test, so a SharedSessionParameterSpec is required.
			if (!(parameter instanceof SharedSessionParameterSpec)) {
				if (Util.isDebug()) Util.log("only shared session parameter supported, throwing error");
				throw new InvalidAlgorithmParameterException("Invalid algorithm parameter specification.");
			}

			if (Util.isDebug()) Util.log("using shared session");
			SharedSessionParameterSpec ssps = (SharedSessionParameterSpec) parameter;

			if (ssps.isSessionValid()) {
				if (Util.isDebug()) Util.log("specified shared session id: " + ssps.getSessionId());
				// Dropping the current session before taking the new id keeps this cipher from
				// holding two sessions.
				if (sharedSessionId != ssps.getSessionId()) {
					if (Util.isDebug()) Util.log("releasing previous shared session id: " + sharedSessionId);
					release(); // here session switched to another one
				}

				sharedSessionId = ssps.getSessionId(); // assign
				if (Util.isDebug()) Util.log("locking newly shared session");
				getSession(); // and get here
			} else { // valid session not specified, so create new one
				sharedSessionId = 0;
				if (Util.isDebug()) Util.log("creating new shared session");
				sharedSessionId = getSession().getSessionId(); // this will create new session
				if (Util.isDebug()) Util.log("created shared session id: " + sharedSessionId);
				// Writing the new id back lets the caller pass the same spec to another cipher and
				// share this session.
				ssps.setSessionId(sharedSessionId);
			}

			parameter = ssps.getInner();
		}
		catch (PKCS11Exception e) {
			// Every failure path releases the session before rethrowing; PKCS#11 errors become
			// ProviderException with the original as cause.
			release();
			ProviderException e1 = new ProviderException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}
		catch (InvalidKeyException e) {
			release();
			throw e;
		}
		catch (InvalidAlgorithmParameterException e) {
			release();
			throw e;
		}
		catch (ProviderException e) {
			release();
			throw e;
		}

		// Reached only when no exception was thrown above.
		setOperationInitialized(true);
	}
	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random)
			throws InvalidKeyException {
		if (Util.isDebug())
		Util.log(this.getClass().getName() + ".engineInit(" + opmode + ", " +
				Util.getClassName(key) + ", " + Util.getClassName(random) + ")");
		try {
			// The null spec is always rejected by the instanceof check in the full engineInit, so
			// this path ends in the ProviderException below.
			engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
		} catch (InvalidAlgorithmParameterException e) {
			release();
			setOperationInitialized(false);
			ProviderException e1 = new ProviderException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}
	}
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters parameter,
			SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (Util.isDebug())
		Util.log(this.getClass().getName() + ".engineInit(" + opmode + ", " +
				Util.getClassName(key) + ", " + parameter + ", " + Util.getClassName(random) + ")");
		try {
			// The spec is read as a CipherParameterOID, and a conversion failure is reported as
			// InvalidAlgorithmParameterException.
			engineInit(opmode, key, parameter == null ? null : parameter.getParameterSpec(CipherParameterOID.class), random);
		} catch (InvalidParameterSpecException e) {
			throw new InvalidAlgorithmParameterException(e.getMessage(), e);
		}
	}
	/**
	 * Wrap and unwrap modes are accepted here, but doUpdateInner throws for them at the first
	 * update.
	 */
	private void initOperationMode(int opmode) {
		int result = 0;
		if (opmode == Cipher.ENCRYPT_MODE) result = opmode;
		else if (opmode == Cipher.DECRYPT_MODE) result = opmode;
		else if (opmode == Cipher.WRAP_MODE) result = opmode;
		else if (opmode == Cipher.UNWRAP_MODE) result = opmode;
		else throw new ProviderException("Invalid operation mode.");
		setOperationMode(result);
	}
	/**
	 * Only a SecretKeyAbstr is accepted; its virtual slot id is copied onto this cipher before a
	 * session is obtained.
	 */
	protected void initSecretKey(Key key) throws InvalidKeyException, PKCS11Exception {
		if (key instanceof SecretKeyAbstr) {
			setVirtualSlotId(((SecretKeyAbstr)key).getVirtualSlotId());
		} else {
            throw new InvalidKeyException("Invalid secret key instance.");
        }
	}

	protected boolean isEncryptMode() { return getOperationMode() == Cipher.ENCRYPT_MODE; }
	protected boolean isDecryptMode() { return getOperationMode() == Cipher.DECRYPT_MODE; }
	protected boolean isWrapMode() { return getOperationMode() == Cipher.WRAP_MODE; }
	protected boolean isUnwrapMode() { return getOperationMode() == Cipher.UNWRAP_MODE; }

	/**
	 * The decrypted output held back is at most this many blocks, enough to contain the padding.
	 */
	private static final int PAD_DATA_BLOCKS_NUMBER = 2;

	/**
	 * Input tail shorter than one block, carried to the next update when padding is on; the setter
	 * stores a clone so callers' arrays are not shared.
	 */
	private byte[] extraDataBuffered;
	private byte[] getExtraDataBuffered() { return extraDataBuffered; }
	private void setExtraDataBuffered(byte[] data) {
		extraDataBuffered = null;
		if (data != null) extraDataBuffered = data.clone();
	}
	
	/**
	 * Decrypted bytes held back from the caller in decrypt mode with padding, kept until later
	 * output shows they are not the final blocks.
	 */
	private byte[] padDataBuffered;
	private byte[] getPadDataBuffered() { return padDataBuffered; }
	private void setPadDataBuffered(byte[] data) {
		padDataBuffered = null;
		if (data != null) padDataBuffered = data.clone();
	}
	
	@Override
	protected byte[] engineUpdate(byte[] data, int offset, int length) {
		if (Util.isDebug())
		Util.log(this.getClass().getName() + ".engineUpdate(data, " +
				offset + ", " + length + ")");

		try {
			// Null, empty or zero-length input skips the token call and returns null, which the
			// buffer-writing overload reports as 0 bytes.
			if (isZeroInput(data, offset, length)) return null;

			byte[] dataInput = ByteArrayUtil.extractRange(data, offset, length);

			byte[] data4Update = getData4Update(dataInput);
			if (dataDebug != null)
			Util.log(dataDebug, this.getClass().getName() + ".engineUpdate" +
					", input=" + ByteArrayUtil.toHexString(data4Update));

			byte[] dataUpdateResult = doUpdateInner(data4Update);
			byte[] result = getData4Return(dataUpdateResult);
			if (dataDebug != null)
			Util.log(dataDebug, this.getClass().getName() + ".engineUpdate" +
					", output=" + ByteArrayUtil.toHexString(result));

			return result;
		}
		catch (ProviderException e) {
			release();
			throw e;
		}
	}

	@Override
	protected int engineUpdate(byte[] data, int offset, int length, byte[] outData,
			int outOffset) throws ShortBufferException {
		if (Util.isDebug())
		Util.log(this.getClass().getName() + ".engineUpdate(data, " +
				offset + ", " + length + ", outData, " + outOffset + ")");

		byte[] inputEnc = engineUpdate(data, offset, length);
		if (inputEnc == null) return 0;

		// The dual update has already consumed the input when this throws. Example: an outOffset
		// of 10 with 8 result bytes needs 18, so a 16-byte buffer is rejected.
		if (outOffset + inputEnc.length > outData.length) throw
		new ShortBufferException("Output buffer is too short to hold encrypted data.");

		System.arraycopy(inputEnc, 0, outData, outOffset, inputEnc.length);
		return inputEnc.length;
	}

	private byte[] getData4Update(byte[] dataInput) {
		byte[] result = null;

		if (isPaddingEnabled()) { // extra data buffering is needed in case of padding enabled
			byte[] extraDataBuffered = getExtraDataBuffered();
			byte[] data1 = ByteArrayUtil.concat(extraDataBuffered, dataInput);
			// With a block size of 8, 20 concatenated bytes would send 16 now and buffer 4; with
			// the current zero block size all bytes are sent and the buffer is emptied.
			result = getIntegralDataAndBufferExtraData(data1);
		} else result = dataInput;

		return result;
	}

	private byte[] getIntegralDataAndBufferExtraData(byte[] data) {
		if (data == null) return null;
		byte[] result = null;

		int inputDataLength = data.length;
		int extraDataLength = getExtraDataLength(inputDataLength);
		byte[] dataIntegralBlocks = ByteArrayUtil.extractRange(data, 0, inputDataLength - extraDataLength);
		byte[] extraData = ByteArrayUtil.extractRange(data, 0 + (inputDataLength - extraDataLength), extraDataLength);
		result = dataIntegralBlocks;
		setExtraDataBuffered(extraData);

		return result;
	}

	private int getExtraDataLength(int inputDataLength) {
		int blockSize = engineGetBlockSize();
		if (blockSize <= 0) return 0;
		// Equals inputDataLength modulo blockSize, for example 20 - 8 * 2 = 4.
		int extraDataLength = inputDataLength - blockSize * (inputDataLength / blockSize);
		return extraDataLength;
	}

	private byte[] getData4Return(byte[] dataUpdateResult) {
		byte[] result = null;

		if (dataUpdateResult == null) return null;

		// Output is held back only when decrypting, since only decrypted data carries padding to
		// strip later.
		if (isPaddingEnabled() && isDecryptMode()) { // padding data buffering is needed in case of padding enabled
			byte[] padDataBuffered = getPadDataBuffered();
			byte[] data1 = ByteArrayUtil.concat(padDataBuffered, dataUpdateResult);
			result = getSignificantDataAndBufferPadData(data1);
		} else result = dataUpdateResult;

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
	 * With a block size of 8 up to 16 bytes are held: 40 bytes give 24 returned and 16 buffered,
	 * and 10 bytes give 0 returned. With the current zero block size, all non-empty output is
	 * returned.
	 */
	private int getSignificantDataLength(byte[] data) {
		if (data == null) return 0;
		int significantDataLength;
		int padDataMaxLength = engineGetBlockSize() * PAD_DATA_BLOCKS_NUMBER;
		if (padDataMaxLength < data.length) significantDataLength = data.length - padDataMaxLength;
		else significantDataLength = 0;
		return significantDataLength;
	}

	private byte[] doUpdateInner(byte[] data) {
		byte[] result = null;

		// A null from the buffering step skips the token call entirely.
		if (data == null) return result;

		try {
			ensureInitialized();

			if (isEncryptMode()) {
				// One call both encrypts the data and feeds it into the digest that the token
				// keeps in this session; decryption does the same in reverse order.
				result = getCryptoki().C_DigestEncryptUpdate(getSession().getSessionId(), data);
			} else if (isDecryptMode()) {
				result = getCryptoki().C_DecryptDigestUpdate(getSession().getSessionId(), data);
			} else throw new ProviderException("Invalid operation mode.");
		} catch (PKCS11Exception e) {
			ProviderException e1 = new ProviderException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}

		return result;
	}

	@Override
	protected byte[] engineDoFinal(byte[] data, int offset, int length)
			throws IllegalBlockSizeException, BadPaddingException {
		if (Util.isDebug())
		Util.log(this.getClass().getName() + ".engineFinal(data, " +
				offset + ", " + length + ")");

		// The input arguments are not processed, and held-back bytes are dropped rather than
		// returned.
		release();
		setOperationInitialized(false);
		cleanAnyBufferedData();
		return null;
	}

	private void cleanAnyBufferedData() {
		setExtraDataBuffered(null);
		setPadDataBuffered(null);
	}

	@Override
	protected int engineDoFinal(byte[] data, int offset, int length, byte[] outData,
			int outOffset) throws ShortBufferException, IllegalBlockSizeException,
			BadPaddingException {
		if (Util.isDebug())
		Util.log(this.getClass().getName() + ".engineFinal(data, " +
				offset + ", " + length + ", outData, " + outOffset + ")");

		release();
		setOperationInitialized(false);
		cleanAnyBufferedData();
		// Reports zero bytes written to outData.
		return 0;
	}

	/**
	 * Only a null array, an empty array or a zero length count as empty; the offset is not
	 * examined.
	 */
	private boolean isZeroInput(byte[] data, int offset, int length) {
		if (data == null || data.length == 0 || length == 0) return true;
		else return false;
	}
}
