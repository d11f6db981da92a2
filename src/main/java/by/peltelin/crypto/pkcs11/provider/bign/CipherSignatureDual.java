/*
 * Streams data through a PKCS#11 token's combined sign-and-encrypt or decrypt-and-verify update
 * calls behind the JCE cipher interface. Initialization accepts only a SharedSessionParameterSpec:
 * it either joins the session id carried in the spec or obtains a new session and writes its id
 * back into the spec, and it records the key's virtual slot. Each update can regroup input into
 * whole blocks and, when decrypting with padding, hold back trailing output; both remainders
 * persist in two buffers between calls. Finishing releases the session and clears the buffers and
 * the initialized flag, so init must come before any update.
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

/**
 * Operation state lives in instance fields, so one instance serves a single stream at a time, from
 * init to final.
 */
public class CipherSignatureDual extends CipherAbstr implements PKCS11Constants, PeltelinExtensions {

    /**
     * Debug.getInstance returns null unless the avp11data debug option is enabled; only then are
     * update input and output dumped in hex.
     */
    private static final Debug dataDebug = Debug.getInstance("avp11data");
    /**
     * Number of blocks of decrypted output held back when padding is on: with a block size b, up
     * to 2*b trailing bytes wait for the next call.
     */
    private static final int PAD_DATA_BLOCKS_NUMBER = 2;
    /**
     * Set only by engineSetPadding; it switches on both the whole-block regrouping of input and
     * the holding back of decrypted output.
     */
    private boolean paddingEnabled;
    private int opMode;
    /**
     * Bytes after the last whole block of the previous update's input; they are prepended to the
     * next input.
     */
    private byte[] extraDataBuffered;
    /**
     * Tail of decrypted output kept back by the previous update; it is prepended to the next
     * decrypted output.
     */
    private byte[] padDataBuffered;
    /**
     * True only after an engineInit completed every step; cleared by either engineDoFinal.
     */
    private boolean operationInitialized;

    private boolean isOperationInitialized() {
        return operationInitialized;
    }

    private void setOperationInitialized(boolean operationInitialized) {
        this.operationInitialized = operationInitialized;
    }    
    
    /**
     * Throws IllegalStateException rather than PKCS11Exception; doUpdateInner calls it before any
     * token call.
     */
    protected void ensureInitialized() throws PKCS11Exception {
        if (!isOperationInitialized()) {
            throw new IllegalStateException("operation not initialized");
        }
    }    
    
    private void setOperationMode(int opmode) {
        this.opMode = opmode;
    }

    private int getOperationMode() {
        return opMode;
    } 

    private void setPaddingEnabled(boolean paddingEnabled) {
        this.paddingEnabled = paddingEnabled;
    }

    private boolean isPaddingEnabled() {
        return this.paddingEnabled;
    }       
    
    /** {@inheritDoc} */
    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (Util.isDebug()) {
            Util.log(getClass().getName() + ".engineMode(" + mode + ")");
        }

        // No cipher mode can be chosen; every call fails.
        throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} */
    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (Util.isDebug()) {
            Util.log(getClass().getName() + ".engineSetPadding(" + padding + ")");
        }

        // Null and "NoPadding" both disable padding, "PKCS5Padding" enables it, and any other name
        // is rejected before the flag changes.
        boolean result = false;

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

    /** {@inheritDoc} */
    @Override
    protected int engineGetBlockSize() {
        if (Util.isDebug()) {
            Util.log(getClass().getName() + ".engineGetBlockSize()");
        }

        // While this stays 0, getExtraDataLength returns 0 and getSignificantDataLength holds
        // nothing back, so updates pass all data straight through even with padding on.
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    protected int engineGetOutputSize(int length) {
        if (Util.isDebug()) {
            Util.log(getClass().getName() + ".engineGetOutputSize(" + length + ")");
        }

        // Reports 0 for every input length.
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    protected byte[] engineGetIV() {
        if (Util.isDebug()) {
            Util.log(getClass().getName() + ".engineGetIV()");
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    protected AlgorithmParameters engineGetParameters() {
        if (Util.isDebug()) {
            Util.log(getClass().getName() + ".engineGetParameters()");
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        if (Util.isDebug()) {
            Util.log(getClass().getName() + ".engineGetKeySize(" + Util.getClassName(key) + ")");
        }

        return 0;
    }

    /** {@inheritDoc} */
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec parameter, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (Util.isDebug()) {
            Util.log(getClass().getName() + ".engineInit(" + opmode + ", " + Util.getClassName(key) + ", " + parameter + ", " + Util.getClassName(random) + ")");
        }

        try {

            // Buffers are emptied first so remainders of an earlier stream are not prepended to
            // the new one.
            cleanAnyBufferedData();

            // An unknown mode throws ProviderException, which the catch below turns into a
            // release() and rethrow.
            initOperationMode(opmode);

            // Only SecretKeyAbstr keys pass; their virtual slot id is recorded before any session
            // is obtained.
            initSecretKey(key);

            // the parameter carries the shared session id
            if (parameter instanceof SharedSessionParameterSpec) {
                if (Util.isDebug()) {
                    Util.log("using shared session");
                }
                SharedSessionParameterSpec ssps = (SharedSessionParameterSpec) parameter;
                
                // A spec carrying a valid id means joining that existing session.
                if(ssps.isSessionValid()) {
                    if (Util.isDebug()) { Util.log("specified shared session id: " + ssps.getSessionId()); }
                    
                    // Switching to a different id calls release() first; the same id is reused
                    // without releasing.
                    if (this.sharedSessionId != ssps.getSessionId()) {
                        if (Util.isDebug()) { Util.log("releasing previous shared session id: " + this.sharedSessionId); }
                        this.release();                        
                    }
                      
                    this.sharedSessionId = ssps.getSessionId();                    
                    
                    if (Util.isDebug()) { Util.log("locking newly shared session"); }
                    // Per the log, this getSession() call locks the session for the newly stored
                    // id.
                    getSession();                    
                } else {
                    // The id is zeroed before getSession(); the id of the session it returns is
                    // stored and written back into the spec so the caller sees which session was
                    // created.
                    this.sharedSessionId = 0L;
                    
                    if (Util.isDebug()) { Util.log("creating new shared session"); }
                    this.sharedSessionId = getSession().getSessionId();
                    
                    if (Util.isDebug()) { Util.log("created shared session id: " + this.sharedSessionId); }
                    
                    ssps.setSessionId(this.sharedSessionId);
                }
                
                parameter = ssps.getInner();
            } else {
                if (Util.isDebug()) {
                    Util.log("only shared session parameter supported, throwing error");
                }
                // Null parameters and every other spec type end here.
                throw new InvalidAlgorithmParameterException("Invalid algorithm parameter specification.");                
            }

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
        
        // Reached only when all steps above succeeded.
        setOperationInitialized(true);
    }

    /** {@inheritDoc} */
    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        if (Util.isDebug()) {
            Util.log(getClass().getName() + ".engineInit(" + opmode + ", " + Util.getClassName(key) + ", " + Util.getClassName(random) + ")");
        }

        try {
            // The main init rejects a null spec, so unless the mode or key fails first, this call
            // ends in the InvalidAlgorithmParameterException branch and surfaces as a
            // ProviderException.
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            release();
            
            setOperationInitialized(false);
            
            ProviderException e1 = new ProviderException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters parameter, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (Util.isDebug()) {
            Util.log(getClass().getName() + ".engineInit(" + opmode + ", " + Util.getClassName(key) + ", " + parameter + ", " + Util.getClassName(random) + ")");
        }

        try {            
            // The spec is extracted as CipherParameterOID; null parameters give a null spec, which
            // the main init rejects.
            engineInit(opmode, key, parameter == null ? null : parameter.getParameterSpec(CipherParameterOID.class), random);
        } catch (InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException(e.getMessage(), e);
        }
    }
    
    /**
     * Wrap and unwrap are accepted here, but doUpdateInner later rejects them with a
     * ProviderException.
     */
    private void initOperationMode(int opmode) {
        int result = 0;

        if (opmode == Cipher.ENCRYPT_MODE) {
            result = Cipher.ENCRYPT_MODE;
        } else if (opmode == Cipher.DECRYPT_MODE) {
            result = Cipher.DECRYPT_MODE;
        } else if (opmode == Cipher.WRAP_MODE) {
            result = Cipher.WRAP_MODE;
        } else if (opmode == Cipher.UNWRAP_MODE) {
            result = Cipher.UNWRAP_MODE;
        } else {
            throw new ProviderException("Invalid operation mode.");
        }

        setOperationMode(result);
    }    
    
    protected void initSecretKey(Key key) throws InvalidKeyException, PKCS11Exception {
        if (key instanceof SecretKeyAbstr) {
            SecretKeyAbstr secretKey = (SecretKeyAbstr) key;
            setVirtualSlotId(secretKey.getVirtualSlotId());            
        } else {
            throw new InvalidKeyException("Invalid secret key instance.");
        }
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

    /**
     * Stores a copy, so later changes to the caller's array do not alter the buffer; null empties
     * it.
     */
    private void setExtraDataBuffered(byte[] data) {
        this.extraDataBuffered = null;
        if (data != null) {
            this.extraDataBuffered = data.clone();
        }
    }    

    private byte[] getPadDataBuffered() {
        return padDataBuffered;
    }

    private void setPadDataBuffered(byte[] data) {
        this.padDataBuffered = null;
        if (data != null) {
            this.padDataBuffered = data.clone();
        }
    }
    
    /** {@inheritDoc} */
    @Override
    protected byte[] engineUpdate(byte[] data, int offset, int length) {
        if (Util.isDebug()) {
            Util.log(getClass().getName() + ".engineUpdate(data, " + offset + ", " + length + ")");
        }

        try {
            // Null, empty or zero-length input returns null without a token call and leaves both
            // buffers as they were; the offset is not checked.
            if (isZeroInput(data, offset, length)) {
                return null;
            }

            // Only the requested slice is passed on.
            byte[] dataInput = ByteArrayUtil.extractRange(data, offset, length);

            byte[] data4Update = getData4Update(dataInput);

            if (dataDebug != null) {
                Util.log(dataDebug, getClass().getName() + ".engineUpdate, input=" + ByteArrayUtil.toHexString(data4Update));
            }

            byte[] dataUpdateResult = doUpdateInner(data4Update);

            byte[] result = getData4Return(dataUpdateResult);

            if (dataDebug != null) {
                Util.log(dataDebug, getClass().getName() + ".engineUpdate, output=" + ByteArrayUtil.toHexString(result));
            }

            return result;
        } catch (ProviderException e) {
            release();
            throw e;
        }
    }    
    
    /** {@inheritDoc} */
    @Override
    protected int engineUpdate(byte[] data, int offset, int length, byte[] outData, int outOffset)
            throws ShortBufferException {
        if (Util.isDebug()) {
            Util.log(getClass().getName() + ".engineUpdate(data, " + offset + ", " + length + ", outData, " + outOffset + ")");
        }

        byte[] inputEnc = engineUpdate(data, offset, length);

        // Null from engineUpdate, as for empty input, means nothing was written.
        if (inputEnc == null) {
            return 0;
        }

        // The result must fit between outOffset and the end of outData.
        if (outOffset + inputEnc.length > outData.length) {
            throw new ShortBufferException("Output buffer is too short to hold encrypted data.");
        }

        System.arraycopy(inputEnc, 0, outData, outOffset, inputEnc.length);

        return inputEnc.length;
    }    
    
    private byte[] getData4Update(byte[] dataInput) {
        byte[] result = null;

        if (isPaddingEnabled()) {
            byte[] extraDataBuffered = getExtraDataBuffered();
            // The previous remainder goes first so byte order across calls is kept.
            byte[] data1 = ByteArrayUtil.concat(extraDataBuffered, dataInput);

            result = getIntegralDataAndBufferExtraData(data1);
        } else {
            result = dataInput;
        }

        return result;
    }    
    
    /**
     * Splits data into a whole-block prefix, which is returned, and the remainder, which replaces
     * the buffered extra data.
     */
    private byte[] getIntegralDataAndBufferExtraData(byte[] data) {
        if (data == null) {
            return null;
        }

        byte[] result = null;

        int inputDataLength = data.length;
        int extraDataLength = getExtraDataLength(inputDataLength);

        byte[] dataIntegralBlocks = ByteArrayUtil.extractRange(data, 0, inputDataLength - extraDataLength);
        // Starts right after the whole-block prefix and runs to the end of data.
        byte[] extraData = ByteArrayUtil.extractRange(data, 0 + (inputDataLength - extraDataLength), extraDataLength);

        result = dataIntegralBlocks;

        setExtraDataBuffered(extraData);

        return result;
    }
    
    private int getExtraDataLength(int inputDataLength) {
        int blockSize = engineGetBlockSize();
        if (blockSize <= 0) {
            return 0;
        }
        // For example, with a block size of 16, 37 bytes give 37 - 16*2 = 5 extra bytes, and 32
        // bytes give 0.
        int extraDataLength = inputDataLength - blockSize * (inputDataLength / blockSize);
        return extraDataLength;
    }    
    
    private byte[] getData4Return(byte[] dataUpdateResult) {
        byte[] result = null;

        if (dataUpdateResult == null) {
            return null;
        }

        // Only decryption with padding holds output back; encryption output is returned in full.
        if (isPaddingEnabled() && isDecryptMode()) {
            byte[] padDataBuffered = getPadDataBuffered();
            byte[] data1 = ByteArrayUtil.concat(padDataBuffered, dataUpdateResult);

            result = getSignificantDataAndBufferPadData(data1);
        } else {
            result = dataUpdateResult;
        }

        return result;
    }
    
    /**
     * The returned part goes to the caller; the rest replaces the buffered pad data for the next
     * update.
     */
    private byte[] getSignificantDataAndBufferPadData(byte[] data) {
        int significantDataLength = getSignificantDataLength(data);
        
        byte[] significantData = ByteArrayUtil.extractRange(data, 0, significantDataLength);
        byte[] padData = ByteArrayUtil.extractRange(data, significantDataLength);
        
        setPadDataBuffered(padData);
        
        return significantData;
    }
    
    private int getSignificantDataLength(byte[] data) {
        if (data == null) {
            return 0;
        }
        
        // Two blocks are kept back because that is the most the padding tail can span.
        int padDataMaxLength = engineGetBlockSize() * PAD_DATA_BLOCKS_NUMBER;
        
        // For example, with a block size of 16 the limit is 32: 50 bytes return 18 and hold 32,
        // while 20 bytes return none and hold all 20.
        int significantDataLength = (padDataMaxLength < data.length) ? (data.length - padDataMaxLength) : 0;
        
        return significantDataLength;
    }        
    
    private byte[] doUpdateInner(byte[] data) {
        byte[] result = null;

        if (data == null) {
            return result;
        }

        try {            
            ensureInitialized();            
            
            if (this.isEncryptMode()) {
                // Encrypt mode feeds the chunk to C_SignEncryptUpdate on the current session and
                // returns what the token outputs for it.
                result = getCryptoki().C_SignEncryptUpdate(getSession().getSessionId(), data);
            } else if (this.isDecryptMode()) {
                // Decrypt mode uses C_DecryptVerifyUpdate on the same session.
                result = getCryptoki().C_DecryptVerifyUpdate(getSession().getSessionId(), data);
            } else {
                // Wrap and unwrap modes pass init but cannot stream data.
                throw new ProviderException("Invalid operation mode.");
            }
        } catch (PKCS11Exception e) {
            ProviderException e1 = new ProviderException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }

        return result;
    }    
    
    /** {@inheritDoc} */
    @Override
    protected byte[] engineDoFinal(byte[] data, int offset, int length) throws IllegalBlockSizeException,
            BadPaddingException {
        if (Util.isDebug()) {
            Util.log(getClass().getName() + ".engineFinal(data, " + offset + ", " + length + ")");
        }

        // Ends the operation: the session is released, the flag cleared and both buffers emptied;
        // the input given here is not sent to the token, and null is returned.
        release();
        
        this.setOperationInitialized(false);
        
        cleanAnyBufferedData();        

        return null;
    }
    
    private void cleanAnyBufferedData() {
        setExtraDataBuffered(null);
        setPadDataBuffered(null);
    }    
    
    /** {@inheritDoc} */
    @Override
    protected int engineDoFinal(byte[] data, int offset, int length, byte[] outData, int outOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        if (Util.isDebug()) {
            Util.log(getClass().getName() + ".engineFinal(data, " + offset + ", " + length + ", outData, " + outOffset + ")");
        }

        // Same teardown as the array-returning variant; outData is left untouched.
        release();        

        this.setOperationInitialized(false);
        
        cleanAnyBufferedData();
        
        // Reports that no bytes were written.
        return 0;
    }

    /**
     * True for null, empty or zero-length input; the offset plays no part.
     */
    private boolean isZeroInput(byte[] data, int offset, int length) {
        if (data == null || data.length == 0 || length == 0) {
            return true;
        } else {
            return false;
        }
    }
}
