/*
 * Implements a block cipher with 8-byte blocks whose encryption and decryption run on a PKCS#11
 * token through the Cryptoki calls of the superclass, while padding and partial-block buffering
 * are done in Java. engineInit resolves the key to a token handle and lets the subclass turn the
 * parameter spec into mechanism parameters. In encrypt and decrypt modes it then starts the
 * operation on the session; wrap and unwrap modes only resolve the key. engineUpdate and
 * engineDoFinal pass data through doUpdateInner and doFinalInner, keeping partial blocks and, when
 * decrypting with padding, the last decrypted bytes in two buffers between calls. Each
 * engineDoFinal releases the operation and clears flags and buffers, and the next doUpdateInner
 * restarts the token operation from the stored key through ensureInitialized.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.PeltelinExtensions;
import by.peltelin.crypto.pkcs11.provider.bign.Pkcs11SessionKey;
import by.peltelin.crypto.provider.CipherParameterOID;
import by.peltelin.crypto.provider.SharedSessionParameterSpec;

import iaik.pkcs.pkcs11.parameters.AvGostIVParameter;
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
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import sun.security.util.Debug;

/**
 * Abstract base: subclasses supply the mechanism through getMechanism and build the mechanism
 * parameter in initCipherParameterSpec, while this class drives the init, update and final calls
 * on the token.
 */
public abstract class CipherGOST_28147_89 extends CipherAbstr implements PKCS11Constants, PeltelinExtensions {

	/**
	 * Separate debug channel for hex dumps of cipher input and output; when getInstance returns
	 * null, the data logging blocks in engineUpdate and engineDoFinal are skipped.
	 */
	private static final Debug dataDebug = Debug.getInstance("avp11data");
	
	/**
	 * Number of blocks used both as the worst-case growth in engineGetOutputSize and as the amount
	 * of decrypted data held back until the final call, so that unpadding in getData4ReturnFinal
	 * sees the last bytes.
	 */
	private static final int PAD_DATA_BLOCKS_NUMBER = 2;
	/**
	 * Block size in bytes; all partial-block, pad-holding and padding arithmetic reads it through
	 * engineGetBlockSize.
	 */
	private static final int BLOCK_SIZE = 8;
	
    private boolean paddingEnabled;
    /**
     * One of the four javax.crypto.Cipher mode constants, set by initOperationMode and read by the
     * isEncryptMode, isDecryptMode, isWrapMode and isUnwrapMode helpers.
     */
    private int opMode;
    private Parameters cipherParameter;
    /**
     * Key from the last engineInit, kept so reInitialize can find the token object again after a
     * final has ended the operation.
     */
    private SecretKeyAbstr secretKey;
    private Pkcs11SessionObject sessionSecretKey;
    /**
     * Tail of the input shorter than one block, kept between update calls when padding is enabled
     * and prepended to the next input.
     */
    private byte[] extraDataBuffered;
    /**
     * Last decrypted bytes, at most two blocks, withheld from update output when decrypting with
     * padding; prepended to the next output so unpadding at the end gets them.
     */
    private byte[] padDataBuffered;
    /**
     * Set after a successful token update; lets doFinalInner treat some token errors as an empty
     * result only when nothing was sent.
     */
    private boolean anyDataProcessed;
    /**
     * True while an encrypt or decrypt operation has been started on the session; engineDoFinal
     * clears it, as does a failed parameterless engineInit.
     */
    private boolean operationInitialized;

    protected CipherGOST_28147_89() {
        super();
    }

    private boolean isOperationInitialized() {
		return this.operationInitialized;
	}

	private void setOperationInitialized(boolean operationInitialized) {
		this.operationInitialized = operationInitialized;
	}

    /**
     * Restarts the token operation when none is active, for example after engineDoFinal ended the
     * previous one: the stored key is resolved again and C_EncryptInit or C_DecryptInit is called.
     */
    protected void ensureInitialized() throws PKCS11Exception {
        if(!isOperationInitialized()) {
        	finalizeOperation();
        	release();
        	reInitialize();
        }
    }
	
	/**
	 * Ends an active operation on the session and discards its output; token errors are swallowed
	 * so the caller can go on to release.
	 */
	private void finalizeOperation() {
		try {
			if(isOperationInitialized()) {
				if(isEncryptMode()) {
					getCryptoki().C_EncryptFinal(getSession().getSessionId());
				}else if(isDecryptMode()) {
					getCryptoki().C_DecryptFinal(getSession().getSessionId());
				}
			}
		}
		catch (PKCS11Exception e) {
			// ignore
		}
	}

	/**
	 * Resolves the stored key to a token handle again; only encrypt and decrypt modes also start
	 * an operation and set the flag, while wrap and unwrap just get the handle.
	 */
	private void reInitialize() throws PKCS11Exception {
        if(isWrapMode() || isUnwrapMode()) {
        	setSessionSecretKey(getSessionKey(getSecretKey()));
        }
        else if(isEncryptMode() || isDecryptMode()) {
        	if(getSecretKey() == null) {
        		throw new ProviderException("Secret key is null.");
        	}
        	setSessionSecretKey(getSessionKey(getSecretKey()));
        	initialize();
        	setOperationInitialized(true);
        }
	}

    private void setAnyDataProcessed(boolean processed) {
        this.anyDataProcessed = processed;
    }

    private boolean isAnyDataProcessed() {
        return this.anyDataProcessed;
    }

    private void setOperationMode(int opmode) {
        this.opMode = opmode;
    }

    private int getOperationMode() {
        return this.opMode;
    }

    protected void setSessionSecretKey(Pkcs11SessionObject sessionSecretKey) {
        this.sessionSecretKey = sessionSecretKey;
    }

    protected Pkcs11SessionObject getSessionSecretKey() {
        return this.sessionSecretKey;
    }

    protected void setSecretKey(SecretKeyAbstr secretKey) {
        this.secretKey = secretKey;
    }

    private SecretKeyAbstr getSecretKey() {
        return this.secretKey;
    }

    private void setPaddingEnabled(boolean paddingEnabled) {
        this.paddingEnabled = paddingEnabled;
    }

    private boolean isPaddingEnabled() {
        return this.paddingEnabled;
    }

	/**
	 * Any mode string is rejected with UnsupportedOperationException; the mechanism, and with it
	 * the block mode, comes only from getMechanism.
	 */
	@Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineMode(" + mode + ")");
		}
		throw new UnsupportedOperationException();
	}

    /**
     * null and NoPadding both disable padding and PKCS5Padding enables it; any other name throws
     * NoSuchPaddingException before the setting is changed, so the previous choice stays.
     */
    @Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {

        if (Util.isDebug()) {
            Util.log(getClass().getName() + ".engineSetPadding(" + padding + ")");
        }

        boolean result = false;
        if(padding == null) {
            result = false;
        }
        else if(padding.equals("NoPadding")) {
            result = false;
        }
        else if(padding.equals("PKCS5Padding")) {
            result = true;
        }
        else {
            throw new NoSuchPaddingException("Unsupported padding algorithm.");
        }
        this.setPaddingEnabled(result);
    }

    @Override
	protected int engineGetBlockSize() {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineGetBlockSize()");
		}
        return BLOCK_SIZE;
	}

    /**
     * Worst case is the whole blocks of the input plus two blocks, for example 21 bytes gives
     * (21/8 + 2)*8 = (2 + 2)*8 = 32.
     */
    @Override
	protected int engineGetOutputSize(int length) {

		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineGetOutputSize(" + length + ")");
		}

		// вернем для худшего случая
        int blockSize = this.engineGetBlockSize();
        // Guards the division below.
        if(blockSize == 0) {
            return 0;
        }
        int result = (length/blockSize + PAD_DATA_BLOCKS_NUMBER)*blockSize;
		return result;
	}

    /**
     * Returns the IV only when the stored cipher parameter is an AvGostIVParameter; any other
     * parameter, or none, gives null.
     */
    @Override
	protected byte[] engineGetIV() {

		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineGetIV()");
		}

		byte[] result = null;

        Parameters param = getCipherParameter();
        if(param == null) {
            result = null;
        }
        else if(param instanceof AvGostIVParameter) {
            result = ((AvGostIVParameter)param).getIV();
        }
        
        return result;
	}

    @Override
	protected AlgorithmParameters engineGetParameters() {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineGetParameters()");
		}
		
        return null;
	}

	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {

		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineGetKeySize(" + Util.getClassName(key) + ")");
		}

        return 0;
	}

    /**
     * Order matters: the mode and key come first, then the shared session id is settled before
     * getSession is used for the key search and for starting the operation. Any failure releases
     * resources; PKCS11Exception is rethrown as ProviderException with the cause kept, and other
     * exceptions pass through unchanged.
     */
    @Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec parameter, SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {

		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineInit(" + opmode + ", " + Util.getClassName(key) + ", " + parameter + ", "
					+ Util.getClassName(random) + ")");
		}

		try {
            
            // Releases whatever the previous init held and empties the partial-block and pad
            // buffers, so no bytes from an earlier message carry into this one.
            this.release();

            this.cleanAnyBufferedData();

            this.initOperationMode(opmode);

            this.initSecretKey(key);

            // A SharedSessionParameterSpec wraps the real spec. A valid session id in it is
            // reused; otherwise this cipher's current session id is written back into it so other
            // users can share it. Only the inner spec is passed on.
            if (parameter instanceof SharedSessionParameterSpec) {
                if (Util.isDebug()) {
                    Util.log("using shared session");
                }
                SharedSessionParameterSpec ssps = (SharedSessionParameterSpec) parameter;
                if (ssps.isSessionValid()) {
                    if (Util.isDebug()) {
                    	Util.log("specified shared session id: " + ssps.getSessionId());
                    }
                    this.sharedSessionId = ssps.getSessionId();
                }
                else {
                    if (Util.isDebug()) {
                        Util.log("creating new shared session");
                    }
                    this.sharedSessionId = getSession().getSessionId();
                    if (Util.isDebug()) {
                        Util.log("created shared session id: " + this.sharedSessionId);
                    }
                    ssps.setSessionId(this.sharedSessionId);
                }
                parameter = ssps.getInner();
            }
            else {
                // Zero here marks the default-session path.
                this.sharedSessionId = 0L;
                if (Util.isDebug()) {
                    Util.log("using default session");
                }
            }

            this.setSessionSecretKey(getSessionKey(this.secretKey));

            // Subclass hook; the resulting Parameters object feeds getMechanismParameter when
            // initialize builds the mechanism.
            this.initCipherParameterSpec(parameter);

            this.initialize();
        }
        catch (PKCS11Exception e) {
            this.release();
            ProviderException e1 = new ProviderException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }
        catch (InvalidKeyException e) {
            this.release();
            throw e;
        }
        catch (InvalidAlgorithmParameterException e) {
            this.release();
            throw e;
        }
        catch (ProviderException e) {
        	this.release();
            throw e;
        }
        // Set only after initialize has run without an exception.
        this.setOperationInitialized(true);
	}

    /**
     * The spec is null here. The signature allows only InvalidKeyException, so an
     * InvalidAlgorithmParameterException from the full init becomes a ProviderException after
     * cleanup.
     */
    @Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineInit(" + opmode + ", " + Util.getClassName(key) + ", " + Util.getClassName(random) + ")");
		}

		try {
            this.engineInit(opmode, key, (AlgorithmParameterSpec)null,random);
		}
		catch (InvalidAlgorithmParameterException e) {
			this.release();
			this.setOperationInitialized(false);
			ProviderException e1 = new ProviderException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}
	}

    /**
     * Converts the AlgorithmParameters into a CipherParameterOID spec; a null argument passes null
     * on, and a conversion failure is reported as InvalidAlgorithmParameterException with the
     * cause attached.
     */
    @Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters parameter, SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {

		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineInit(" + opmode + ", " + Util.getClassName(key) + ", " + parameter + ", "
					+ Util.getClassName(random) + ")");
		}

		try {

            this.engineInit(opmode, key, parameter == null ? null : parameter.getParameterSpec(CipherParameterOID.class), random);
		}
		catch (InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException(e.getMessage(), e);
		}
	}

    /**
     * Accepts only the four javax.crypto.Cipher mode constants; any other value throws
     * ProviderException, which engineInit's ProviderException branch catches to release before
     * rethrowing.
     */
    private void initOperationMode(int opmode) {
        int result = 0;
        if(opmode == javax.crypto.Cipher.ENCRYPT_MODE || 
        		opmode == javax.crypto.Cipher.DECRYPT_MODE || 
        			opmode == javax.crypto.Cipher.WRAP_MODE || 
        				opmode == javax.crypto.Cipher.UNWRAP_MODE) {

            result = opmode;
        }
        else {
            throw new ProviderException("Invalid operation mode.");
        }

        this.setOperationMode(result);
    }

    /**
     * Only SecretKeyGOST_28147_89 instances are accepted. The key's virtual slot id is adopted by
     * this cipher before the key is stored, and getSessionKey later copies that slot id into the
     * handle wrapper it builds.
     */
    protected void initSecretKey(Key key) throws InvalidKeyException, PKCS11Exception {

        SecretKeyGOST_28147_89 result = null;
        if(key instanceof SecretKeyGOST_28147_89) {
            result = (SecretKeyGOST_28147_89)key;
            setVirtualSlotId(result.getVirtualSlotId());
            this.setSecretKey(result);
        }
        else {
            throw new InvalidKeyException("Invalid secret key instance.");
        }
    }

    protected abstract void initCipherParameterSpec(AlgorithmParameterSpec parameter) throws InvalidAlgorithmParameterException;

    protected void setCipherParameter(Parameters cipherParameter) {
        this.cipherParameter = cipherParameter;
    }

    protected Parameters getCipherParameter() {
        return this.cipherParameter;
    }

    /**
     * Builds the mechanism from getMechanism and the PKCS#11 form of the stored cipher parameter,
     * or null when there is none. It then starts the operation on the current session with the key
     * handle, so the session key must already be set.
     */
    private void initialize() throws PKCS11Exception {
        // wrap and unwrap need no cipher operation to be started
        if(isWrapMode() || isUnwrapMode()) {
            return;
        }

        CK_MECHANISM cipherMechanism = new CK_MECHANISM();
        cipherMechanism.mechanism = this.getMechanism();
        cipherMechanism.pParameter = this.getMechanismParameter();

        if (isEncryptMode()) {
            // Init encrypt algorithm
            getCryptoki().C_EncryptInit(getSession().getSessionId(), cipherMechanism, (getSessionSecretKey().getHandle()));
        }
        else if(isDecryptMode()) {
           
            getCryptoki().C_DecryptInit(getSession().getSessionId(), cipherMechanism, getSessionSecretKey().getHandle());
        }
        else {
            throw new ProviderException(MessageFormat.format("Unsupported operation mode {0}.", this.getOperationMode()));
        }

        
    }

    /**
     * Session keys already carry their token object. Other keys are searched on the token by their
     * attribute template, and a handle of zero means no match. The new wrapper takes this cipher's
     * virtual slot id, so initSecretKey must have run first.
     */
    protected Pkcs11SessionObject getSessionKey(SecretKeyAbstr secretKey) throws PKCS11Exception {
    	Pkcs11SessionObject sessionSecretKey = null;
        Pkcs11SessionObject result = null;
        
        if(secretKey instanceof Pkcs11SessionKey) {
            sessionSecretKey = ((Pkcs11SessionKey)secretKey).getPkcs11SessionObject();
            result = sessionSecretKey;
        }
        else if(secretKey == null) {
            throw new ProviderException("Secret key is null.");
        }
        else {
        	
            if (Util.isDebug()) {
                Util.log("searching session key, id: " + ByteArrayUtil.toHexString(secretKey.getId()));
            }

            TemplateBuilder secretKeyTpl = secretKey.getCkTemplate();
            long secretKeyHandle = Pkcs11Tool.findObject(getCryptoki(), getSession(), secretKeyTpl.toCkAttributeArray());

            if (Util.isDebug()) {
                Util.log("secret key found, handle: " + secretKeyHandle);
            }

            if (secretKeyHandle == 0) {
                throw new ProviderException("Failed to find any secret key on token with the specified id.");
            }

            result = new Pkcs11SessionObject();
            result.setVirtualSlotId(this.getVirtualSlotId());
            result.setHandle(secretKeyHandle);
        }
        
        return result;
    }

    protected abstract int getMechanism();

    private Object getMechanismParameter() {

        Object result = null;
        Parameters parameter = getCipherParameter();
        if(parameter == null) {
            result = null;
        }
        else {
            result = parameter.getPKCS11ParamsObject();
        }

        return result;
    }

    protected boolean isEncryptMode() {
        return this.getOperationMode() == javax.crypto.Cipher.ENCRYPT_MODE;
    }

    protected boolean isDecryptMode() {
        return this.getOperationMode() == javax.crypto.Cipher.DECRYPT_MODE;
    }

    protected boolean isWrapMode() {
        return this.getOperationMode() == javax.crypto.Cipher.WRAP_MODE;
    }

    protected boolean isUnwrapMode() {
        return this.getOperationMode() == javax.crypto.Cipher.UNWRAP_MODE;
    }

    private byte[] getExtraDataBuffered() {
        return this.extraDataBuffered;
    }

    private void setExtraDataBuffered(byte[] data) {
        this.extraDataBuffered = null;
        if(data != null) {
            this.extraDataBuffered = data.clone(); 
        }
    }

    private byte[] getPadDataBuffered() {
        return this.padDataBuffered;
    }

    private void setPadDataBuffered(byte[] data) {
        this.padDataBuffered = null;
        if(data != null) {
            this.padDataBuffered = data.clone(); 
        }
    }

    /**
     * With padding, the input range is joined with buffered bytes and only whole blocks go to the
     * token; when decrypting, the last two blocks of output are then withheld. For example,
     * encrypting 21 bytes with an empty buffer sends 16 bytes and keeps 5. A ProviderException
     * releases the cipher and resets anyDataProcessed.
     */
    @Override
	protected byte[] engineUpdate(byte[] data, int offset, int length) {

		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineUpdate(data, " + offset + ", " + length + ")");
		}

        try {
    
            // Empty input returns null before any buffer is touched, so bytes held from earlier
            // calls stay in place.
            if(this.isZeroInput(data, offset, length)) {
                return null;
            }
    
            byte[] dataInput = ByteArrayUtil.extractRange(data, offset, length);
            byte[] data4Update = getData4Update(dataInput);
    
    		if(dataDebug != null) {
    			Util.log(dataDebug, getClass().getName() + ".engineUpdate, input=" + ByteArrayUtil.toHexString(data4Update));
    		}

    		byte[] dataUpdateResult = this.doUpdateInner(data4Update);
    
            byte[] result = getData4Return(dataUpdateResult);
    
    		if(dataDebug != null) {
    			Util.log(dataDebug, getClass().getName() + ".engineUpdate, output=" + ByteArrayUtil.toHexString(result));
    		}
    		
            return result;
        }
        catch (ProviderException e) {
            this.release();
            this.setAnyDataProcessed(false);
            throw e;
        }
	}

    /**
     * Copies the update result into outData at outOffset and returns its length; a null result
     * counts as zero bytes written.
     */
    @Override
	protected int engineUpdate(byte[] data, int offset, int length, byte[] outData, int outOffset) throws ShortBufferException {

		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineUpdate(data, " + offset + ", " + length + ", outData, " + outOffset + ")");
		}

		byte[] inputEnc = this.engineUpdate(data, offset, length);
		if (inputEnc == null) {
			return 0;
		}
		if (outOffset + inputEnc.length > outData.length) {
			throw new ShortBufferException("Output buffer is too short to hold encrypted data.");
		}
		System.arraycopy(inputEnc, 0, outData, outOffset, inputEnc.length);
		return inputEnc.length;
	}

    /**
     * With padding off the input goes to the token as given, so block alignment is left to the
     * token.
     */
    private byte[] getData4Update(byte[] dataInput) {
        byte[] result = null;
        if(this.isPaddingEnabled()) {
            byte[] extraDataBuffered = getExtraDataBuffered();
            byte[] data = ByteArrayUtil.concat(extraDataBuffered, dataInput);
            result = getIntegralDataAndBufferExtraData(data);
        }
        else {
            result = dataInput;
        }
    
        return result;
    }

    /**
     * Splits data into whole blocks, which are returned, and the trailing remainder, which
     * replaces the old buffer; for example, 5 buffered bytes plus 11 new ones give 16 bytes out
     * and an empty remainder.
     */
    private byte[] getIntegralDataAndBufferExtraData(byte[] data) {
        if(data == null) {
                return null;
            }
        
            byte[] result = null;
            int inputDataLength = data.length;
            int extraDataLength = this.getExtraDataLength(inputDataLength);
            byte[] dataIntegralBlocks = ByteArrayUtil.extractRange(data, 0, inputDataLength - extraDataLength);
            byte[] extraData = ByteArrayUtil.extractRange(data, 0 + (inputDataLength - extraDataLength), extraDataLength);
            result = dataIntegralBlocks;
        
            this.setExtraDataBuffered(extraData);
        
            return result;
    }

    /**
     * Bytes past the last whole block: for 21 input bytes and 8-byte blocks, 21 - 8*(21/8) = 21 -
     * 16 = 5.
     */
    private int getExtraDataLength(int inputDataLength) {
        int blockSize = this.engineGetBlockSize();
        int extraDataLength = inputDataLength - blockSize*(inputDataLength/blockSize);
        return extraDataLength;
    }

    /**
     * Only decryption with padding holds output back; encryption output and decryption without
     * padding are returned at once.
     */
    private byte[] getData4Return(byte[] dataUpdateResult) {
        byte[] result = null;
    
        if(dataUpdateResult == null) {
            return null;
        }
        if(this.isPaddingEnabled() && isDecryptMode()) {
            byte[] padDataBuffered = this.getPadDataBuffered();
            byte[] data = ByteArrayUtil.concat(padDataBuffered, dataUpdateResult);
            result = getSignificantDataAndBufferPadData(data);
        }
        else {
            result = dataUpdateResult;
        }
    
        return result;
    }

    /**
     * Returns the leading significant bytes and stores the rest as the new pad buffer, replacing
     * the previous one, which is already part of data.
     */
    private byte[] getSignificantDataAndBufferPadData(byte[] data) {
    
        int significantDataLength = this.getSignificantDataLength(data);
        byte[] significantData = ByteArrayUtil.extractRange(data, 0, significantDataLength);
        byte[] padData = ByteArrayUtil.extractRange(data, significantDataLength);
        this.setPadDataBuffered(padData);
        
        return significantData;
    }

    /**
     * All but the last two blocks are released: 40 bytes give 40 - 16 = 24 returned and 16 kept,
     * while 10 bytes give 0 returned and all 10 kept.
     */
    private int getSignificantDataLength(byte[] data) {
        if(data == null) {
            return 0;
        }
        int padDataMaxLength = this.engineGetBlockSize()*PAD_DATA_BLOCKS_NUMBER;
        int significantDataLength = padDataMaxLength < data.length? data.length - padDataMaxLength: 0;
        
        return significantDataLength;
    }

    /**
     * Null data returns null without touching the token. Otherwise ensureInitialized first
     * restarts the operation if an earlier final ended it, and then the token update runs.
     * PKCS11Exception is rethrown as ProviderException with the cause, and anyDataProcessed is set
     * only on success.
     */
    private byte[] doUpdateInner(byte[] data) {
        byte[] result = null;
    
        if(data == null) {
            return result;
        }
    
        try {
            this.ensureInitialized();
            if (isEncryptMode()) {
                result = getCryptoki().C_EncryptUpdate(getSession().getSessionId(), data);
            }
            else if (isDecryptMode()) {
                result = getCryptoki().C_DecryptUpdate(getSession().getSessionId(), data);
            }
            else {
                throw new ProviderException("Invalid operation mode.");
            }
        }
        catch (PKCS11Exception e) {
            ProviderException e1 = new ProviderException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }
    
        this.setAnyDataProcessed(true);
        return result;
    }

    /**
     * Sends buffered plus new data through one last update, then ends the token operation and
     * joins both outputs. With padding, the input is padded before encryption and the output
     * unpadded after decryption. The finally block runs on success and failure alike, releasing
     * and clearing flags and both buffers, so the next use restarts the operation through
     * ensureInitialized.
     */
    @Override
	protected byte[] engineDoFinal(byte[] data, int offset, int length) throws IllegalBlockSizeException, BadPaddingException {

		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineFinal(data, " + offset + ", " + length + ")");
		}
		
		try {
		    byte[] dataInput = ByteArrayUtil.extractRange(data, offset, length);
		    
		    byte[] data4Update = getData4UpdateFinal(dataInput);
	
		    if(dataDebug != null) {
		    	Util.log(dataDebug, getClass().getName() + ".engineFinal, input=" + ByteArrayUtil.toHexString(data4Update));
			}

		    byte[] dataUpdateResult = this.doUpdateInner(data4Update);
	
		    byte[] dataFinalResult = this.doFinalInner();
		    byte[] dataOutput = ByteArrayUtil.concat(dataUpdateResult, dataFinalResult);
		    byte[] result = getData4ReturnFinal(dataOutput);
	
		    if(dataDebug != null) {
		    	Util.log(dataDebug, getClass().getName() + ".engineFinal, output=" + ByteArrayUtil.toHexString(result));
			}

		    return result;
		}
		finally {
	        this.release();
	        this.setAnyDataProcessed(false);
	        this.setOperationInitialized(false);
			this.cleanAnyBufferedData();
		}
	}

	/**
	 * Called on init and after every final, so each new message starts with both buffers empty.
	 */
	private void cleanAnyBufferedData() {
		this.setExtraDataBuffered(null);
		this.setPadDataBuffered(null);
	}

	/**
	 * Copies the final result into outData at outOffset and returns its length; a null result
	 * counts as zero bytes written.
	 */
	@Override
	protected int engineDoFinal(byte[] data, int offset, int length, byte[] outData, int outOffset) throws ShortBufferException,
			IllegalBlockSizeException, BadPaddingException {

		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineFinal(data, " + offset + ", " + length + ", outData, " + outOffset + ")");
		}

		byte[] inputEnc = this.engineDoFinal(data, offset, length);
		if (inputEnc == null) {
			return 0;
		}
		if (outOffset + inputEnc.length > outData.length) {
			throw new ShortBufferException("Output buffer is too short to hold encrypted data.");
		}
		System.arraycopy(inputEnc, 0, outData, outOffset, inputEnc.length);
		return inputEnc.length;
	}

	/**
	 * With padding, the buffered remainder and new input are joined. Encryption pads the joined
	 * bytes with Pkcs5Padding at the block size, while decryption passes the ciphertext through
	 * unchanged, because unpadding happens on the output.
	 */
	private byte[] getData4UpdateFinal(byte[] dataInput) {
	    byte[] result;
	    
	    if(isPaddingEnabled()) {
	        byte[] extraDataBuffered = this.getExtraDataBuffered();
	        byte[] data = ByteArrayUtil.concat(extraDataBuffered, dataInput);

	        if(isEncryptMode()) {
	            Pkcs5Padding padding = new Pkcs5Padding(engineGetBlockSize());
	            result = padding.doPadding(data);
	        }
	        else {
	            result = data;
	        }
	    }
	    else {
	        result = dataInput;
	    }
	    return result;
	}

	/**
	 * The bytes held back during update calls come first, then this call's output, and
	 * Pkcs5Padding strips the padding from the joined plaintext; the declared BadPaddingException
	 * passes straight to the caller.
	 */
	private byte[] getData4ReturnFinal(byte[] dataOutput) throws BadPaddingException {
	    byte[] result = null;
	    
	    if(isPaddingEnabled() && isDecryptMode()) {
	        byte[] padDataBuffered = this.getPadDataBuffered();
	        byte[] data = ByteArrayUtil.concat(padDataBuffered, dataOutput);
	        Pkcs5Padding padding = new Pkcs5Padding(engineGetBlockSize());
	        result = padding.doUnpadding(data);
	    }
	    else {
	        result = dataOutput;
	    }
	    
	    return result;
	}

	/**
	 * Returns null when no operation is active, so the final output is only what the last update
	 * produced.
	 */
	private byte[] doFinalInner() {
	    byte[] result = null;
	    
	    try {
	        if(this.isOperationInitialized()) {
		        if (isEncryptMode()) {
		            result = getCryptoki().C_EncryptFinal(getSession().getSessionId());
		        }
		        else if (isDecryptMode()) {
		        	result = getCryptoki().C_DecryptFinal(getSession().getSessionId());
		        }
		        else {
		            throw new ProviderException("Invalid operation mode.");
		        }
	        }
		}
		catch (PKCS11Exception e) {
			// with no data processed these errors just mean an empty result
			if(((e.getErrorCode() == CKR_OPERATION_NOT_INITIALIZED) || (e.getErrorCode() == CKR_DATA_LEN_RANGE)) &&
					!this.isAnyDataProcessed()) {
				result = new byte[0];
			}
			else {
	            // Any other token error, or these two errors after data was processed, is rethrown
	            // as ProviderException with the cause kept.
	            ProviderException e1 = new ProviderException(e.getMessage());
	            e1.initCause(e);
				throw e1;
			}
		}

	    return result;
	}

	/**
	 * A null array, an empty array and a zero length all count as no input; offset is not checked
	 * here.
	 */
	private boolean isZeroInput(byte[] data, int offset, int length) {
		if((data == null) || (data.length == 0) || (length == 0)) {
		    return true;
		}
		return false;
	}

}
