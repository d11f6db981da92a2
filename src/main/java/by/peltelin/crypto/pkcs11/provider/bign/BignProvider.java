/*
 * Bign-family provider. load() first runs the parent's loading and, only when a soft token is in
 * use, loads the bign memory token library, opens a caching virtual token on slot 1 with the
 * default memory key store settings, and gives it a bign public key factory. That token becomes
 * the soft token, and the main token too when the parent set none. On first use the token is then
 * initialised and its user PIN set under a security officer login. install() registers the service
 * classes by name, and most of them also under OID aliases.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.pkcs11.provider.AvMemoryTokenKeyStoreConfig;
import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.Pkcs11VirtualToken;
import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.provider.Pkcs11TokenInfo;
import by.peltelin.crypto.util.NativeLibraryLoader;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.security.ProviderException;

/**
 * <p>Provider of the bign-family services (STB 34.101 algorithms on PKCS#11 tokens with the 0x8E1000xx vendor
 * extensions). With a soft token it works on the bign memory token {@code avcryptokibignmt}, slot 1.
 * The services that need a provider instance are registered by the subclass.
 */
public abstract class BignProvider extends PeltelinProvider implements BignExtensions {

    private static final long serialVersionUID = -4518206613542906134L;

    /**
     * Each registered class name is this prefix plus a simple name, for example
     * "by.peltelin.crypto.pkcs11.provider.bign.MessageDigestBhf".
     */
    private static final String PACKAGE = "by.peltelin.crypto.pkcs11.provider.bign.";

    /**
     * Used both to initialise the soft token and to log in as security officer when setting the
     * user PIN.
     */
    private static final String SECURITY_OFFICER_PASSWORD = "so_password";

    protected BignProvider(String name, double version, String info, String configFile,
            boolean alreadyInitialized, boolean usingSoftToken) throws ProviderException {
        super(name, version, info, configFile, alreadyInitialized, usingSoftToken);
    }

    /**
     * Registers the bign memory token as the soft token (and as the token, when there is none), initialising it and
     * its user PIN on first use.
     */
    @Override
    protected void load(NativeLibraryLoader libraryLoader) throws IOException, PKCS11Exception {
        // The parent's loading comes first; without a soft token nothing more happens and the
        // memory token library is never loaded.
        super.load(libraryLoader);
        if (!isUsingSoftToken()) {
            return;
        }
        // The value returned by the loader is what createCachingToken is given to open the
        // library.
        String pkcs11Lib = libraryLoader.loadLibrary("avcryptokibignmt");

        AvMemoryTokenKeyStoreConfig config = AvMemoryTokenKeyStoreConfig.getDefault();

        Pkcs11VirtualToken softToken = createCachingToken(pkcs11Lib, 1, config.toInitParameter());
        // The factory is bound to the new token's virtual slot id.
        softToken.setPublicKeyFactory(new BignPublicKeyFactory(softToken.getVirtualSlotId()));

        setSoftVirtualToken(softToken);
        // The soft token replaces the main token only when the parent's loading left none.
        if (getVirtualToken() == null) {
            setVirtualToken(softToken);
        }
        Pkcs11TokenInfo info = softToken.getInfo();
        // The token label is the provider's class name followed by " slot#" and the slot id, for
        // example ending in " slot#1".
        if (!info.isInitialized()) {
            softToken.initToken(info.getSlotID(), getClass().getName() + " slot#" + info.getSlotID(),
                    SECURITY_OFFICER_PASSWORD.toCharArray());
        }
        // Token info is read again here because the earlier snapshot was taken before any
        // initToken call.
        if (!softToken.getInfo().isUserPinInitialized()) {
            if (Util.isDebug()) {
                Util.log("initializing user pin of the soft token");
            }
            // PKCS#11 lets only the security officer set the user PIN, so the code logs in as
            // CKU_SO, sets the token's default password as the PIN, and logs out to end that
            // login.
            softToken.loginAs(SECURITY_OFFICER_PASSWORD.toCharArray(), PKCS11Constants.CKU_SO);
            softToken.initPin(softToken.getDefaultPassword().toCharArray());
            softToken.logout();
        }
    }

    @Override
    protected void install() {
        if (Util.isDebug()) {
            Util.log("installing bign factories");
        }

        // put maps "MessageDigest.Bhf" to its class; putAlgAlias makes lookups by the OID resolve
        // to the same "Bhf" service.
        put("MessageDigest.Bhf", PACKAGE + "MessageDigestBhf");
        putAlgAlias("MessageDigest", AvPKIExtensions.AvCspBhf, "Bhf");
        putAlgAlias("MessageDigest", AvPKIExtensions.BelOidBhfHashA, "Bhf");
        put("MessageDigest.BelT", PACKAGE + "MessageDigestBelT");
        putAlgAlias("MessageDigest", AvPKIExtensions.AvCspBelT, "BelT");
        putAlgAlias("MessageDigest", AvPKIExtensions.BelOidBeltHash256, "BelT");
        // These two have no alias, so they are reached only by these exact names.
        put("MessageDigest.AvBhf", PACKAGE + "MessageDigestAvBhf");
        put("MessageDigest.AvBelT", PACKAGE + "MessageDigestAvBelT");

        put("Signature.BelTWithBign", PACKAGE + "SignatureBelTWithBign");
        putAlgAlias("Signature", AvPKIExtensions.BelOidBignSignHBelt, "BelTWithBign");
        put("Signature.BelTWithBignHash", PACKAGE + "SignatureBelTWithBignHash");
        put("Signature.AvBhfWithBign", PACKAGE + "SignatureAvBhfWithBign");
        put("Signature.BhfWithBds", PACKAGE + "SignatureBhfWithBds");
        putAlgAlias("Signature", AvPKIExtensions.BelOidBdsBhf, "BhfWithBds");
        put("Signature.BelTWithBdsHash", PACKAGE + "SignatureBelTWithBdsHash");
        putAlgAlias("Signature", AvPKIExtensions.BelOidBdsPreBelt, "BelTWithBdsHash");
        put("Signature.AvBhfWithAvBds", PACKAGE + "SignatureAvBhfWithAvBds");
        putAlgAlias("Signature", AvPKIExtensions.AvCspBdsBhf, "AvBhfWithAvBds");
        put("Signature.AvBhfWithAvBdsHash", PACKAGE + "SignatureAvBhfWithAvBdsHash");
        putAlgAlias("Signature", AvPKIExtensions.AvCspBdsProBhf, "AvBhfWithAvBdsHash");
        put("Signature.AvBelTWithAvBdsHash", PACKAGE + "SignatureAvBelTWithAvBdsHash");
        putAlgAlias("Signature", AvPKIExtensions.AvCspBdsProBelT, "AvBelTWithAvBdsHash");
        put("Signature.BelT", PACKAGE + "SignatureBelT");
        put("Signature.GOST_28147_89", PACKAGE + "SignatureGOST_28147_89");

        put("KeyPairGenerator.Bign", PACKAGE + "KeyPairGeneratorBign");
        putAlgAlias("KeyPairGenerator", AvPKIExtensions.BelOidBign, "Bign");
        put("KeyPairGenerator.Bds", PACKAGE + "KeyPairGeneratorBds");
        putAlgAlias("KeyPairGenerator", AvPKIExtensions.BelOidBds, "Bds");
        put("KeyPairGenerator.BdsHash", PACKAGE + "KeyPairGeneratorBdsHash");
        putAlgAlias("KeyPairGenerator", AvPKIExtensions.BelOidBdsPre, "BdsHash");
        put("KeyPairGenerator.CompoundBds", PACKAGE + "KeyPairGeneratorCompoundBds");
        putAlgAlias("KeyPairGenerator", AvPKIExtensions.BelOidBdsBdh, "CompoundBds");
        put("KeyPairGenerator.CompoundBdsHash", PACKAGE + "KeyPairGeneratorCompoundBdsHash");
        putAlgAlias("KeyPairGenerator", AvPKIExtensions.BelOidBdsPreBdh, "CompoundBdsHash");
        put("KeyPairGenerator.AvBds", PACKAGE + "KeyPairGeneratorAvBds");
        putAlgAlias("KeyPairGenerator", AvPKIExtensions.AvCspBdsNmc, "AvBds");
        put("KeyPairGenerator.AvBdsHash", PACKAGE + "KeyPairGeneratorAvBdsHash");
        putAlgAlias("KeyPairGenerator", AvPKIExtensions.AvCspBdsPro, "AvBdsHash");
        put("KeyPairGenerator.AvCompoundBds", PACKAGE + "KeyPairGeneratorAvCompoundBds");
        putAlgAlias("KeyPairGenerator", AvPKIExtensions.AvCspBdsBdh, "AvCompoundBds");
        put("KeyPairGenerator.AvCompoundBdsHash", PACKAGE + "KeyPairGeneratorAvCompoundBdsHash");
        putAlgAlias("KeyPairGenerator", AvPKIExtensions.AvCspBdsProBdh, "AvCompoundBdsHash");
        put("KeyPairGenerator.AvBdh", PACKAGE + "KeyPairGeneratorAvBdh");
        putAlgAlias("KeyPairGenerator", AvPKIExtensions.AvCspBdh, "AvBdh");
        put("KeyPairGenerator.BDHEphemer", PACKAGE + "KeyPairGeneratorBdhEphemer");
        // Written as a raw "Alg.Alias" key, the JCA alias form, so "BdhEphemer" resolves to the
        // "BDHEphemer" service.
        put("Alg.Alias.KeyPairGenerator.BdhEphemer", "BDHEphemer");

        // With the mode in the service name, Cipher.getInstance("BelT/CBC/NoPadding") still finds
        // this entry, because JCA tries the "algorithm/mode" key when the full transformation is
        // not registered.
        put("Cipher.BelT/ECB", PACKAGE + "CipherBelTECB");
        put("Cipher.BelT/CBC", PACKAGE + "CipherBelTCBC");
        put("Cipher.BelT/CFB", PACKAGE + "CipherBelTCFB");
        put("Cipher.BelT/CTR", PACKAGE + "CipherBelTCTR");
        put("Cipher.GOST_28147_89/ECB", PACKAGE + "CipherGOST_28147_89_ECB");
        put("Cipher.GOST_28147_89/CFB", PACKAGE + "CipherGOST_28147_89_CFB");
        put("Cipher.GOST_28147_89/CTR", PACKAGE + "CipherGOST_28147_89_CTR");
        put("Cipher.SignatureDual", PACKAGE + "CipherSignatureDual");
        // the full transformation TLS asks for: the class sets no mode or padding, so no alias would do
        put("Cipher.SignatureDual/XXX/NoPadding", PACKAGE + "CipherSignatureDual");
        // Registered under a bare algorithm name, with no mode and no alias.
        put("Cipher.DigestDual", PACKAGE + "CipherDigestDual");

        // Mac services are looked up by these exact names; none has an OID alias.
        put("Mac.BelT", PACKAGE + "MacBelT");
        put("Mac.GOST_28147_89", PACKAGE + "MacGOST_28147_89");
        put("Mac.HmacBelT", PACKAGE + "HMacBelT");

        // The TLS key generators are registered by name only.
        put("KeyGenerator.AvTLSMasterSecret", PACKAGE + "KeyGeneratorAvTLSMasterSecret");
        put("KeyGenerator.AvTLSKeyMaterial", PACKAGE + "KeyGeneratorAvTLSKeyMaterial");
    }
}
