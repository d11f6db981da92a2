/*
 * Defines a JCA provider that extends the Bign provider with extra key stores, certificate stores,
 * PKIX attribute path building and further Bign/BelT services. install registers each service as a
 * class name, and the nested classes are the implementations named there. Each nested class
 * subclasses the matching Bign implementation only to report this provider from getProvider. The
 * constructor stores itself in a static field that all nested classes read, so every service
 * object reports the most recently constructed provider.
 */
package by.peltelin.crypto.pkcs11.provider.universal;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.bign.BignProvider;

import java.security.ProviderException;

public class AvUniversalProvider extends BignProvider {
    private static final long serialVersionUID = 5038026691447750610L;

    public static final String NAME = "AvUniversal";

    static final String INFO = "PELTELIN Security Provider";

    private static final float UNI_VERSION = 1.2F;

    /**
     * Each constructor call writes this field and all nested service classes read it. It stays
     * null until a provider has been constructed.
     */
    private static AvUniversalProvider instance;

    public AvUniversalProvider() throws ProviderException {
        // Registers under NAME with version 1.2 and INFO. instance is assigned right after this
        // call, so from that point the nested classes' getProvider returns this object.
        super(NAME, UNI_VERSION, INFO, null, true, true);
        instance = this;
        setTemplateFactory(new AvMemoryTokenTemplateFactory());
    }

    @Override
    protected void install() {
        // The superclass entries go in first, so any key written again below replaces the
        // inherited mapping for this provider.
        super.install();
        put("KeyStore.AvPersonal", "by.peltelin.crypto.pkcs11.provider.universal.AvPersonalKeyStore");
        put("KeyStore.AvRoot", "by.peltelin.crypto.pkcs11.provider.universal.AvRootKeyStore");
        put("CertStore.AvCA", "by.peltelin.crypto.pkcs11.provider.universal.AvCACertStore");
        put("CertStore.AvDirSingle", "by.peltelin.certstore.dir.SingleDirectoryCertStore");
        put("CertStore.AvDir", "by.peltelin.certstore.dir.DirectoryCertStore");
        put("CertStore.AvDB", "by.peltelin.certstore.db.DatabaseCertStore");
        put("CertPathBuilder.PKIXAttr", "by.peltelin.crypto.certpath.PKIXAttrCertPathBuilder");
        put("CertPathValidator.PKIXAttr", "by.peltelin.crypto.certpath.PKIXAttrCertPathValidator");
        // This is the generator that AvTokenKeyStoreImpl.getKey requests by the name BelPrd. The $
        // in these class names is the binary name of a nested class, which the JCA needs to load
        // the class by name.
        put("SecureRandom.BelPrd", "by.peltelin.crypto.pkcs11.provider.universal.AvUniversalProvider$SecureRandomBelPrd");
        put("KeyGenerator.GOST_28147_89", "by.peltelin.crypto.pkcs11.provider.universal.AvUniversalProvider$KeyGeneratorGOST_28147_89");
        put("KeyGenerator.BelT", "by.peltelin.crypto.pkcs11.provider.universal.AvUniversalProvider$KeyGeneratorBelT");
        put("KeyFactory.Bdh", "by.peltelin.crypto.pkcs11.provider.universal.AvUniversalProvider$KeyFactoryBDH");
        put("Alg.Alias.KeyFactory.BdhEphemer", "BDH");
        put("SecretKeyFactory.GOST_28147_89", "by.peltelin.crypto.pkcs11.provider.universal.AvUniversalProvider$SecretKeyFactoryGOST_28147_89");
        put("SecretKeyFactory.BelT", "by.peltelin.crypto.pkcs11.provider.universal.AvUniversalProvider$SecretKeyFactoryBelT");
        put("SecretKeyFactory.Generic", "by.peltelin.crypto.pkcs11.provider.universal.AvUniversalProvider$SecretKeyFactoryGeneric");
        put("KeyAgreement.Bdh/NoAuth", "by.peltelin.crypto.pkcs11.provider.universal.AvUniversalProvider$KeyAgreementBDHNoAuth");
        put("Cipher.AvBDHWrap", "by.peltelin.crypto.pkcs11.provider.universal.AvUniversalProvider$CipherAvBDHWrap");
        // Each putAlgAlias call ties an AvPKIExtensions constant to the cipher name registered on
        // the line before it.
        putAlgAlias("Cipher", AvPKIExtensions.AvCspOidBdhOneWayG28147ECB, "AvBDHWrap");
        put("Cipher.BDHWrap", "by.peltelin.crypto.pkcs11.provider.universal.AvUniversalProvider$CipherBDHWrap");
        putAlgAlias("Cipher", AvPKIExtensions.BelOidBdhKeyTrans, "BDHWrap");
        put("Cipher.BignWrap", "by.peltelin.crypto.pkcs11.provider.universal.AvUniversalProvider$CipherBignWrap");
        putAlgAlias("Cipher", AvPKIExtensions.BelOidBignKeytrans, "BignWrap");
        // Unlike the nested-class entries, this one names a top-level Bign class, so it does not
        // get the shared-instance getProvider override.
        put("Cipher.TLSBelTMac/CTR", "by.peltelin.crypto.pkcs11.provider.bign.CipherTLSBelTMacCTR");
    }

    /**
     * Each nested class only overrides getProvider to return the shared instance, and its
     * behaviour comes from the Bign class it extends. They are public and static so the JCA can
     * instantiate them by name.
     */
    public static class SecureRandomBelPrd extends by.peltelin.crypto.pkcs11.provider.SecureRandomBelPrd {
        private static final long serialVersionUID = -3234383729178144004L;

        @Override
        public PeltelinProvider getProvider() {
            return instance;
        }
    }

    public static class KeyGeneratorGOST_28147_89 extends by.peltelin.crypto.pkcs11.provider.bign.KeyGeneratorGOST_28147_89 {
        @Override
        public PeltelinProvider getProvider() {
            return instance;
        }
    }

    public static class KeyGeneratorBelT extends by.peltelin.crypto.pkcs11.provider.bign.KeyGeneratorBelT {
        @Override
        public PeltelinProvider getProvider() {
            return instance;
        }
    }

    public static class KeyFactoryBDH extends by.peltelin.crypto.pkcs11.provider.bign.KeyFactoryBDH {
        @Override
        public PeltelinProvider getProvider() {
            return instance;
        }
    }

    public static class SecretKeyFactoryGeneric extends by.peltelin.crypto.pkcs11.provider.bign.SecretKeyFactoryGeneric {
        @Override
        public PeltelinProvider getProvider() {
            return instance;
        }
    }

    public static class SecretKeyFactoryGOST_28147_89 extends by.peltelin.crypto.pkcs11.provider.bign.SecretKeyFactoryGOST_28147_89 {
        @Override
        public PeltelinProvider getProvider() {
            return instance;
        }
    }

    public static class SecretKeyFactoryBelT extends by.peltelin.crypto.pkcs11.provider.bign.SecretKeyFactoryBelT {
        @Override
        public PeltelinProvider getProvider() {
            return instance;
        }
    }

    public static class KeyAgreementBDHNoAuth extends by.peltelin.crypto.pkcs11.provider.bign.KeyAgreementBDHNoAuth {
        @Override
        public PeltelinProvider getProvider() {
            return instance;
        }
    }

    /**
     * The key-wrapping ciphers registered as AvBDHWrap, BDHWrap and BignWrap follow the same
     * pattern and return the shared instance.
     */
    public static class CipherAvBDHWrap extends by.peltelin.crypto.pkcs11.provider.bign.CipherAvBDHWrap {
        public PeltelinProvider getProvider() {
            return instance;
        }
    }

    public static class CipherBDHWrap extends by.peltelin.crypto.pkcs11.provider.bign.CipherBDHWrap {
        public PeltelinProvider getProvider() {
            return instance;
        }
    }

    public static class CipherBignWrap extends by.peltelin.crypto.pkcs11.provider.bign.CipherBignWrap {
        public PeltelinProvider getProvider() {
            return instance;
        }
    }
}
