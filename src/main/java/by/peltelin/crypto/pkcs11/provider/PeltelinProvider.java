/*
 * Registers a JCA provider whose services are backed by PKCS#11 virtual tokens kept in the
 * Pkcs11Factory singleton. The constructor runs a privileged action that creates a native library
 * loader and calls the load hook, where a subclass is expected to build its token and module with
 * the create and prepare helpers and store them with the setters. It then registers algorithm
 * classes and OID aliases and may initialize a blank token. Logout, close, setPassword and
 * getPkcs11TokenInfo look tokens up in the factory by virtual slot id, so they can reach tokens
 * other than the one held here.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.provider.Pkcs11TokenInfo;
import by.peltelin.crypto.util.NativeLibraryLoader;

import iaik.pkcs.pkcs11.wrapper.CK_TOKEN_INFO;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.Provider;
import java.security.ProviderException;
import java.text.MessageFormat;

import javax.security.auth.login.LoginException;

import sun.security.util.ObjectIdentifier;

/**
 * <p>Provider class of this PKCS#11 ASP implementation.
 */
public abstract class PeltelinProvider extends Provider {

    /**
     * Used by checkToken as the security officer PIN when it initializes a token that reports
     * itself uninitialized.
     */
    private static final String SECURITY_OFFICER_PASSWORD = "so_password";

    /**
     * Name passed to NativeLibraryLoader.getInstance by the default createLoader.
     */
    public static final String NATIVE_LOADER_NAME = "avjceprov";

    private static final long serialVersionUID = -5379399295382538909L;

    protected static final double VERSION = 1.2;

    /**
     * Set only through setVirtualToken, normally from load. checkToken reads it, and setPassword
     * falls back to its slot id.
     */
    private Pkcs11VirtualToken virtualToken;

    /**
     * Held for subclasses and callers; this class only stores it and returns it.
     */
    private Pkcs11VirtualToken softVirtualToken;

    /**
     * Null until a subclass calls setPKCS11, for example with the handle from preparePKCS11.
     */
    private PKCS11 pkcs11;

    /**
     * Null when the three-argument constructor is used; otherwise kept for subclasses through
     * getConfigFile.
     */
    private String configFile;

    private TemplateFactory templateFactory;

    /**
     * Stored and returned as given; nothing in this class branches on it.
     */
    private boolean usingSoftToken;

    protected PeltelinProvider(String name, double version, String info) throws ProviderException {
        // With alreadyInitialized false, load must leave a non-null virtual token, or construction
        // fails.
        this(name, version, info, null, false, false);
    }

    protected PeltelinProvider(final String name, final double version, final String info, final String configFile, final boolean alreadyInitialized, final boolean usingSoftToken) throws ProviderException {
        super(name, version, info);

        this.configFile = configFile;
        this.usingSoftToken = usingSoftToken;

        if(Util.isDebug()) {
            Util.log("avjceprov loading, provider name: " + this.getName());
        }

        try {
            // Loading native code and touching the token run under this class's own permissions,
            // so less privileged callers further up the stack do not block them.
            AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
                public Void run() throws Exception {

                    NativeLibraryLoader libraryLoader = createLoader();

                    // The base version is empty, so a subclass that does not override it always
                    // fails the null-token check below unless alreadyInitialized is true.
                    PeltelinProvider.this.load(libraryLoader);

                    if(virtualToken == null) {
                        if(!alreadyInitialized) {
                            // Being unchecked, this leaves doPrivileged as it is and never reaches
                            // the catch below.
                            throw new IllegalStateException("virtual token was not created");
                        }
                    }

                    install();

                    // When the token was set up elsewhere, checkToken is skipped, so a null
                    // virtualToken is not dereferenced.
                    if(!alreadyInitialized) {
                        checkToken();
                    }

                    return null;
                }
            });

        } catch (PrivilegedActionException e) {
            Throwable cause = e.getCause();
            if(cause instanceof ProviderException) {
                throw ((ProviderException)cause);
            } else {
                // Checked failures from the action, such as IOException or PKCS11Exception from
                // load, become a ProviderException whose cause is the PrivilegedActionException.
                ProviderException e1 = new ProviderException(e.getMessage());
                e1.initCause(e);
                throw e1;
            }
        }
    }

    /**
     * Overridable so a subclass can supply another loader. The constructor passes the result
     * straight to load.
     */
    protected NativeLibraryLoader createLoader() throws IOException {
        return NativeLibraryLoader.getInstance(NATIVE_LOADER_NAME);
    }

    /**
     * Acts only when the token info says the token is not initialized. It then initializes it in
     * its own slot with a label built from the runtime class name and slot id; a subclass a.B in
     * slot 3 gets "a.B slot#3". Requires virtualToken to be non-null.
     */
    protected void checkToken() throws PKCS11Exception {
        Pkcs11TokenInfo info = virtualToken.getInfo();
        if(!info.isInitialized()) {
            if(Util.isDebug()){
                Util.log("token was not initialized");
            }
            long slotId = info.getSlotID();
            virtualToken.initToken(slotId, getClass().getName()+" slot#"+slotId, SECURITY_OFFICER_PASSWORD.toCharArray());
            if(Util.isDebug()){
                Util.log("token initialized successfully");
            }
        } else {
            if(Util.isDebug()){
                Util.log("token already initialized");
            }
        }
    }


    protected String getConfigFile() {
        return configFile;
    }

    /**
     * Each create and prepare helper only forwards to the factory singleton, so tokens made
     * through them become visible to the slot-id lookups in logout, setPassword and
     * getPkcs11TokenInfo.
     */
    protected Pkcs11VirtualToken createToken(String pkcs11Lib, long tokeId) throws PKCS11Exception, IOException {
        return Pkcs11Factory.getInstance().registerVirtualToken(pkcs11Lib, tokeId);
    }

    protected Pkcs11VirtualToken createToken(String pkcs11Lib, long tokeId, Object initArg) throws PKCS11Exception, IOException {
        return Pkcs11Factory.getInstance().registerVirtualToken(pkcs11Lib, tokeId, initArg, false);
    }

    /**
     * Same as the three-argument createToken except that the factory's final flag is true instead
     * of false.
     */
    protected Pkcs11VirtualToken createCachingToken(String pkcs11Lib, long tokeId, Object initArg) throws PKCS11Exception, IOException {
        return Pkcs11Factory.getInstance().registerVirtualToken(pkcs11Lib, tokeId, initArg, true);
    }

    protected Pkcs11VirtualToken createToken(String pkcs11Lib) throws PKCS11Exception, IOException {
        return Pkcs11Factory.getInstance().registerVirtualToken(pkcs11Lib);
    }

    protected Pkcs11VirtualToken createToken(String pkcs11Lib, Object initArg) throws PKCS11Exception, IOException {
        return Pkcs11Factory.getInstance().registerVirtualToken(pkcs11Lib, initArg);
    }

    /**
     * Registers the library itself rather than a token and returns its PKCS11 handle for the
     * subclass to keep.
     */
    protected PKCS11 preparePKCS11(String pkcs11Lib, Object initArg) throws PKCS11Exception, IOException {
        return Pkcs11Factory.getInstance().registerLibrary(pkcs11Lib, initArg);
    }

    // Hook for subclasses; does nothing by default.
    protected void load(NativeLibraryLoader libraryLoader) throws IOException, PKCS11Exception {
    }

    /**
     * Looks up each virtual slot id from 1 to the factory's token count, so a count of 0 does
     * nothing. The first failure, including a NullPointerException from a null lookup, stops the
     * loop and leaves later tokens logged in. It is rethrown as LoginException with the cause
     * kept.
     */
    public final void logout() throws LoginException {
        try {
            int cnt = Pkcs11Factory.getInstance().getVirtualTokenCount();
            for( int i=1; i<=cnt; i++ ){
                Pkcs11VirtualToken vt = Pkcs11Factory.getInstance().getVirtualToken(i);
                vt.logout();
            }
        } catch(Exception e) {
            LoginException e1 = new LoginException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }
    }

    /**
     * A failed lookup or logout, including a NullPointerException from a null token, is rethrown
     * as LoginException with its cause.
     */
    public final void logout(int virtualSlotId) throws LoginException {
        try {
            Pkcs11VirtualToken vt = Pkcs11Factory.getInstance().getVirtualToken(virtualSlotId);
            vt.logout();
        } catch(Exception e) {
            LoginException e1 = new LoginException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }
    }

    /**
     * Any failure reaching the factory is reported as 0, so callers cannot tell an error from
     * having no tokens.
     */
    public long getVirtualSlotCount() {
        try{
            return Pkcs11Factory.getInstance().getVirtualTokenCount();
        } catch(Exception e) {
            return 0;
        }
    }

    public final Pkcs11VirtualToken getVirtualToken() {
        return this.virtualToken;
    }

    public final boolean isUsingSoftToken() {
        return usingSoftToken;
    }

    public final Pkcs11VirtualToken getSoftVirtualToken() {
        return softVirtualToken;
    }

    protected final void setVirtualToken(Pkcs11VirtualToken virtualToken) {
        this.virtualToken = virtualToken;
    }

    protected final void setSoftVirtualToken(Pkcs11VirtualToken softVirtualToken) {
        this.softVirtualToken = softVirtualToken;
    }

    public final PKCS11 getPKCS11() {
        return this.pkcs11;
    }

    protected final void setPKCS11(PKCS11 pkcs11) {
        this.pkcs11 = pkcs11;
    }

    /**
     * Closes the shared factory in the finally block even when logout fails. This affects every
     * token registered there, not only this provider's. Both failures are only logged under debug
     * and never thrown.
     */
    public void close() {
        try {
            this.logout();
        } catch(LoginException e) {
            if(Util.isDebug()) {
                Util.log("error logging out");
                e.printStackTrace();
            }
        } finally {
            try {
                Pkcs11Factory.getInstance().close();
            } catch(Exception e) {
                if(Util.isDebug()) {
                    Util.log("error closing pkcs11");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A slot id of 0 or less selects this provider's own token: setPassword(0, old, new) uses
     * virtualToken.getVirtualSlotId(). IOException from the factory and PKCS11Exception from the
     * token both surface as ProviderException with the cause kept.
     */
    public void setPassword(long virtualSlotId, char[] oldPassword, char[] newPassword){
        if(virtualSlotId <= 0){
            virtualSlotId = this.virtualToken.getVirtualSlotId();
        }
        try {
            Pkcs11VirtualToken token = Pkcs11Factory.getInstance().getVirtualToken(virtualSlotId);
            // A missing token is reported with its slot id before any password change is tried.
            if(token == null) {
                throw new ProviderException(MessageFormat.format("Failed to instantiate PKCS#11 virtual token with slot id {0}.", Long.valueOf(virtualSlotId)));
            }
            try {
                token.setPassword(oldPassword, newPassword);
            } catch (PKCS11Exception e) {
                ProviderException providerException = new ProviderException(e.getMessage());
                providerException.initCause(e);
                throw providerException;
            }
        } catch (IOException e) {
            ProviderException e1 = new ProviderException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }
    }

    /**
     * Holds an object session only around C_GetTokenInfo, and the finally hands it back even when
     * the call fails. The result pairs that info with the token's library path and slot id.
     */
    public Pkcs11TokenInfo getPkcs11TokenInfo(int virtualSlotId) {
        try {
            Pkcs11VirtualToken virtualToken = Pkcs11Factory.getInstance().getVirtualToken(virtualSlotId);
            PKCS11 crypto = virtualToken.getPkcs11();
            Pkcs11Session session = null;
            CK_TOKEN_INFO info = null;
            try{
                session = virtualToken.getObjectSession();
                info = crypto.C_GetTokenInfo(virtualToken.getSlotId());
            } finally {
                virtualToken.releaseSession(session);
            }
            return new PKCS11TokenInfoImpl(virtualToken.getLibraryPath(), virtualToken.getSlotId(), info);
        } catch(ProviderException e) {
            throw e;
        } catch(Exception e) {
            ProviderException pe = new ProviderException();
            pe.initCause(e);
            throw pe;
        }
    }

    /**
     * Adds two keys for one target, one with the OID. prefix and one without. For factory
     * Signature, oid 1.2.3 and name X, it adds Alg.Alias.Signature.OID.1.2.3 and
     * Alg.Alias.Signature.1.2.3, both mapping to X.
     */
    protected void putAlgAlias(String factory, ObjectIdentifier oid,
            String origAlgName) {
        this.put("Alg.Alias." + factory + ".OID." + oid, origAlgName);
        this.put("Alg.Alias." + factory + "." + oid, origAlgName);
    }

    /**
     * Joins the two OIDs with the literal "with" and no OID. prefix, so oids 1.2 and 1.3 give
     * Alg.Alias.Signature.1.2with1.3.
     */
    protected void putAlgAliasWith(String factory, ObjectIdentifier oid,
            ObjectIdentifier withOid,
            String origAlgName) {
        this.put("Alg.Alias." + factory + "." + oid + "with" + withOid, origAlgName);
    }

    /**
     * Same key shape as the OID pair, but led by an algorithm name: "Bhf" and 1.3 give
     * Alg.Alias.Signature.Bhfwith1.3.
     */
    protected void putAlgAliasWith(String factory, String algName,
            ObjectIdentifier withOid,
            String origAlgName) {
        this.put("Alg.Alias." + factory + "." + algName + "with" + withOid, origAlgName);
    }

    /**
     * One call yields two keys for the same target, one led by the OID and one led by the name.
     */
    protected void putAlgAliasWith(String factory, String algName,
            ObjectIdentifier oid,
            ObjectIdentifier withOid,
            String origAlgName) {
        putAlgAliasWith(factory, oid, withOid, origAlgName);
        putAlgAliasWith(factory, algName, withOid, origAlgName);
    }

    /**
     * Each put maps a service type and algorithm name to an implementation class name. The aliases
     * then map OIDs and hash-with-signature OID pairs onto those names, so lookups by any of them
     * reach the same class. Overridable, and called by the constructor after load.
     */
    protected void install(){

        if(Util.isDebug()) {
            Util.log("installing factories");
        }

        put("KeyPairGenerator.Bds", "by.peltelin.crypto.pkcs11.provider.KeyPairGeneratorBds");
        putAlgAlias("KeyPairGenerator", AvPKIExtensions.AvCspBdsNmc, "Bds");
        putAlgAlias("KeyPairGenerator", AvPKIExtensions.BelOidBds, "Bds");

        put("KeyPairGenerator.Bdh", "by.peltelin.crypto.pkcs11.provider.KeyPairGeneratorBdh");
        putAlgAlias("KeyPairGenerator", AvPKIExtensions.AvCspBdh, "Bdh");

        put("KeyPairGenerator.BdhEphemer", "by.peltelin.crypto.pkcs11.provider.KeyPairGeneratorBdhEphemer");

        put("KeyPairGenerator.BdsBdh", "by.peltelin.crypto.pkcs11.provider.KeyPairGeneratorBdsBdh");
        putAlgAlias("KeyPairGenerator", AvPKIExtensions.AvCspBdsBdh, "BdsBdh");
        putAlgAlias("KeyPairGenerator", AvPKIExtensions.BelOidBdsBdh, "BdsBdh");

        put("KeyPairGenerator.BdsPro", "by.peltelin.crypto.pkcs11.provider.KeyPairGeneratorBdsPro");
        putAlgAlias("KeyPairGenerator", AvPKIExtensions.AvCspBdsPro, "BdsPro");
        putAlgAlias("KeyPairGenerator", AvPKIExtensions.BelOidBdsPre, "BdsPro");

        put("KeyPairGenerator.BdsProBdh", "by.peltelin.crypto.pkcs11.provider.KeyPairGeneratorBdsProBdh");
        putAlgAlias("KeyPairGenerator", AvPKIExtensions.AvCspBdsProBdh, "BdsProBdh");
        putAlgAlias("KeyPairGenerator", AvPKIExtensions.BelOidBdsPreBdh, "BdsProBdh");


        put("Signature.BhfWithBds", "by.peltelin.crypto.pkcs11.provider.SignatureBhfWithBds");
        putAlgAlias("Signature", AvPKIExtensions.AvCspBdsBhf, "BhfWithBds");
        putAlgAlias("Signature", AvPKIExtensions.BelOidBdsBhf, "BhfWithBds");
        putAlgAlias("Signature", UnresolvedExtensions.EnigmaBhfWithBdsSignOid, "BhfWithBds");
        putAlgAlias("Signature", UnresolvedExtensions.UnresolvedBhfWithBdsSignOid, "BhfWithBds");
        putAlgAliasWith("Signature", "Bhf", AvPKIExtensions.AvCspBhf, AvPKIExtensions.AvCspBdsNmc, "BhfWithBds");
        putAlgAliasWith("Signature", "Bhf", AvPKIExtensions.AvCspBhf, AvPKIExtensions.AvCspBds, "BhfWithBds");
        putAlgAliasWith("Signature", "Bhf", AvPKIExtensions.BelOidBhfHashA, AvPKIExtensions.BelOidBds, "BhfWithBds");

        // Shares its implementation class with BhfWithBds, so the two names differ only in which
        // OIDs alias to them.
        put("Signature.BhfWithBdsBdh", "by.peltelin.crypto.pkcs11.provider.SignatureBhfWithBds");
        putAlgAliasWith("Signature", "Bhf", AvPKIExtensions.AvCspBhf, AvPKIExtensions.AvCspBdsBdh, "BhfWithBdsBdh");
        putAlgAliasWith("Signature", "Bhf", AvPKIExtensions.BelOidBhfHashA, AvPKIExtensions.BelOidBdsBdh, "BhfWithBdsBdh");

        put("Signature.BhfWithBdsPro", "by.peltelin.crypto.pkcs11.provider.SignatureBhfWithBdsPro");
        putAlgAlias("Signature", AvPKIExtensions.AvCspBdsProBhf, "BhfWithBdsPro");
        putAlgAliasWith("Signature", "Bhf", AvPKIExtensions.AvCspBhf, AvPKIExtensions.AvCspBdsPro, "BhfWithBdsPro");
        putAlgAliasWith("Signature", "Bhf", AvPKIExtensions.BelOidBhfHashA, AvPKIExtensions.BelOidBdsPre, "BhfWithBdsPro");

        // Likewise shares SignatureBhfWithBdsPro with BhfWithBdsPro.
        put("Signature.BhfWithBdsProBdh", "by.peltelin.crypto.pkcs11.provider.SignatureBhfWithBdsPro");
        putAlgAliasWith("Signature", "Bhf", AvPKIExtensions.AvCspBhf, AvPKIExtensions.AvCspBdsProBdh, "BhfWithBdsProBdh");
        putAlgAliasWith("Signature", "Bhf", AvPKIExtensions.BelOidBhfHashA, AvPKIExtensions.BelOidBdsPreBdh, "BhfWithBdsProBdh");

        put("Signature.BelTWithBdsPro", "by.peltelin.crypto.pkcs11.provider.SignatureBelTWithBdsPro");
        putAlgAlias("Signature", AvPKIExtensions.AvCspBdsProBelT, "BelTWithBdsPro");
        putAlgAlias("Signature", AvPKIExtensions.BelOidBdsPreBelt, "BelTWithBdsPro");
        putAlgAliasWith("Signature", "BelT", AvPKIExtensions.AvCspBelT, AvPKIExtensions.AvCspBdsPro, "BelTWithBdsPro");
        putAlgAliasWith("Signature", "BelT", AvPKIExtensions.BelOidBeltHash256, AvPKIExtensions.BelOidBdsPre, "BelTWithBdsPro");

        // Entered as an alias to another name rather than to a class, so its class comes from the
        // name it points at.
        put("Alg.Alias.Signature.BelTWithBdsProBdh", "BeltWithBdsPro");
        putAlgAliasWith("Signature", "BelT", AvPKIExtensions.AvCspBelT, AvPKIExtensions.AvCspBdsProBdh, "BelTWithBdsProBdh");
        putAlgAliasWith("Signature", "BelT", AvPKIExtensions.BelOidBeltHash256, AvPKIExtensions.BelOidBdsPreBdh, "BelTWithBdsProBdh");


        put("MessageDigest.Bhf", "by.peltelin.crypto.pkcs11.provider.MessageDigestBhf");
        putAlgAlias("MessageDigest", AvPKIExtensions.AvCspBhf, "Bhf");
        putAlgAlias("MessageDigest", AvPKIExtensions.BelOidBhfHashA, "Bhf");

        put("MessageDigest.BelT", "by.peltelin.crypto.pkcs11.provider.MessageDigestBelT");
        putAlgAlias("MessageDigest", AvPKIExtensions.AvCspBelT, "BelT");
        putAlgAlias("MessageDigest", AvPKIExtensions.BelOidBeltHash256, "BelT");

        // Only these three mode-qualified names are registered; no entry is made for the bare
        // algorithm name.
        put("Cipher.GOST_28147_89/ECB", "by.peltelin.crypto.pkcs11.provider.CipherGOST_28147_89_ECB");
        put("Cipher.GOST_28147_89/OFB", "by.peltelin.crypto.pkcs11.provider.CipherGOST_28147_89_OFB");
        put("Cipher.GOST_28147_89/CFB", "by.peltelin.crypto.pkcs11.provider.CipherGOST_28147_89_CFB");

        put("Mac.GOST_28147_89", "by.peltelin.crypto.pkcs11.provider.MacGOST_28147_89");

    }

    /**
     * Null unless a subclass has called setTemplateFactory.
     */
    public TemplateFactory getTemplateFactory() {
        return templateFactory;
    }

    protected void setTemplateFactory(TemplateFactory templateFactory) {
        this.templateFactory = templateFactory;
    }
}
