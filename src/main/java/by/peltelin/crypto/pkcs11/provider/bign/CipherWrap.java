package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.pkcs11.provider.CipherAbstr;
import by.peltelin.crypto.pkcs11.provider.Pkcs11SessionObject;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.ProviderDependent;
import by.peltelin.crypto.pkcs11.provider.PublicKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.SecretKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.Util;

import iaik.pkcs.pkcs11.parameters.Parameters;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

public abstract class CipherWrap extends CipherAbstr implements BignExtensions, ProviderDependent {

    private static final Map<String, Integer> keyAlgorithms = new HashMap<>();

    static {
        // -1911554046: GOST 28147-89 key type, -1911554047: BelT key type
        keyAlgorithms.put("GOST_28147_89", -1911554046);
        keyAlgorithms.put(AvPKIExtensions.BelOidG28147Ecb.toString(), -1911554046);
        keyAlgorithms.put(AvPKIExtensions.BelOidG28147Ctr.toString(), -1911554046);
        keyAlgorithms.put(AvPKIExtensions.BelOidG28147Cfb.toString(), -1911554046);
        keyAlgorithms.put(AvPKIExtensions.AvCsp_G28147_89_CFB.toString(), -1911554046);
        keyAlgorithms.put(AvPKIExtensions.AvCsp_G28147_89_CFB_PADDED.toString(), -1911554046);
        keyAlgorithms.put("BELT", -1911554047);
        keyAlgorithms.put(AvPKIExtensions.BelOidBeltEcb256.toString(), -1911554047);
        keyAlgorithms.put(AvPKIExtensions.BelOidBeltCbc256.toString(), -1911554047);
        keyAlgorithms.put(AvPKIExtensions.BelOidBeltCfb256.toString(), -1911554047);
        keyAlgorithms.put(AvPKIExtensions.BelOidBeltCtr256.toString(), -1911554047);
        keyAlgorithms.put("GENERIC", new Long(PKCS11Constants.CKK_GENERIC_SECRET).intValue());
    }

    /**
     * <code>true</code>, если поведение сервиса шифрования по выработке временных данных
     * и ключа инициализации выполняется непосредственно
     */
    private boolean operationInitialized;
    private int opMode;
    private PrivateKeyAbstr privateKey;
    private PublicKeyAbstr publicKey;
    private Pkcs11SessionObject sessionPrivateKey;
    private Pkcs11SessionObject sessionPublicKey;

    protected Parameters wrapParameter;
    protected AlgorithmParameterSpec wrapParameterSpec;

    /**
     * <code>true</code>, если поведение сервиса шифрования по выработке временных данных
     * и ключа инициализации выполняется непосредственно
     *
     * @return статус инициализации
     */
    private boolean isOperationInitialized() {
        return operationInitialized;
    }

    private void setOperationInitialized(boolean operationInitialized) {
        this.operationInitialized = operationInitialized;
    }

    /**
     * Установить заданный режим работы сервиса <code>шифрования</code>.
     *
     * @param opmode режим работы сервиса шифрования.
     * @see Cipher#ENCRYPT_MODE
     * @see Cipher#DECRYPT_MODE
     * @see Cipher#WRAP_MODE
     * @see Cipher#UNWRAP_MODE
     */
    private void setOperationMode(int opmode) {
        this.opMode = opmode;
    }

    /**
     * Данный метод возвращает режим работы сервиса <code>шифрования</code>.
     *
     * @return режим работы сервиса шифрования
     * @see Cipher#ENCRYPT_MODE
     * @see Cipher#DECRYPT_MODE
     * @see Cipher#WRAP_MODE
     * @see Cipher#UNWRAP_MODE
     */
    private int getOperationMode() {
        return opMode;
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

    protected abstract int getMechanism();

    private Object getMechanismParameter() {
        Object result = null;

        if (wrapParameter == null) {
            result = null;
        } else {
            result = wrapParameter.getPKCS11ParamsObject();
        }
        return result;
    }


    protected void ensureInitialized() throws PKCS11Exception {
        if (!isOperationInitialized()) {
            release();
            reInitialize();
        }
    }

    private void reInitialize() throws PKCS11Exception {
        if (isWrapMode()) {
            if (getPublicKey() == null) {
                throw new ProviderException("Public key is null");
            }
            setSessionPublicKey(getSessionKey(getPublicKey()));
        } else if (isUnwrapMode()) {
            if (getPrivateKey() == null) {
                throw new ProviderException("Private key is null");
            }
            setSessionPrivateKey(getSessionKey(getPrivateKey()));
        }
        setOperationInitialized(true);
    }

    protected abstract void initCipherParameterSpec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException;

    /**
     * <code>Wrap</code> заданного <code>Key</code> с использованием конкретного <code>сервиса шифрования</code>.
     *
     * @param key ключ, который требуется обернуть
     * @return <code>byte[]</code> - массив, являющийся результатом операции обертывания дслюча
     * @throws IllegalBlockSizeException если заданный ключ не может быть обернут
     * @throws InvalidKeyException       если заданный ключ неприменим для операции обертывания текущем сервисом шифрования
     */
    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        if (Util.isDebug()) {
            Util.log(this.getClass().getName() + ".engineWrap(" + Util.getClassName(key) + ")");
        }

        byte[] result = null;
        try {
            ensureInitialized();
            iaik.pkcs.pkcs11.wrapper.CK_MECHANISM mechanism = new iaik.pkcs.pkcs11.wrapper.CK_MECHANISM();
            mechanism.mechanism = getMechanism();
            mechanism.pParameter = getMechanismParameter();
            result = getCryptoki().C_WrapKey(
                    getSession().getSessionId(),
                    mechanism,
                    getSessionPublicKey().getHandle(),
                    getSessionWrappedKey(key).getHandle()
            );

            updateOutputParameter(mechanism.pParameter);

        } catch (iaik.pkcs.pkcs11.wrapper.PKCS11Exception e) {
            ProviderException e1 = new ProviderException(e.getMessage());
            e1.initCause(e);
            throw e1;
        } finally {
            release();
            setOperationInitialized(false);
            getSessionPublicKey().destroy();
        }

        return result;
    }

    protected void updateOutputParameter(Object pParameter) {
        // here save input/output parameters to parameter spec
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
        if (Util.isDebug()) {
            Util.log(this.getClass().getName() + ".engineUnwrap(data, " + wrappedKeyAlgorithm + ", " + wrappedKeyType + ")");
        }
        SecretKey result = null;
        if (wrappedKey == null || wrappedKey.length == 0) {
            return result;
        }
        if (wrappedKeyAlgorithm == null) {
            return result;
        }

        Integer ckKeyType = keyAlgorithms.get(wrappedKeyAlgorithm.toUpperCase());
        if (ckKeyType == null) {
            throw new NoSuchAlgorithmException(MessageFormat.format("Unsupported wrapped key algorithm {0}.", wrappedKeyAlgorithm));
        }
        if (wrappedKeyType != Cipher.SECRET_KEY) {
            throw new NoSuchAlgorithmException("Wrapped key type must be Cipher.SECRET_KEY.");
        }

        try {
            Pkcs11SessionObject sessionUnwrappingKey = getSessionPrivateKey();
            CK_MECHANISM mechanism = new CK_MECHANISM();
            mechanism.mechanism = getMechanism();
            mechanism.pParameter = getMechanismParameter();
            TemplateBuilder tb = BignUtils.buildSecretKeyTemplate(ckKeyType);
            long unwrappedSecretKeyHandle = getCryptoki().C_UnwrapKey(
                    getSession().getSessionId(),
                    mechanism,
                    sessionUnwrappingKey.getHandle(),
                    wrappedKey,
                    tb.toCkAttributeArray()
            );

            synchronized (Pkcs11Tool.SECRET_KEY_ID_GENERATOR_LOCK) {
                byte[] id = BignUtils.generateSecretKeyId(getCryptoki(), getSession(), unwrappedSecretKeyHandle);
                Pkcs11Tool.setAttributeValue(getCryptoki(), getSession(), unwrappedSecretKeyHandle, PKCS11Constants.CKA_ID, id);

                if (getVirtualToken().isCachingEnabled()) {
                    result = createSecretKey(ckKeyType, unwrappedSecretKeyHandle, id);
                } else {
                    result = createSecretKey(ckKeyType, id);
                }
            }
        } catch (PKCS11Exception e) {
            ProviderException e1 = new ProviderException(e.getMessage());
            e1.initCause(e);
            throw e1;
        } finally {
            release();
        }
        return result;
    }

    private SecretKey createSecretKey(Integer ckKeyType, long unwrappedSecretKeyHandle, byte[] id) {
        if (ckKeyType == -1911554046) {
            return new SecretKeyGOST_28147_89Memory(getVirtualSlotId(), unwrappedSecretKeyHandle, id);
        } else if (ckKeyType == -1911554047) {
            return new SecretKeyBelTMemory(getVirtualSlotId(), unwrappedSecretKeyHandle, id);
        } else if (ckKeyType == PKCS11Constants.CKK_GENERIC_SECRET) {
            return new SecretKeyGenericMemory(getVirtualSlotId(), unwrappedSecretKeyHandle, id);
        }

        return null;
    }

    private SecretKey createSecretKey(Integer ckKeyType, byte[] id) {
        if (ckKeyType == -1911554046) {
            return new SecretKeyGOST_28147_89(getVirtualSlotId(), id);
        } else if (ckKeyType == -1911554047) {
            return new SecretKeyBelT(getVirtualSlotId(), id);
        } else if (ckKeyType == PKCS11Constants.CKK_GENERIC_SECRET) {
            return new SecretKeyGeneric(getVirtualSlotId(), id);
        }

        return null;
    }

    private Pkcs11SessionObject getSessionWrappedKey(Key key) throws PKCS11Exception, InvalidKeyException {
        Pkcs11SessionObject result = null;
        if (key instanceof SecretKeyAbstr) {
            result = getSessionKey((SecretKeyAbstr) key);
        } else {
            throw new InvalidKeyException("Invalid wrapped key instance.");
        }
        return result;
    }

    /**
     * Получить временные данные о ключе общего назначения.
     *
     * @return временные данные о ключе
     */
    private Pkcs11SessionObject getSessionPublicKey() {
        return this.sessionPublicKey;
    }

    /**
     * Установить временные данные о ключе общего назначения.
     *
     * @param sessionPublicKey временные данные о ключе
     */
    private void setSessionPublicKey(Pkcs11SessionObject sessionPublicKey) {
        this.sessionPublicKey = sessionPublicKey;
    }

    /**
     * Получить ключ общего назначения - результат метода {@link CipherWrap#setPublicKey(PublicKeyAbstr)}
     * или аналогичного ему метода init.
     *
     * @return ключ общего назначения ключ общего назначения
     */
    private PublicKeyAbstr getPublicKey() {
        return this.publicKey;
    }

    /**
     * Установить ключ общего назначения.
     *
     * @param publicKey ключ общего назначения
     */
    private void setPublicKey(PublicKeyAbstr publicKey) {
        this.publicKey = publicKey;
    }

    private PrivateKeyAbstr getPrivateKey() {
        return privateKey;
    }

    private void setPrivateKey(PrivateKeyAbstr key) {
        privateKey = key;
    }

    private synchronized Pkcs11SessionObject getSessionPrivateKey() {
        return sessionPrivateKey;
    }

    private synchronized void setSessionPrivateKey(Pkcs11SessionObject key) {
        sessionPrivateKey = key;
    }

    /**
     * Метод группирования и выполнения «периодических» операций шифрования/расшифрования.
     *
     * @param data   данные, над которыми требуется выполнить операция блочного шифрования/расшифрования
     * @param offset смещение в массиве <code>data</code>, начиная с которого данные используются для выполнения операции
     * @param length количество байт, в <code>data</code> начиная с <code>offset</code> которые используются в операции.
     * @return <code>byte[]</code> - массив, содержащий результат работы операции шифрования или расшифрования данных.
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    @Override
    protected byte[] engineDoFinal(byte[] data, int offset, int length) throws IllegalBlockSizeException, BadPaddingException {
        if (Util.isDebug()) {
            Util.log(this.getClass().getName() + ".engineFinal(data, " + offset + ", " + length + ")");
        }
        byte[] result = null;
        return result;
    }

    private Pkcs11SessionObject getSessionKey(SecretKeyAbstr secretKey) throws PKCS11Exception {
        if (secretKey == null) {
            throw new ProviderException("Secret key is null.");
        }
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
        Pkcs11SessionObject result = new Pkcs11SessionObject();
        result.setVirtualSlotId(getVirtualSlotId());
        result.setHandle(secretKeyHandle);
        return result;
    }

    /**
     * Метод группирования и выполнения «периодических» операций шифрования/расшифрования.
     *
     * @param inData    данные, над которыми требуется выполнить операция блочного шифрования/расшифрования
     * @param inOffset  смещение в массиве <code>inData</code>, начиная с которого данные используются для выполнения операции
     * @param inLength  количество байт, в <code>inData</code> начиная с <code>inOffset</code> которые используются в операции.
     * @param outData   массив, в который записываются результаты операции
     * @param outOffset смещение в массиве <code>outData</code>, начиная с которого записываются результаты работы без обработки
     * @return целое значение — фактическое количество байт в <code>outData</code>
     * @throws javax.crypto.ShortBufferException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    @Override
    protected int engineDoFinal(byte[] inData, int inOffset, int inLength, byte[] outData, int outOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        if (Util.isDebug()) {
            Util.log(this.getClass().getName() + ".engineFinal(data, " + inOffset + ", " + inLength + ", outData, " + outOffset + ")");
        }
        throw new UnsupportedOperationException();
    }

    @Override
    protected int engineGetBlockSize() {
        if (Util.isDebug()) {
            Util.log(this.getClass().getName() + ".engineGetBlockSize()");
        }
        return 0;
    }


    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        if (Util.isDebug()) {
            Util.log(this.getClass().getName() + ".engineGetKeySize(" + Util.getClassName(key) + ")");
        }
        return 0;
    }


    @Override
    protected byte[] engineGetIV() {
        if (Util.isDebug()) {
            Util.log(this.getClass().getName() + ".engineGetIV()");
        }
        return null;
    }


    @Override
    protected int engineGetOutputSize(int length) {
        if (Util.isDebug()) {
            Util.log(this.getClass().getName() + ".engineGetOutputSize(" + length + ")");
        }
        return 0;
    }


    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        if (Util.isDebug()) {
            Util.log(this.getClass().getName() + ".engineInit(" + opmode + ", " + Util.getClassName(key) + ", " + Util.getClassName(random) + ")");
        }
        try {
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
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec parameter, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (Util.isDebug()) {
            Util.log(this.getClass().getName() + ".engineInit(" + opmode + ", " + Util.getClassName(key) + ", " + parameter + ", " + Util.getClassName(random) + ")");
        }
        try {
            release();
            initOperationMode(opmode);
            initKey(key);
            initCipherParameterSpec(parameter);
        } catch (iaik.pkcs.pkcs11.wrapper.PKCS11Exception e) {
            release();
            ProviderException e1 = new ProviderException(e.getMessage());
            e1.initCause(e);
            throw e1;
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            release();
            throw e;
        } catch (
                ProviderException e) {
            release();
            throw e;
        }
        setOperationInitialized(true);
    }

    /**
     * Инициализация параметров ключа сервиса <code>шифрования</code>.
     *
     * @param key ключ шифрования
     * @throws java.security.InvalidKeyException
     */
    private void initKey(Key key) throws InvalidKeyException, PKCS11Exception {
        if (isWrapMode()) {
            initVirtualSlot();
            PublicKeyAbstr publicKey = null;
            if (key instanceof PublicKeyAbstr) {
                if (Util.isDebug()) {
                    Util.log("we got known key type");
                }
                publicKey = (PublicKeyAbstr) key;
            } else if (key instanceof PublicKey) {
                if (Util.isDebug()) {
                    Util.log("we got unknown public key type, wrapping");
                }
                try {
                    publicKey = PublicKeyAbstr.generate(key.getEncoded(), getVirtualSlotId());
                    if (Util.isDebug()) {
                        Util.log("result public key: " + Util.getClassName(publicKey));
                    }
                } catch (IOException e) {
                    throw new InvalidKeyException(e.getMessage(), e);
                } catch (NoSuchAlgorithmException e) {
                    throw new InvalidKeyException("Invalid public key instance.", e);
                }
            }

            if (!isPublicKeyAcceptable(publicKey)) {
                throw new InvalidKeyException("Invalid public key instance.");
            }

            setPublicKey(publicKey);
            setSessionPublicKey(getSessionKey(getPublicKey()));
        } else if (isUnwrapMode()) {
            if (!(key instanceof PrivateKeyAbstr)) {
                throw new InvalidKeyException("Invalid private key instance.");
            }

            PrivateKeyAbstr result = (PrivateKeyAbstr) key;

            if (!isPrivateKeyAcceptable(result)) {
                throw new InvalidKeyException("Invalid private key instance.");
            }
            setVirtualSlotId(result.getVirtualSlotId());
            setPrivateKey(result);
            setSessionPrivateKey(getSessionKey(result));
        }
    }

    protected abstract boolean isPublicKeyAcceptable(PublicKeyAbstr publicKey);

    protected abstract boolean isPrivateKeyAcceptable(PrivateKeyAbstr privateKey);

    private Pkcs11SessionObject getSessionKey(PublicKeyAbstr publicKey) throws PKCS11Exception {
        Pkcs11SessionObject result = null;
        long publicKeyHandle = Pkcs11Tool.createObject(getCryptoki(), getSession(), publicKey.getCkTemplate().toCkAttributeArray());
        result = new Pkcs11SessionObject(getVirtualSlotId(), publicKeyHandle);
        return result;
    }

    private Pkcs11SessionObject getSessionKey(PrivateKeyAbstr privateKey) throws PKCS11Exception {
        Pkcs11SessionObject result = null;
        long privateKeyHandle = Pkcs11Tool.findObject(getCryptoki(), getSession(), privateKey.getCkTemplate().toCkAttributeArray());
        result = new Pkcs11SessionObject(getVirtualSlotId(), privateKeyHandle);
        return result;
    }

    private void initOperationMode(int opmode) {
        int result = 0;
        if (opmode == Cipher.WRAP_MODE || opmode == Cipher.UNWRAP_MODE) {
            result = opmode;
        } else {
            throw new ProviderException("Invalid operation mode.");
        }
        setOperationMode(result);
    }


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
    }

    /**
     * Метод группирования и выполнения «периодических» операций шифрования/расшифрования.
     *
     * @param data   данные, над которыми требуется выполнить операция блочного шифрования/расшифрования
     * @param offset смещение в массиве <code>data</code>, начиная с которого данные используются для выполнения операции
     * @param length количество байт, в <code>data</code> начиная с <code>offset</code> которые используются в операции.
     * @return <code>byte[]</code> - массив, содержащий результат работы операции шифрования или расшифрования.
     */
    @Override
    protected byte[] engineUpdate(byte[] data, int offset, int length) {
        if (Util.isDebug()) {
            Util.log(this.getClass().getName() + ".engineUpdate(data, " + offset + ", " + length + ")");
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Метод группирования и выполнения «периодических» операций шифрования/расшифрования заданных байтовых данных, с
     * использованием текущего сервиса <code>Cipher</code>.
     *
     * @param inData    данные, над которыми требуется выполнить операция блочного шифрования/расшифрования
     * @param inOffset  смещение в массиве <code>inData</code>, начиная с которого данные используются для выполнения операции
     * @param inLength  количество байт, в <code>inData</code> начиная с <code>inOffset</code> которые используются в операции.
     * @param outData   выходной массив байтов в зависимости от режима
     * @param outOffset - индекс в <code>outData</code> с которого начинаются выходные данные
     * @return целое значение — фактическое количество байт в <code>outData</code>
     * @throws ShortBufferException
     */
    @Override
    protected int engineUpdate(byte[] inData, int inOffset, int inLength, byte[] outData, int outOffset) throws ShortBufferException {
        if (Util.isDebug()) {
            Util.log(this.getClass().getName() + ".engineUpdate(data, " + inOffset + ", " + inLength + ", outData, " + outOffset + ")");
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Bind current service spi to a particular slot (token)
     */
    public void initVirtualSlot() {
        if (getTheVirtualSlotId() == 0L) {
            PeltelinProvider provider = getProvider();
            if (provider.isUsingSoftToken() && (provider.getVirtualToken() == null)) {
                this.pkcs11Common.setVirtualSlotId(provider.getSoftVirtualToken().getVirtualSlotId());
            } else {
                this.pkcs11Common.setVirtualSlotId(provider.getVirtualToken().getVirtualSlotId());
            }
        }
    }
}
