/*
 * Adapts a PKCS#11 token to the Java KeyStore SPI. engineLoad logs in, setting up the user PIN
 * through the security-officer password when needed. It then reads every certificate, private key
 * and secret key object into a TokenKeyStoreEntries cache, and later queries such as aliases,
 * certificates, chains and key lookups are answered from that cache. Writes (set certificate, set
 * key entry, delete) first create, copy, relabel or destroy token objects and then update the same
 * cache, and private key writes are also mirrored into an optional DeviceHandler. Token access
 * goes through the shared Pkcs11Common: getCryptoki/getSession before the work and release() in a
 * finally block. A TokenKeyStorePolicy supplied by the subclass decides which streams, passwords
 * and chains are mandatory.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.PeltelinExtensions;
import by.peltelin.crypto.provider.Pkcs11TokenInfo;
import by.peltelin.crypto.util.ExtensionValueParser;

import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import sun.security.util.Debug;
import sun.security.x509.X500Name;

/**
 * Abstract PKCS#11 keystore implementation, PKCS#11 to KeyStore SPI layer.
 * 
 * @see java.security.KeyStoreSpi
 */
public abstract class TokenKeyStore extends KeyStoreSpi implements PKCS11Constants,
        PeltelinExtensions {
    /**
     * like this: -Dby.peltelin.crypto.provider.pkcs11.write.certificate.disabled=true
     */
    private static final boolean tokenCertificateWriteEnabled = !"true".equalsIgnoreCase(System
            .getProperty("by.peltelin.crypto.provider.pkcs11.write.certificate.disabled", "false"));

    /** debug */
    private final Debug debug;

    /** token keystore policy */
    private final TokenKeyStorePolicy policy;

    /** token data wrapper*/
    private TokenKeyStoreEntries entries;

    /** pkcs11 data */
    private Pkcs11Common pkcs11Common = new Pkcs11Common();
    
    /** device handler to store private key on external device */
    private DeviceHandler deviceHandler;

    /**
     * Constructs abstract PKCS#11 keystore.
     */
    protected TokenKeyStore(Debug debug, TokenKeyStorePolicy policy) {
        // debug may be null, and every log call checks it first, so null turns logging off.
        // entries stays null until loadAliasList runs, so engineLoad must succeed before any alias
        // query or write on this keystore.
        this.debug = debug;
        this.policy = policy;
    }

    /**
     * Replaces the default Pkcs11Common created with the field. A subclass should call this before
     * engineLoad, because login, sessions and slot ids all come from it. engineGetKey also
     * synchronizes on this object, so swapping it changes the lock.
     */
    protected void setPkcs11Common(Pkcs11Common pkcs11Common) {
        this.pkcs11Common = pkcs11Common;
    }

    protected PKCS11 getCryptoki() {
        return pkcs11Common.getCryptoki();
    }
    
    /**
     * Each call acquires a session through pkcs11Common. Callers pair it with release(), normally
     * in a finally block around the token work.
     */
    protected Pkcs11Session getSession() {
        Pkcs11Session session = pkcs11Common.getSession();
        if (debug != null) {
            Util.log(debug, "acquired session id: " + session.getSessionId());
        }
        return session;
    }

    /**
     * Delegates to pkcs11Common. The shown methods do not read it.
     */
    protected long getVirtualSlotCount() {
        return pkcs11Common.getVirtualSlotCount();
    }

    /**
     * The slot this keystore works on. setPrivateKey compares a key's slot with this value to
     * choose between copying on the same token and export/import, and every key object the class
     * builds is bound to it.
     */
    protected long getVirtualSlotId() {
        return pkcs11Common.getVirtualSlotId();
    }
    
    protected Pkcs11VirtualToken getVirtualToken() {
        return pkcs11Common.getVirtualToken();
    }

    /**
     * Returns what getSession acquired. Every token operation in this class ends with a call here
     * in a finally block, so a failing PKCS#11 call still gives the session back.
     */
    protected void release() {
        pkcs11Common.release();
    }
    
    /**
     * Changing the slot after engineLoad leaves the cache describing the previous slot until
     * loadAliasList runs again.
     */
    protected void setVirtualSlotId(long virtualSlotId) {
        pkcs11Common.setVirtualSlotId(virtualSlotId);
    }

    //
    // KeyStoreSpi
    //
    
    @Override
    public Enumeration engineAliases() {
        // Goes through enumerateAliases, so subclasses can change the alias view by overriding
        // that method or listAliases.
        if (debug != null) {
            Util.log(debug, getClass().getName() + ".engineAliases()");
        }

        return enumerateAliases();
    }

    /**
     * Builds a fresh list on every call, so the returned enumeration is a snapshot and later
     * writes to the cache do not affect it.
     */
    protected Enumeration enumerateAliases() {
        List aliases = new ArrayList();
        listAliases(aliases);
        return Collections.enumeration(aliases);
    }

    /**
     * Walks the alias set of all cached lists and appends each distinct label. An alias with a
     * null label is reported as the empty string. The contains check also sees values the caller
     * already put in the list. Example: a private key "bob" and its end-user certificate labelled
     * "bob" yield one alias, "bob".
     */
    protected void listAliases(List aliases) {
        String resultAlias;
        TokenKeyStoreEntryAlias entryAlias;
        // aliasesSet comes from the cache only; no token call is made here.
        for (Iterator i = entries.aliasesSet().iterator(); i.hasNext(); ) {
            resultAlias = "";
            entryAlias = (TokenKeyStoreEntryAlias) i.next();
            if (entryAlias.getLabel() != null) {
                resultAlias = entryAlias.getLabel();
            }

            // not to include duplicate aliases
            if (!aliases.contains(resultAlias)) {
                if (debug != null) {
                    Util.log(debug, "added alias: " + resultAlias);
                }
                aliases.add(resultAlias);
            }
        }

        if (debug != null) {
            Util.log(debug, "listAliases(): " + aliases.size());
        }
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        if (debug != null) {
            Util.log(debug, getClass().getName() + ".engineContainsAlias(" + alias + ")");
        }

        // The string is wrapped in TokenKeyStoreEntryAlias so that lookups use the same key type
        // as the cached lists.
        TokenKeyStoreEntryAlias entryAlias = new TokenKeyStoreEntryAlias(alias);
        boolean result = containsAlias(entryAlias);

        if (result) {
            if (debug != null) {
                Util.log(debug, getClass().getName() + ".engineContainsAlias(" + alias
                        + "): exists");
            }
        } else {
            if (debug != null) {
                Util.log(debug, getClass().getName() + ".engineContainsAlias(" + alias
                        + "): does not exist");
            }
        }

        return result;
    }

    /**
     * Checks the cache alone, so objects added to the token by other means stay invisible until
     * the next engineLoad.
     */
    protected boolean containsAlias(TokenKeyStoreEntryAlias entryAlias) {
        return entries.containsEntry(entryAlias);
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        if (debug != null) {
            Util.log(debug, getClass().getName() + ".engineDeleteEntry(" + alias + ")");
        }

        // The boolean from deleteEntry is not used, so deleting an alias that matches no list
        // returns normally. Token errors reach the caller as KeyStoreException with the PKCS#11
        // exception as cause.
        try {
            deleteEntry(new TokenKeyStoreEntryAlias(alias));
        } catch (PKCS11Exception e) {
            throw new KeyStoreException(e.getMessage(), e);
        }
    }

    /**
     * Checks all four lists rather than stopping at the first match, because one alias can name a
     * private key and also its end-user certificate. For each match the token object is destroyed
     * first and the cache entry removed after, so if the destroy throws, the entry stays cached.
     * Returns true when at least one list matched.
     */
    protected boolean deleteEntry(TokenKeyStoreEntryAlias alias) throws KeyStoreException,
            PKCS11Exception {
        boolean result = false;
        TokenKeyStoreEntry entry = null;
        if ((entry = entries.getKeyEntriesList().getEntry(alias)) != null) {
            if (debug != null) {
                Util.log(debug, "private key entry will be deleted");
            }
            destroyEntry(entry);
            entries.getKeyEntriesList().removeEntry(entry);
            result = true;
        }

        if ((entry = entries.getSecretKeyEntriesList().getEntry(alias)) != null) {
            if (debug != null) {
                Util.log(debug, "secret key entry will be deleted");
            }
            destroyEntry(entry);
            entries.getSecretKeyEntriesList().removeEntry(entry);
            result = true;
        }

        if ((entry = entries.getTrustedCertEntriesList().getEntry(alias)) != null) {
            if (debug != null) {
                Util.log(debug, "trusted certificate entry will be deleted");
            }
            destroyEntry(entry);
            entries.getTrustedCertEntriesList().removeEntry(entry);
            result = true;
        }

        if ((entry = entries.getOtherCertEntriesList().getEntry(alias)) != null) {
            if (debug != null) {
                Util.log(debug, "other certificate entry will be deleted");
            }
            destroyEntry(entry);
            entries.getOtherCertEntriesList().removeEntry(entry);
            result = true;
        }

        return result;
    }

    /**
     * A handle of 0 means the entry has no token object, and the destroy call is skipped. For
     * private key entries the paired public key object is destroyed too. The session is released
     * in the finally block even when a destroy throws.
     */
    private void destroyEntry(TokenKeyStoreEntry entry) throws PKCS11Exception {
        long handle = 0L;
        try {
            PKCS11 pkcs11 = getCryptoki();
            Pkcs11Session session = getSession();
            handle = entry.getHandle();

            if (debug != null) {
                Util.log(debug, "destroying entry, handle: " + handle);
            }
            if (handle != 0L) {
                Pkcs11Tool.destroyObject(pkcs11, session, handle);
            }

            // Only private key entries carry a public key handle, which addPrivateKeyEntry or
            // initializePrivateKeys filled in.
            if (entry instanceof TokenKeyStoreEntry.PrivateKeyEntry) {
                handle = ((TokenKeyStoreEntry.PrivateKeyEntry) entry).getPublicKeyHandle();

                if (debug != null) {
                    Util.log(debug, "destroying private key entry, public key handle: " + handle);
                }
                if (handle != 0L) {
                    try {
                        Pkcs11Tool.destroyObject(pkcs11, session, handle);
                    } catch (PKCS11Exception e) {
                        // An invalid public key handle is tolerated, because the public object may
                        // already have been removed. Any other error code is rethrown after the
                        // private object is already gone.
                        if (e.getErrorCode() != CKR_OBJECT_HANDLE_INVALID) {
                            throw e;
                        }
                        if (Util.isDebug()) {
                            Util.log("associated public key handle not found"
                                    + " (deleted previously?), ignoring");
                            e.printStackTrace();
                        }
                    }
                }
            }
        } finally {
            release();
        }
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        if (debug != null) {
            Util.log(debug, getClass().getName() + ".engineGetCertificate(" + alias + ")");
        }

        // getCertificate never touches the token, so this returns cached certificate objects.
        Certificate certificate = getCertificate(new TokenKeyStoreEntryAlias(alias));

        if (debug != null) {
            Util.log(debug, getClass().getName() + ".engineGetCertificate(" + alias + "): "
                    + (certificate == null ? "not found" : "found"));
        }

        return certificate;
    }

    /**
     * Order of precedence: trusted certificates first, then the first certificate of a private key
     * entry's chain, then other certificates. So if "ca" exists both as a trusted certificate and
     * as a key entry, the trusted certificate is returned. Each cast assumes the list holds
     * entries of that type.
     */
    protected Certificate getCertificate(TokenKeyStoreEntryAlias alias) {

        TokenKeyStoreEntry.CertificateEntry certEntry = (TokenKeyStoreEntry.CertificateEntry) entries
                .getTrustedCertEntriesList().getEntry(alias);
        if (debug != null) {
            Util.log(debug, "TrustedCertificateEntry: " + certEntry);
        }
        if (certEntry != null) {
            return certEntry.getCertificate();
        }

        TokenKeyStoreEntry.PrivateKeyEntry keyEntry = (TokenKeyStoreEntry.PrivateKeyEntry) entries
                .getKeyEntriesList().getEntry(alias);
        if (debug != null) {
            Util.log(debug, "PrivateKeyEntry: " + keyEntry);
        }
        if (keyEntry != null) {
            // getFirstChainCertificate can be null when the key's chain could not be built at load
            // time, and then null is returned here without trying the other list.
            return keyEntry.getFirstChainCertificate();
        }

        TokenKeyStoreEntry.CertificateEntry otherEntry = (TokenKeyStoreEntry.CertificateEntry) entries
                .getOtherCertEntriesList().getEntry(alias);
        if (debug != null) {
            Util.log(debug, "OtherCertificateEntry: " + otherEntry);
        }
        if (otherEntry != null) {
            return otherEntry.getCertificate();
        }

        return null;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        if (debug != null) {
            Util.log(debug, getClass().getName() + ".engineGetCertificateAlias(certificate)");
        }
        // A null certificate returns null before any list is scanned.
        if (cert == null) {
            return null;
        }

        String certificateAlias = getCertificateAlias(cert);

        if (debug != null) {
            Util.log(debug, getClass().getName() + ".engineGetCertificateAlias(certificate): "
                    + certificateAlias);
        }

        return certificateAlias;
    }

    /**
     * Scans the three lists in the same order as getCertificate and returns the label of the first
     * entry whose certificate is equal. For Certificate.equals that means the same encoded form.
     * The returned label may be null for certificates stored without a label.
     */
    protected String getCertificateAlias(Certificate cert) {
        if (debug != null) {
            Util.log(debug, "checking trusted certificate entries");
        }
        TokenKeyStoreEntry.CertificateEntry certEntry;
        for (Iterator iterator = entries.getTrustedCertEntriesList().getEntries().iterator(); iterator
                .hasNext();) {
            certEntry = (TokenKeyStoreEntry.CertificateEntry) iterator.next();
            if (cert.equals(certEntry.getCertificate())) {
                return certEntry.getAlias().getLabel();
            }
        }

        if (debug != null) {
            Util.log(debug, "checking key entry certificate chains");
        }
        TokenKeyStoreEntry.PrivateKeyEntry keyEntry;
        for (Iterator i = entries.getKeyEntriesList().getEntries().iterator(); i.hasNext();) {
            keyEntry = (TokenKeyStoreEntry.PrivateKeyEntry) i.next();
            // The null test skips key entries whose chain was never built.
            if ((keyEntry.getFirstChainCertificate() != null)
                    && cert.equals(keyEntry.getFirstChainCertificate())) {
                return keyEntry.getAlias().getLabel();
            }
        }

        if (debug != null) {
            Util.log(debug, "checkig other certificate entries");
        }
        TokenKeyStoreEntry.CertificateEntry otherCertEntry;
        for (Iterator iterator = entries.getOtherCertEntriesList().getEntries().iterator(); iterator.hasNext();) {
            otherCertEntry = (TokenKeyStoreEntry.CertificateEntry) iterator.next();
            if (cert.equals(otherCertEntry.getCertificate())) {
                return otherCertEntry.getAlias().getLabel();
            }
        }

        return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        if (debug != null) {
            Util.log(debug, getClass().getName() + ".engineGetCertificateChain(" + alias + ")");
        }

        Certificate[] certificateChain = getCertificateChain(new TokenKeyStoreEntryAlias(alias));

        if (debug != null) {
            Util.log(debug, getClass().getName() + ".engineGetCertificateChain(" + alias + "): "
                    + (certificateChain == null ? "not found" : "found chain with "
                            + certificateChain.length + " certificates"));
        }

        return certificateChain;
    }

    /**
     * Only private key entries hold chains. Certificate and secret key entries, and unknown
     * aliases, give null.
     */
    protected Certificate[] getCertificateChain(TokenKeyStoreEntryAlias alias) {
        TokenKeyStoreEntry.PrivateKeyEntry keyEntry = (TokenKeyStoreEntry.PrivateKeyEntry) entries
                .getKeyEntriesList().getEntry(alias);
        if (keyEntry != null) {
            return keyEntry.getCertificateChain();
        }
        return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        if (debug != null) {
            Util.log(debug, getClass().getName() + ".engineGetCreationDate(" + alias + ")");
        }

        Date creationDate = getCreationDate(new TokenKeyStoreEntryAlias(alias));

        if (debug != null) {
            Util.log(debug, getClass().getName() + ".engineGetCreationDate(" + alias + "): "
                    + creationDate);
        }

        return creationDate;
    }

    /**
     * Only key entries have a creation date here. Private keys are checked before secret keys, and
     * certificate entries return null.
     */
    protected Date getCreationDate(TokenKeyStoreEntryAlias entryAlias) {
        if (debug != null) {
            Util.log(debug, "checking private key entries");
        }

        TokenKeyStoreEntry entry = entries.getKeyEntriesList().getEntry(entryAlias);
        if (entry != null) {
            return getCreationDate(entry);
        }

        if (debug != null) {
            Util.log(debug, "checking secret key entries");
        }

        entry = entries.getSecretKeyEntriesList().getEntry(entryAlias);
        if (entry != null) {
            return getCreationDate(entry);
        }

        return null;
    }

    /**
     * creation date is read from the generation date attribute of the token
     * object.
     */
    protected Date getCreationDate(TokenKeyStoreEntry entry) {
        // A zero handle means no token object, so null is returned without opening a session.
        if (debug != null) {
            Util.log(debug, "getCreationDate, handle: " + entry.getHandle());
        }
        if (entry.getHandle() == 0L) {
            return null;
        }

        // The inner finally releases the session before the outer handlers wrap the checked
        // exception. engineGetCreationDate cannot declare checked exceptions, so failures become
        // ProviderException with the cause kept.
        try {
            try {
                return getObjectGenerationDate(getCryptoki(), getSession(), entry.getHandle());
            } finally {
                release();
            }
        } catch (IOException e) {
            ProviderException e1 = new ProviderException(e.getMessage());
            e1.initCause(e);
            throw e1;
        } catch (PKCS11Exception e) {
            ProviderException e1 = new ProviderException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }
    }

    /**
     * reads the object generation date from the token
     */
    private Date getObjectGenerationDate(PKCS11 pkcs11, Pkcs11Session session, long objectHandle)
            throws PKCS11Exception, IOException {
        // Reads the raw value of the attribute named by this numeric constant and lets PKIUtil
        // turn those bytes into a Date.
        byte[] dateAsBlob = Pkcs11Tool.getAttributeValueBLOB(pkcs11, session, objectHandle,
                -1912602622L);

        return PKIUtil.convertAvDateTimeToDate(dateAsBlob);
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException,
            UnrecoverableKeyException {
        if (debug != null) {
            Util.log(debug, getClass().getName() + ".engineGetKey(" + alias + ")");
        }

        // A null alias returns null before the password policy is checked.
        if (alias == null) {
            return null;
        }

        // When the policy demands a key password, a missing one is reported as
        // IllegalArgumentException, not as UnrecoverableKeyException.
        if (policy.isKeyPasswordRequired() && (password == null)) {
            throw new IllegalArgumentException("password is null");
        }

        try {
            // This is the only method in the class that locks pkcs11Common, so concurrent
            // engineGetKey calls on one keystore are serialised with each other.
            synchronized (pkcs11Common) {
                Key privateKey = getPrivateKey(new TokenKeyStoreEntryAlias(alias), password);

                if (debug != null) {
                    Util.log(debug, getClass().getName() + ".engineGetKey(" + alias + "): "
                            + (privateKey == null ? "not found" : privateKey.getClass().getName()));
                }

                return privateKey;
            }
        } catch (KeyStoreException e) {
            UnrecoverableKeyException e1 = new UnrecoverableKeyException(e.getMessage());
            e1.initCause(e);
            throw e1;
        } catch (PKCS11Exception e) {
            UnrecoverableKeyException e1 = new UnrecoverableKeyException(e.getMessage());
            e1.initCause(e);
            throw e1;
        } catch (IOException e) {
            UnrecoverableKeyException e1 = new UnrecoverableKeyException(e.getMessage());
            e1.initCause(e);
            throw e1;
        } finally {
            // loadPrivateKey and loadSecretKey acquire a session and do not release it themselves;
            // this finally releases it, even when a key type is rejected.
            release();
        }
    }

    /**
     * Private keys take precedence over secret keys with the same alias. Returns null when neither
     * list has the alias.
     */
    protected Key getPrivateKey(TokenKeyStoreEntryAlias alias, char[] password) throws PKCS11Exception,
            KeyStoreException, IOException, UnrecoverableKeyException {

        if (debug != null) {
            Util.log(debug, "checking private key entries");
        }

        TokenKeyStoreEntry entry = entries.getKeyEntriesList().getEntry(alias);
        if (debug != null) {
            Util.log(debug, "PrivateKeyEntry: " + entry);
        }
        if (entry != null) {
            TokenKeyStoreEntry.PrivateKeyEntry keyEntry = (TokenKeyStoreEntry.PrivateKeyEntry) entry;
            return loadPrivateKey(keyEntry, password);
        }

        if (debug != null) {
            Util.log(debug, "checking secret key entries");
        }

        entry = entries.getSecretKeyEntriesList().getEntry(alias);
        if (debug != null) {
            Util.log(debug, "SecretKeyEntry: " + entry);
        }
        if (entry != null) {
            TokenKeyStoreEntry.SecretKeyEntry keyEntry = (TokenKeyStoreEntry.SecretKeyEntry) entry;
            return loadSecretKey(keyEntry, password);
        }

        return null;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        if (debug != null) {
            Util.log(debug, getClass().getName() + ".engineIsCertificateEntry(" + alias + ")");
        }

        boolean result = isCertificateEntry(new TokenKeyStoreEntryAlias(alias));

        if (debug != null) {
            Util.log(debug, getClass().getName() + ".engineIsCertificateEntry(" + alias + "): "
                    + result);
        }

        return result;
    }

    /**
     * Only trusted certificates count. End-user and intermediate certificates kept in the other
     * list return false, even though engineGetCertificate can return them.
     */
    protected boolean isCertificateEntry(TokenKeyStoreEntryAlias alias) {
        return entries.getTrustedCertEntriesList().containsEntry(alias);
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        if (debug != null) {
            Util.log(debug, getClass().getName() + ".engineIsKeyEntry(" + alias + ")");
        }

        boolean result = isKeyEntry(new TokenKeyStoreEntryAlias(alias));

        if (debug != null) {
            Util.log(debug, getClass().getName() + ".engineIsKeyEntry(" + alias + "): " + result);
        }

        return result;
    }

    /**
     * An entry counts only if it has a non-zero handle, so a cached entry with no token object
     * behind it is not reported as a key entry.
     */
    protected boolean isKeyEntry(TokenKeyStoreEntryAlias alias) {
        TokenKeyStoreEntry.PrivateKeyEntry keyEntry = (TokenKeyStoreEntry.PrivateKeyEntry) entries
                .getKeyEntriesList().getEntry(alias);
        if (keyEntry != null) {
            if (keyEntry.getHandle() != 0L) {
                if (debug != null) {
                    Util.log(debug, "entry is PrivateKeyEntry");
                }
                return true;
            }
        }

        TokenKeyStoreEntry.SecretKeyEntry secretKeyEntry = (TokenKeyStoreEntry.SecretKeyEntry) entries
                .getSecretKeyEntriesList().getEntry(alias);
        if (secretKeyEntry != null) {
            if (secretKeyEntry.getHandle() != 0L) {
                if (debug != null) {
                    Util.log(debug, "entry is SecretKeyEntry");
                }
                return true;
            }
        }

        return false;
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException,
            NoSuchAlgorithmException, CertificateException {
        if (debug != null) {
            Util.log(debug, getClass().getName() + ".engineLoad(stream, password)");
        }

        // These policy checks run before any token access, so a rejected call leaves the cache as
        // it was.
        if (policy.isInputStreamRequired() && (stream == null)) {
            throw new IOException("inputstream should not be null");
        }

        if (policy.isStorePasswordRequired() && (password == null)) {
            throw new IOException("password required");
        }

        try {
            load(stream, password);
        } catch (PKCS11Exception e) {
            IOException e1 = new IOException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }
    }

    /**
     * The stream is not read here; its only use is the policy check in engineLoad. login must come
     * before loadAliasList, because a PKCS#11 token lists private objects only to a logged-in
     * user.
     */
    protected void load(InputStream stream, char[] password) throws CertificateException,
            PKCS11Exception, IOException {
        login(password);
        loadAliasList();
    }

    /**
     * loads all alias entries in the internal map
     */
    protected void loadAliasList() throws PKCS11Exception, CertificateException {
        // The existing entries object is cleared rather than replaced, so a TokenKeyStoreEntries
        // obtained through getEntries still reflects the reloaded contents.
        if (debug != null) {
            Util.log(debug, "loading token contents");
        }

        if (entries == null) {
            entries = new TokenKeyStoreEntries();
        } else {
            entries.clear();
        }

        try {
            PKCS11 pkcs11 = getCryptoki();
            Pkcs11Session session = getSession();

            // Certificates must be loaded first: initializePrivateKeys builds each key's chain
            // from the certificate lists through loadCertificateChain. With the order reversed,
            // every key would get a null chain.
            initializeCertificates(pkcs11, session);
            initializePrivateKeys(pkcs11, session);
            initializeSecretKeys(pkcs11, session);
        } finally {
            release();
        }

        if (debug != null) {
            Util.log(debug, "token contents loaded");
        }
    }

    /**
     * A null password is replaced by the policy's default user password. If the token reports an
     * uninitialised user PIN, the code logs in with the security-officer password, sets the user
     * PIN to that same password, logs out, and then logs in as the user. So on such a token the
     * first load's password becomes the user PIN.
     */
    protected void login(char[] password) throws PKCS11Exception {
        Pkcs11VirtualToken virtualToken = pkcs11Common.getVirtualToken();
        Pkcs11TokenInfo info = virtualToken.getInfo();

        password = password == null ? policy.getDefaultUserPassword() : password;

        if (!info.isUserPinInitialized()) {
            if (debug != null) {
                Util.log(debug, "user pin was not initialized");
            }

            // The second argument is passed through to loginAs unchanged.
            virtualToken.loginAs(policy.getSecurityOfficerPassword(), 0);
            if (debug != null) {
                Util.log(debug, "initializing user pin");
            }

            virtualToken.initPin(password);
            // Logout ends the security-officer session, so the user login below is not made on top
            // of it.
            virtualToken.logout();
            if (debug != null) {
                Util.log(debug, "user pin initialized successfully");
            }
        }

        if (debug != null) {
            Util.log(debug, "logging in");
        }
        virtualToken.login(password);
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        if (debug != null) {
            Util.log(debug, getClass().getName() + ".engineSetCertificateEntry(" + alias
                    + ", certificate)");
        }

        // Null and non-X.509 certificates are rejected as unchecked IllegalArgumentException
        // rather than KeyStoreException.
        if (cert == null) {
            throw new IllegalArgumentException("Certificate is null.");
        }

        if (!(cert instanceof X509Certificate)) {
            throw new IllegalArgumentException("Only X.509 certificates supported.");
        }

        try {
            setCertificateEntry(new TokenKeyStoreEntryAlias(alias), (X509Certificate) cert);
        } catch (CertificateException e) {
            KeyStoreException e1 = new KeyStoreException(e.getMessage());
            e1.initCause(e);
            throw e1;
        } catch (PKCS11Exception e) {
            KeyStoreException e1 = new KeyStoreException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }
    }

    /**
     * The certificate's subject key identifier becomes the CKA_ID. Any existing certificate object
     * with that id is looked up first, the new trusted object is created, and only then is the old
     * one destroyed. So a failed create leaves the old certificate on the token. The cache entry
     * is filled from attributes read back from the new object rather than from the arguments.
     */
    protected void setCertificateEntry(TokenKeyStoreEntryAlias alias, X509Certificate cert)
            throws CertificateParsingException, PKCS11Exception, CertificateException {
        try {
            PKCS11 pkcs11 = getCryptoki();
            Pkcs11Session session = getSession();

            if (debug != null) {
                Util.log(debug, "cheking if certificate already exists on token");
            }

            byte[] id = ExtensionValueParser.parseSubjectKeyIdentifierExtension(cert);
            if (debug != null) {
                Util.log(debug, "looking for certificate with id: " + ByteArrayUtil.toHexString(id));
            }
            // findObjectForId returns a handle only when exactly one object matches. Several
            // matches give -1 and none gives 0, and neither is destroyed below.
            long oldCertHandle = findObjectForId(pkcs11, session, id, CKO_CERTIFICATE);
            if (debug != null) {
                Util.log(debug, "found certificate handle: " + oldCertHandle);
            }

            // The alias object and the trust flag true go to createCertificate, which builds the
            // token template from them.
            long certHandle = createCertificate(pkcs11, session, alias, cert, id, true);

            if (debug != null) {
                Util.log(debug, "creating new certificate entry");
            }
            TokenKeyStoreEntry.CertificateEntry entry = new TokenKeyStoreEntry.CertificateEntry(
                    Pkcs11Tool.getAttributeValueBLOB(pkcs11, session, certHandle, CKA_ID));
            entry.setHandle(certHandle);
            entry.setCertificate(cert);
            entry.setLabel(Pkcs11Tool.getAttributeValueString(pkcs11, session, certHandle, CKA_LABEL));
            entry
                    .setSubject(Pkcs11Tool.getAttributeValueBLOB(pkcs11, session, certHandle, CKA_SUBJECT));
            // putEntry adds the new entry to the trusted list. The old object's destroy follows
            // only after this.
            entries.getTrustedCertEntriesList().putEntry(entry);

            // remove old certificate is here exists one
            if (oldCertHandle > 0L) {
                if (debug != null) {
                    Util.log(debug, "removing old certificate");
                }
                Pkcs11Tool.destroyObject(pkcs11, session, oldCertHandle);
            }
        } finally {
            release();
        }
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
            throws KeyStoreException {
        if (debug != null) {
            Util.log(debug, getClass().getName() + ".engineSetKeyEntry(" + alias
                    + ", protected key, certificate chain)");
        }

        // These are the same argument checks as the Key overload except the key password check,
        // since this form has no password.
        if (alias == null) {
            throw new IllegalArgumentException("alias must be specified");
        }

        if (key == null) {
            throw new IllegalArgumentException("key must be specified");
        }

        if (policy.isChainRequiredForKeyEntry() && (chain == null)) {
            throw new IllegalArgumentException("certificate chain is null");
        }

        // An empty chain is refused only when the policy requires a chain; otherwise null and
        // empty chains both go through.
        if (policy.isChainRequiredForKeyEntry() && ((chain != null) && (chain.length == 0))) {
            throw new IllegalArgumentException("certificate chain is empty");
        }

        try {
            // In this class setKeyEntry throws UnsupportedOperationException. It is not among the
            // caught types, so it reaches the caller unchanged.
            setKeyEntry(new TokenKeyStoreEntryAlias(alias), key, chain);
        } catch (PKCS11Exception e) {
            KeyStoreException kse = new KeyStoreException(e.getMessage());
            kse.initCause(e);
            throw kse;
        } catch (CertificateParsingException e) {
            KeyStoreException kse = new KeyStoreException(e.getMessage());
            kse.initCause(e);
            throw kse;
        } catch (InvalidKeyException e) {
            KeyStoreException kse = new KeyStoreException(e.getMessage());
            kse.initCause(e);
            throw kse;
        } catch (IOException e) {
            KeyStoreException kse = new KeyStoreException(e.getMessage());
            kse.initCause(e);
            throw kse;
        } catch (NoSuchAlgorithmException e) {
            KeyStoreException kse = new KeyStoreException(e.getMessage());
            kse.initCause(e);
            throw kse;
        }
    }

    /** abstract setKey(): operations does not supported by default */
    protected void setKeyEntry(TokenKeyStoreEntryAlias tokenKeyStoreEntryAlias, byte[] key,
            Certificate[] chain) throws CertificateParsingException, PKCS11Exception,
            InvalidKeyException, IOException, NoSuchAlgorithmException, KeyStoreException {
        // Subclasses that can import already-protected key bytes override this. The base class
        // refuses every call.
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
        if (debug != null) {
            Util.log(debug, getClass().getName() + ".engineSetKeyEntry(" + alias + ", "
                    + Util.getClassName(key) + ", password, certificate chain)");
        }

        // Checks run in this order, so a null alias is reported before a null key and before any
        // password or chain problem.
        if (alias == null) {
            throw new IllegalArgumentException("alias must be specified");
        }

        if (key == null) {
            throw new IllegalArgumentException("key must be specified");
        }

        if (policy.isKeyPasswordRequired() && (password == null)) {
            throw new IllegalArgumentException("password required");
        }

        if (policy.isChainRequiredForKeyEntry() && (chain == null)) {
            throw new IllegalArgumentException("certificate chain is null");
        }

        if (policy.isChainRequiredForKeyEntry() && ((chain != null) && (chain.length == 0))) {
            throw new IllegalArgumentException("certificate chain is empty");
        }

        try {
            setKeyEntry(new TokenKeyStoreEntryAlias(alias), key, password, chain);
        } catch (PKCS11Exception e) {
            KeyStoreException kse = new KeyStoreException(e.getMessage());
            kse.initCause(e);
            throw kse;
        } catch (CertificateParsingException e) {
            KeyStoreException kse = new KeyStoreException(e.getMessage());
            kse.initCause(e);
            throw kse;
        } catch (InvalidKeyException e) {
            KeyStoreException kse = new KeyStoreException(e.getMessage());
            kse.initCause(e);
            throw kse;
        } catch (IOException e) {
            KeyStoreException kse = new KeyStoreException(e.getMessage());
            kse.initCause(e);
            throw kse;
        } catch (NoSuchAlgorithmException e) {
            KeyStoreException kse = new KeyStoreException(e.getMessage());
            kse.initCause(e);
            throw kse;
        }
    }

    /**
     * Only the provider's own key classes can be stored: PrivateKeyAbstr goes to setPrivateKey,
     * SecretKeyAbstr to setSecretKey. Any other Key, such as one from another provider, fails with
     * InvalidKeyException, which engineSetKeyEntry turns into KeyStoreException.
     */
    protected void setKeyEntry(TokenKeyStoreEntryAlias entryAlias, Key key, char[] password,
            Certificate[] chain) throws CertificateParsingException, PKCS11Exception,
            InvalidKeyException, IOException, NoSuchAlgorithmException, KeyStoreException {

        if (key instanceof PrivateKeyAbstr) {
            setPrivateKey(entryAlias, (PrivateKeyAbstr) key, password, chain);
        } else if (key instanceof SecretKeyAbstr) {
            setSecretKey(entryAlias, (SecretKeyAbstr) key, password);
        } else {
            throw new InvalidKeyException("unknown key format");
        }
    }

    /**
     * by default: storing secret keys is not supported, throws
     * InvalidKeyException
     */
    protected void setSecretKey(TokenKeyStoreEntryAlias entryAlias, SecretKeyAbstr key, char[] password)
            throws InvalidKeyException, PKCS11Exception, IOException, NoSuchAlgorithmException,
            KeyStoreException {
        // Subclasses that support secret keys override this. The base class refuses them with
        // InvalidKeyException.
        throw new InvalidKeyException("storing secret key is not supported yet");
    }

    /**
     * Same-slot path: (1) if the alias is cached and the key id matches, only the chain is
     * rewritten; (2) if the id differs, the cached entry is dropped and destroyed and the key is
     * handled as new; (3) a new key is copied from a persistent private object with the same id,
     * or else from the session object left by key generation. A key from another slot is exported
     * encrypted and imported here. Every path that creates an entry writes the subject, caches the
     * entry, writes the chain and then mirrors key and chain to the device handler.
     */
    protected void setPrivateKey(TokenKeyStoreEntryAlias entryAlias, PrivateKeyAbstr pka, char[] password,
            Certificate[] chain) throws KeyStoreException, CertificateParsingException,
            PKCS11Exception, NoSuchAlgorithmException, InvalidKeyException, IOException {
        if (debug != null) {
            Util.log(debug, "comparing private key and current virtual slot ids: "
                    + pka.getVirtualSlotId() + "==" + getVirtualSlotId());
        }

        // The subject is taken from the source key before any copy, because the copies are written
        // to new handles and get the subject set afterwards.
        X500Name subject = pka.getSubject();

        if (pka.getVirtualSlotId() == getVirtualSlotId()) {
            if (debug != null) {
                Util.log(debug, "we are on the same token");
            }
            try {
                PKCS11 pkcs11 = getCryptoki();
                Pkcs11Session session = getSession();
                byte[] id = pka.getId();
                TokenKeyStoreEntry.PrivateKeyEntry pke;

                // With a device handler, the alias must exist both in the cache and on the device.
                // If the device lacks it, the else branch treats the alias as new without removing
                // the cached entry first.
                if (hasKeyEntry(entryAlias)) {
                    if (debug != null) {
                        Util.log(debug, "there is a cached entry");
                    }
                    pke = (TokenKeyStoreEntry.PrivateKeyEntry) entries.getKeyEntriesList().getEntry(
                            entryAlias);

                    // Same id means the same token key, so the key objects are left alone and only
                    // the chain and the device copy of it are updated.
                    if (areIdsEquals(pke.getId(), id)) {
                        if (debug != null) {
                            Util.log(debug, "same key here, so just update the chain");
                        }
                        setCertificateChain(pke, chain);
                        // update device
                        deviceUpdatePrivateKeyChain(entryAlias, chain, password);
                        return;
                    }

                    if (debug != null) {
                        Util.log(debug, "keyId differs, deleting existing entry");
                    }
                    // The entry leaves the cache before its token objects are destroyed, so if
                    // destroyEntry throws, the cache no longer lists an object that may still be
                    // on the token.
                    entries.getKeyEntriesList().removeEntry(pke);
                    destroyEntry(pke);
                    // delete entry from device
                    deviceRemovePrivateKey(entryAlias);
                } else {
                    if (debug != null) {
                        Util.log(debug, "there is no entry with such alias, creating one");
                    }
                }

                // Searches for persistent private objects (CKA_TOKEN and CKA_PRIVATE true) with
                // the key's id, which is what a key already stored on this token looks like.
                long[] found = findStoredPrivateKeys(pkcs11, session, id);
                String existingLabel;
                PrivateKeyHandleWrapper pkhw;
                if (found.length > 0) {
                    long handle;
                    for (int i = 0; i < found.length; i++) {
                        handle = found[i];
                        if (debug != null) {
                            Util.log(debug, "processing found private key handle: " + handle);
                        }

                        existingLabel = Pkcs11Tool.getAttributeValueString(pkcs11, session, handle,
                                CKA_LABEL);
                        // areLabelsEqual is true only when both labels are present and differ, and
                        // such handles are skipped. A handle is cloned when its label matches the
                        // key's label or either label is null. Example: key label "a", handles
                        // labelled "b" then "a": "b" is skipped and "a" is cloned.
                        if (areLabelsEqual(pka.getLabel(), existingLabel)) {
                            continue;
                        }

                        // clonePrivateKey keeps the source object, so the token ends up with the
                        // original and an alias-labelled copy, unless the copy is refused and the
                        // source is relabelled instead.
                        pkhw = clonePrivateKey(pkcs11, session, new PrivateKeyHandleWrapper(handle,
                                pka), entryAlias);
                        setPrivateKeySubjectSafe(pkhw.getHandle(), subject);
                        pke = addPrivateKeyEntry(entryAlias, pkhw);
                        setCertificateChain(pke, chain);

                        if (debug != null) {
                            Util.log(debug, "new PrivateKeyEntry: " + pke);
                        }

                        // store into device
                        deviceAddPrivateKey(entryAlias, pkhw, password);
                        deviceUpdatePrivateKeyChain(entryAlias, chain, password);
                        // Only the first suitable handle is used.
                        break;
                    }

                    // This return is reached whenever any persistent key with the id exists, even
                    // if every handle was skipped, so the generated-key path below is not tried in
                    // that case.
                    return;
                }

                if (debug != null) {
                    Util.log(debug, "key not found, assuming that this key was just generated");
                }

                // Throws KeyStoreException if no matching session object exists, so a key that is
                // neither stored nor freshly generated on this slot cannot be added.
                long handle = findGeneratedPrivateKey(pkcs11, session, id);
                // storeGeneratedPrivateKey copies the session object into a persistent private
                // object labelled with the alias and destroys the session object.
                pkhw = storeGeneratedPrivateKey(pkcs11, session, new PrivateKeyHandleWrapper(handle,
                        pka), entryAlias);

                // Only on this path is the caller's key object relabelled to match the new alias.
                pka.setLabel(entryAlias.getLabel().toCharArray());

                // The subject must be written before addPrivateKeyEntry, which reads CKA_SUBJECT
                // back from the token into the entry.
                setPrivateKeySubjectSafe(pkhw.getHandle(), subject);

                pke = addPrivateKeyEntry(entryAlias, pkhw);
                setCertificateChain(pke, chain);

                if (debug != null) {
                    Util.log(debug, "new PrivateKeyEntry: " + pke);
                }

                // store device
                deviceAddPrivateKey(entryAlias, pkhw, password);
                deviceUpdatePrivateKeyChain(entryAlias, chain, password);
            } finally {
                release();
            }
        } else {
            if (debug != null) {
                Util.log(debug, "token differs, need to export key");
            }
            // The import creates the key on this keystore's slot. It runs before the try block, so
            // if it throws, the finally with release() below is not reached.
            PrivateKeyHandleWrapper pkhw = exportImportPrivateKey(pka, entryAlias);

            try {
                setPrivateKeySubjectSafe(pkhw.getHandle(), subject);
                TokenKeyStoreEntry.PrivateKeyEntry pke = addPrivateKeyEntry(entryAlias, pkhw);
                setCertificateChain(pke, chain);

                if (debug != null) {
                    Util.log(debug, "new PrivateKeyEntry: " + pke);
                }

                // store in device
                deviceAddPrivateKey(entryAlias, pkhw, password);
                deviceUpdatePrivateKeyChain(entryAlias, chain, password);
            } finally {
                release();
            }
        }
    }

    /**
     * Without a device handler only the cache is consulted.
     */
    private boolean hasKeyEntry(TokenKeyStoreEntryAlias entryAlias) throws KeyStoreException {
        boolean containsEntry = entries.getKeyEntriesList().containsEntry(entryAlias);
        if (deviceHandler == null) {
            return containsEntry;
        } else {
            return containsEntry && deviceHandler.exists(entryAlias);
        }
    }

    /**
     * Does nothing without a device handler. Device failures surface as KeyStoreException after
     * the token has already changed.
     */
    protected void deviceRemovePrivateKey(TokenKeyStoreEntryAlias entryAlias) throws KeyStoreException {
        if (deviceHandler != null) {
            if (debug != null) {
                Util.log(debug, "removing private key from device");
            }
            deviceHandler.remove(entryAlias);
        }
    }

    /**
     * Called after every chain write, including the same-key branch, so the device always receives
     * the chain the caller passed in rather than the chain rebuilt from the token.
     */
    protected void deviceUpdatePrivateKeyChain(TokenKeyStoreEntryAlias entryAlias,
            Certificate[] chain, char[] password) throws KeyStoreException {
        if (deviceHandler != null) {
            if (debug != null) {
                Util.log(debug, "updating private key chain on device");
            }
            deviceHandler.updateChain(entryAlias, chain, password);
        }
    }

    /**
     * Called before deviceUpdatePrivateKeyChain on each path that creates a key, so the device
     * holds the key before its chain arrives.
     */
    protected void deviceAddPrivateKey(TokenKeyStoreEntryAlias entryAlias,
            PrivateKeyHandleWrapper pkhw, char[] password) throws KeyStoreException {
        if (deviceHandler != null) {
            if (debug != null) {
                Util.log(debug, "adding private key to device");
            }
            deviceHandler.addPrivateKey(entryAlias, pkhw, password);
        }
    }

    /**
     * Arrays.equals treats two null arrays as equal. In loadCertificateChain this makes a
     * certificate with neither key identifier extension count as self-signed.
     */
    private boolean areIdsEquals(byte[] expected, byte[] given) {
        if (debug != null) {
            Util.log(debug, "comparing existing and given ids: " + ByteArrayUtil.toHexString(expected)
                    + "==" + ByteArrayUtil.toHexString(given));
        }
        return Arrays.equals(expected, given);
    }

    /**
     * Returns all matching handles without reducing them to one, so setCertificateChain can
     * inspect each certificate sharing the id.
     */
    private long[] findStoredCertificates(PKCS11 pkcs11, Pkcs11Session session, byte[] id)
            throws PKCS11Exception {
        TemplateBuilder tb = TokenKeyStoreEntry.buildObjectIdTemplate(CKO_CERTIFICATE, id);
        if (debug != null) {
            Util.log(debug, "searching for handles of given certificate by (id) with (token)");
        }

        long[] found = Pkcs11Tool.findObjects(pkcs11, session, tb.toCkAttributeArray());
        if (debug != null) {
            Util.log(debug, "found handle: " + found.length);
        }
        return found;
    }

    /**
     * Matches on CKA_TOKEN, class, id and label. The label must be non-null, because the template
     * builder calls toCharArray on it.
     */
    private long findStoredUserCertificate(PKCS11 pkcs11, Pkcs11Session session,
            byte[] id, String label) throws PKCS11Exception {
        TemplateBuilder tb = buildUserCertificateTemplate(id, label);
        if (debug != null) {
            Util.log(debug, "searching for handle of given certificate by (id, label) with (token)");
        }

        // A result of 0 is treated by the callers as no match, and isCertificateTrusted then
        // returns false without a token call.
        long handle = Pkcs11Tool.findObject(pkcs11, session, tb.toCkAttributeArray());
        if (debug != null) {
            Util.log(debug, "found handle: " + handle);
        }
        return handle;
    }

    /**
     * Uses the persistent, private template, unlike findGeneratedPrivateKey, which looks for
     * non-persistent, non-private objects.
     */
    private long[] findStoredPrivateKeys(PKCS11 pkcs11, Pkcs11Session session, byte[] id)
            throws PKCS11Exception {
        TemplateBuilder tb = buildPrivateKeyTemplate(id, true, true);
        if (debug != null) {
            Util.log(debug, "searching for handles of given key by (id) with (token, private)");
        }

        long[] found = Pkcs11Tool.findObjects(pkcs11, session, tb.toCkAttributeArray());
        if (debug != null) {
            Util.log(debug, "found handles: " + found.length);
        }

        return found;
    }

    /**
     * Writes the DER encoding of the subject into CKA_SUBJECT of the given object. A null subject
     * leaves the attribute untouched.
     */
    protected void setPrivateKeySubjectSafe(long handle, X500Name subject) throws PKCS11Exception,
            IOException {
        if (subject != null) {
            Pkcs11Tool.setAttributeValue(getCryptoki(), getSession(), handle, CKA_SUBJECT, subject
                    .getEncoded());
        }
    }

    /**
     * Freshly generated keys are looked for as session objects that are not private (CKA_TOKEN and
     * CKA_PRIVATE false). A zero result is turned into KeyStoreException so that the caller never
     * copies handle 0.
     */
    private long findGeneratedPrivateKey(PKCS11 pkcs11, Pkcs11Session session, byte[] id)
            throws PKCS11Exception, KeyStoreException {
        TemplateBuilder tb = buildPrivateKeyTemplate(id, false, false);
        if (debug != null) {
            Util.log(debug, "searching for handle of given key by (id) with (!token, !private)");
        }

        long handle = Pkcs11Tool.findObject(pkcs11, session, tb.toCkAttributeArray());
        if (debug != null) {
            Util.log(debug, "found handle: " + handle);
        }
        if (handle == 0) {
            throw new KeyStoreException("could not find such key");
        }

        return handle;
    }

    /**
     * This template is used to find the end-user certificate of a key entry, matched by both its
     * id and the alias label.
     */
    private TemplateBuilder buildUserCertificateTemplate(byte[] id, String label) {
        TemplateBuilder tb = new TemplateBuilder();
        tb.append(CKA_TOKEN, true);
        tb.append(CKA_CLASS, CKO_CERTIFICATE);
        tb.append(CKA_ID, id);
        tb.append(CKA_LABEL, label.toCharArray());

        return tb;
    }

    /**
     * The two flags are passed as (true, true) for stored keys and (false, false) for freshly
     * generated ones.
     */
    private TemplateBuilder buildPrivateKeyTemplate( byte[] id, boolean tokenFlag,
            boolean privateFlag) {
        TemplateBuilder tb = new TemplateBuilder();
        tb.append(CKA_TOKEN, tokenFlag);
        tb.append(CKA_PRIVATE, privateFlag);
        tb.append(CKA_CLASS, CKO_PRIVATE_KEY);
        tb.append(CKA_ID, id);
        return tb;
    }

    /**
     * Returns true only when both labels are present and their characters differ. A null on either
     * side gives false.
     */
    private boolean areLabelsEqual(char[] label, String existingLabel) {
        return label != null && existingLabel != null && !Arrays.equals(label, existingLabel.toCharArray());
    }
    
    /**
     * The entry takes its id from the new key object and its handle from the wrapper. It looks up
     * the public key with the same id, relabels that key to the alias, and reads the subject back
     * from the token, which is why callers set the subject first. putEntry then makes the entry
     * visible in the cache.
     */
    protected TokenKeyStoreEntry.PrivateKeyEntry addPrivateKeyEntry(TokenKeyStoreEntryAlias entryAlias,
            PrivateKeyHandleWrapper pkhw) throws PKCS11Exception {
        if (debug != null) {
            Util.log(debug, "creating new PrivateKeyEntry");
        }

        PKCS11 pkcs11 = getCryptoki();
        Pkcs11Session session = getSession();
        byte[] newKeyId = pkhw.getPrivateKey().getId();
        String label = entryAlias.getLabel();
        TokenKeyStoreEntry.PrivateKeyEntry pke = new TokenKeyStoreEntry.PrivateKeyEntry(pkhw.getPrivateKey()
                .getId());
        pke.setHandle(pkhw.getHandle());
        pke.setLabel(label);
        // findObjectForId can give 0 (no public key) or -1 (several), and either value is stored
        // as the public key handle unchanged.
        long publicKeyHandle = findObjectForId(pkcs11, session, newKeyId, CKO_PUBLIC_KEY);
        updatePublicKeyLabel(pkcs11, session, label, publicKeyHandle);
        pke.setPublicKeyHandle(publicKeyHandle);
        pke.setSubject(Pkcs11Tool.getAttributeValueBLOB(pkcs11, session, pkhw.getHandle(),
                CKA_SUBJECT));
        entries.getKeyEntriesList().putEntry(pke);

        return pke;
    }

    /**
     * Only a positive handle is relabelled, so the 0 and -1 results are skipped. The attribute is
     * written only when the label actually differs.
     */
    private void updatePublicKeyLabel(PKCS11 pkcs11, Pkcs11Session session, String label,
            long publicKeyHandle) throws PKCS11Exception {
        String curPubKeyLabel;
        if (publicKeyHandle > 0L) {
            curPubKeyLabel = Pkcs11Tool.getAttributeValueString(pkcs11, session, publicKeyHandle, CKA_LABEL);
            if (!label.equals(curPubKeyLabel)) {
                Pkcs11Tool.setAttributeValue(pkcs11, session, publicKeyHandle, CKA_LABEL, label);
            }
        }
    }
    
    private PrivateKeyHandleWrapper clonePrivateKey(PKCS11 pkcs11, Pkcs11Session session,
            PrivateKeyHandleWrapper pkhw, TokenKeyStoreEntryAlias entryAlias)
            throws PKCS11Exception {
        return copyPrivateKey(pkcs11, session, pkhw, entryAlias, false);
    }

    private PrivateKeyHandleWrapper storeGeneratedPrivateKey(PKCS11 pkcs11, Pkcs11Session session,
            PrivateKeyHandleWrapper pkhw, TokenKeyStoreEntryAlias entryAlias)
            throws PKCS11Exception {
        return copyPrivateKey(pkcs11, session, pkhw, entryAlias, true);
    }

    /**
     * Copies the source into a persistent private object labelled with the alias. When deleteOld
     * is set, the source is destroyed only after the copy succeeds. A new key object is built for
     * the copy's handle on this slot.
     */
    protected PrivateKeyHandleWrapper copyPrivateKey( PKCS11 pkcs11, Pkcs11Session session,
            PrivateKeyHandleWrapper pkhw, TokenKeyStoreEntryAlias entryAlias, boolean deleteOld)
            throws PKCS11Exception {
        TemplateBuilder tb = new TemplateBuilder();
        tb.append(CKA_TOKEN, true);
        tb.append(CKA_PRIVATE, true);
        tb.append(CKA_LABEL, entryAlias.getLabel());

        try {
            long newHandle = pkcs11.C_CopyObject(session.getSessionId(), pkhw.getHandle(), tb
                    .toCkAttributeArray());
            if (deleteOld) {
                Pkcs11Tool.destroyObject(pkcs11, session, pkhw.getHandle());
            }

            PrivateKeyAbstr privateKey = (PrivateKeyAbstr) EncryptedPrivateKeyInfo.getPrivateKey(
                    pkcs11, session, getVirtualSlotId(), newHandle);
            return new PrivateKeyHandleWrapper(newHandle, privateKey);
        } catch (PKCS11Exception e) {
            // When C_CopyObject fails with error code 26, the source object is relabelled in place
            // and the original wrapper returned. On this path the source is never destroyed, even
            // with deleteOld. Every other error is rethrown.
            if (e.getErrorCode() == 26L) {
                if (debug != null) {
                    Util.log(debug,
                            "failed to copy stored private key: PROHIBITED; so just change its label");
                }
                Pkcs11Tool.setAttributeValue(pkcs11, session, pkhw.getHandle(), CKA_LABEL, entryAlias
                        .getLabel());
                return pkhw;
            }

            throw e;
        }
    }

    protected PrivateKeyHandleWrapper exportImportPrivateKey(PrivateKeyAbstr pka, TokenKeyStoreEntryAlias entryAlias)
            throws NoSuchAlgorithmException, InvalidKeyException, PKCS11Exception {
        // A fresh 20-byte random password, drawn from the SecureRandom algorithm named here,
        // protects the key while it moves between slots.
        SecureRandom sr = SecureRandom.getInstance("BelPrd");
        byte[] passwordBytes = new byte[20];
        sr.nextBytes(passwordBytes);

        EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(pka);
        // The key is encrypted before the existing entry is deleted, so a key that cannot be
        // exported leaves the current alias intact.
        byte[] encryptedKey = epki.encrypt(passwordBytes);

        // Any existing key entry under this alias is destroyed on the token and dropped from the
        // cache before the import. If the import below fails, the alias is left without a key.
        if (entries.getKeyEntriesList().containsEntry(entryAlias)) {
            if (debug != null) {
                Util.log(debug, "entry with same alias found, deleting");
            }
            TokenKeyStoreEntry.PrivateKeyEntry entry = (TokenKeyStoreEntry.PrivateKeyEntry) entries
                    .getKeyEntriesList().getEntry(entryAlias);

            destroyEntry(entry);

            entries.getKeyEntriesList().removeEntry(entry);
        }

        // The encrypted bytes are parsed again into a new EncryptedPrivateKeyInfo, so the import
        // is independent of the source key's slot.
        epki = new EncryptedPrivateKeyInfo(encryptedKey);
        // Setting the slot id makes decryptWrapped create the key object on this keystore's slot.
        epki.setVirtualSlotId(getVirtualSlotId());
        PrivateKeyHandleWrapper pkhw = epki.decryptWrapped(passwordBytes, entryAlias.getLabel());

        // The random password is overwritten once the import has returned, so it does not stay in
        // memory.
        Arrays.fill(passwordBytes, (byte) 0);
        return pkhw;
    }

    /**
     * updates key entry's certificate chain
     */
    protected void setCertificateChain(TokenKeyStoreEntryAlias alias, Certificate[] certChain)
            throws KeyStoreException, CertificateParsingException {
        if (debug != null) {
            Util.log(debug,
                    "setCertificateChain(" + alias.getLabel() + ","
                            + (certChain == null ? "null" : String.valueOf(certChain.length)) + ")");
        }
        // A null or empty chain returns before the alias is looked up, so it succeeds even for an
        // alias with no key entry.
        if (certChain == null || certChain.length == 0) {
            if (debug != null) {
                Util.log(debug, "no chain to import");
            }
            return;
        }

        TokenKeyStoreEntry.PrivateKeyEntry pke = (TokenKeyStoreEntry.PrivateKeyEntry) entries
                .getKeyEntriesList().getEntry(alias);
        // Otherwise the key entry must already be cached, typically created by setPrivateKey.
        if (pke == null) {
            throw new KeyStoreException("corresponding private key entry not found");
        }
        setCertificateChain(pke, certChain);
    }

    /**
     * set the certificate chain at the key entry
     */
    protected void setCertificateChain(TokenKeyStoreEntry.PrivateKeyEntry pke,
            Certificate[] certChain) throws KeyStoreException, CertificateParsingException {
        // When the system property by.peltelin.crypto.provider.pkcs11.write.certificate.disabled
        // is "true", nothing is written and the entry keeps whatever chain it had.
        if (!tokenCertificateWriteEnabled) {
            if (debug != null) {
                Util.log(debug, "writing the certificate into pkcs11 DISABLED");
            }
            return;
        }

        if (debug != null) {
            Util.log(debug, "setCertificateChain(entry, "
                    + (certChain == null ? "null" : String.valueOf(certChain.length)) + ")");
        }
        if (certChain == null || certChain.length == 0) {
            if (debug != null) {
                Util.log(debug, "no chain to import");
            }
            return;
        }

        X509Certificate[] loadedCertChain = null;
        try {
            PKCS11 pkcs11 = getCryptoki();
            Pkcs11Session session = getSession();
            TokenKeyStoreEntryAlias alias = pke.getAlias();
            X509Certificate cert;
            boolean endUser;
            // Index 0 is the end-user certificate, stored with the alias as label. The others are
            // stored without a label and can be shared between chains.
            for (int i = 0; i < certChain.length; i++) {
                if (debug != null) {
                    Util.log(debug, "iterating certificate: " + i);
                }
                endUser = (i == 0);
                cert = (X509Certificate) certChain[i];

                // The certificate's id comes from its subject key identifier, else from a key
                // identifier generated from its public key, else, for the end-user certificate
                // only, from the private key's id. That last fallback keeps the certificate and
                // key under the same CKA_ID.
                byte[] certId = ExtensionValueParser.parseSubjectKeyIdentifierExtension(cert);
                if (certId == null) {
                    if (Util.isDebug()) {
                        Util.log("certificate does not contain SubjectKeyIdentifierExtension,"
                                + " trying to parse public key and generate key id");
                    }
                    try {
                        PublicKeyAbstr pka = PublicKeyAbstr.generate(cert.getPublicKey()
                                .getEncoded(), getVirtualSlotId());
                        certId = KeyPairGeneratorAbstr.generateKeyIdentifier(pka);
                    } catch (Exception e) {
                        if (Util.isDebug()) {
                            Util.log("failed to parse public key");
                            e.printStackTrace();
                        }
                    }
                }
                if (certId == null && endUser) {
                    certId = pke.getId();
                }
                if (debug != null) {
                    Util.log(debug, "looking for old certificate handle with id: "
                            + ByteArrayUtil.toHexString(certId));
                }

                long oldCertHandle = 0L;
                if (endUser) {
                    // Index 0 is handled first, so if the alias is already taken by a trusted
                    // certificate, the KeyStoreException is thrown before anything has been
                    // written to the token.
                    oldCertHandle = this.findStoredUserCertificate(pkcs11, session, certId, alias.getLabel());
                    if (isCertificateTrusted(pkcs11, session, oldCertHandle)) {
                        throw new KeyStoreException("you are trying to import end-user certificate"
                                + " with alias which had already taken by trusted certificate,"
                                + " please choose another one");
                    }
                } else {
                    // For a CA certificate, the code looks among objects with the same id for one
                    // that has no label and is not trusted, and marks it for replacement. If
                    // several qualify, the last one found is chosen, and only that one is
                    // destroyed.
                    long[] handles = findStoredCertificates(pkcs11, session, certId);
                    String oldLabel;
                    for (long handle : handles) {
                        oldLabel = Pkcs11Tool.getAttributeValueString(pkcs11, session, handle,
                                CKA_LABEL);
                        if (oldLabel == null && !isCertificateTrusted(pkcs11, session, handle)) {
                            oldCertHandle = handle;
                        }
                    }
                }
                if (debug != null) {
                    Util.log(debug, "old certificate handle: " + oldCertHandle);
                }

                TokenKeyStoreEntryAlias newLabel = endUser ? alias : null;
                // The new certificate is created as non-trusted before the old one is destroyed,
                // so a failed create leaves the previous object in place.
                long newCertHandle = this.createCertificate(pkcs11, session, newLabel, cert, certId, false);
                if (debug != null) {
                    Util.log(debug, "creating new CertificateEntry");
                }
                TokenKeyStoreEntry.CertificateEntry entry = new TokenKeyStoreEntry.CertificateEntry(certId);
                entry.setHandle(newCertHandle);
                entry.setCertificate(cert);
                entry.setLabel(Pkcs11Tool.getAttributeValueString(pkcs11, session, newCertHandle,
                        CKA_LABEL));
                entry.setSubject(Pkcs11Tool
                        .getAttributeValueBLOB(pkcs11, session, newCertHandle, CKA_SUBJECT));
                if (debug != null) {
                    Util.log(debug, "new CertificateEntry: " + entry);
                }

                // remove old certificate if here exists one
                if (oldCertHandle > 0L) {
                    if (debug != null) {
                        Util.log(debug, "destroying old certificate");
                    }
                    Pkcs11Tool.destroyObject(pkcs11, session, oldCertHandle);

                    // and clean it in cache
                    TokenKeyStoreEntry existingEntry = entries.getOtherCertEntriesList().getEntry(oldCertHandle);
                    if (existingEntry != null) {
                        if (debug != null) {
                            Util.log(debug, "destroying old certificate cached entry");
                        }
                        entries.getOtherCertEntriesList().removeEntry(existingEntry);
                    } else {
                        if (debug != null) {
                            Util.log(debug, "no old certificate cached entry found");
                        }
                    }
                }

                // Every written certificate goes to the other list, which is where
                // loadCertificateChain looks for the end-user certificate and its issuers.
                entries.getOtherCertEntriesList().putEntry(entry);
            }

            // The chain stored in the entry is rebuilt from the cache starting at the alias label,
            // not copied from the argument. Example: passing [user, CA] where CA's id does not
            // match user's authority key id gives a one-element chain.
            loadedCertChain = loadCertificateChain(pkcs11, session, alias.getLabel());
        } catch (CertificateException e) {
            KeyStoreException e1 = new KeyStoreException(e.getMessage());
            e1.initCause(e);
            throw e1;
        } catch (PKCS11Exception e) {
            KeyStoreException e1 = new KeyStoreException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }
        // This runs after the try block, so if loadCertificateChain returns null, the entry's
        // chain becomes null.
        pke.setCertificateChain(loadedCertChain);

        if (debug != null) {
            Util.log(debug, "setCertificateChain(entry, chain) end");
        }
    }

    /**
     * A certificate counts as trusted when its CKA_PRIVATE attribute is true, the same test
     * initializeCertificates uses to sort certificates. Handles of 0 or -1 are not trusted, and no
     * token call is made for them.
     */
    private boolean isCertificateTrusted(PKCS11 pkcs11, Pkcs11Session session, long handle)
            throws PKCS11Exception {
        return (handle > 0L)
                && Pkcs11Tool.getAttributeValueBoolean(pkcs11, session, handle, CKA_PRIVATE);
    }

    @Override
    public int engineSize() {
        if (debug != null) {
            Util.log(debug, getClass().getName() + ".engineSize()");
        }

        // Counts distinct labels the same way engineAliases does, so a key and its end-user
        // certificate with one label count once.
        List aliases = new ArrayList();
        listAliases(aliases);

        if (debug != null) {
            Util.log(debug, getClass().getName() + ".engineSize(): " + aliases.size());
        }

        return aliases.size();
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException,
            NoSuchAlgorithmException, CertificateException {
        if (debug != null) {
            Util.log(debug, getClass().getName() + ".engineStore(stream, password)");
        }
        // Unlike engineLoad, a missing stream or password is reported as IllegalArgumentException
        // rather than IOException.
        if (policy.isOutputStreamRequired() && (stream == null)) {
            throw new IllegalArgumentException("stream should be not null");
        }

        if (policy.isStorePasswordRequired() && password == null) {
            throw new IllegalArgumentException("password should be not null");
        }

        try {
            // The base store does nothing, because every write is already made on the token as it
            // happens.
            store(stream, password);
        } catch (PKCS11Exception e) {
            IOException e1 = new IOException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }
    }

    /** token keystore does not support this operation */
    protected void store(OutputStream stream, char[] password) throws IOException,
            NoSuchAlgorithmException, CertificateException, PKCS11Exception {
    }

    /**
     * retrieves all private keys from the token, and puts them to the entries
     * list
     */
    protected void initializePrivateKeys(PKCS11 pkcs11, Pkcs11Session session) throws PKCS11Exception,
            CertificateException {
        // Lists private key objects with the entry template and caches one entry per alias.
        // Objects with an empty or missing CKA_ID are skipped. A CKR_OBJECT_HANDLE_INVALID error
        // skips just the current object, while any other PKCS#11 error ends the whole load.
        if (debug != null) {
            Util.log(debug, "loading private keys");
        }
        long[] keysFound = Pkcs11Tool.findObjects(pkcs11, session,
                TokenKeyStoreEntry.PrivateKeyEntry.TEMPLATE.toCkAttributeArray());

        // The null test guards against findObjects returning null instead of an empty array.
        if (keysFound == null) {
            return;
        }
        if (debug != null) {
            Util.log(debug, "found private keys: " + keysFound.length);
        }

        TokenKeyStoreEntry.PrivateKeyEntry entry;
        long handle;
        byte[] id;
        X509Certificate[] certChain;
        long publicKeyHandle;
        for (int i = 0; i < keysFound.length; i++) {
            // an invalid handle skips only the current object
            try {
                handle = keysFound[i];
                if (debug != null) {
                    Util.log(debug, "processing found result, index: " + i + ", handle: " + handle);
                }

                id = Pkcs11Tool.getAttributeValueBLOB(pkcs11, session, handle, CKA_ID);
                if (debug != null) {
                    Util.log(debug, "id: " + ByteArrayUtil.toHexString(id));
                }
                if (id == null || id.length == 0) {
                    if (debug != null) {
                        Util.log(debug, "id is null, skipping wtf?");
                    }
                    continue;
                }

                entry = new TokenKeyStoreEntry.PrivateKeyEntry(id);
                entry.setHandle(handle);
                entry.setLabel(Pkcs11Tool.getAttributeValueString(pkcs11, session, handle, CKA_LABEL));
                entry.setSubject(Pkcs11Tool
                        .getAttributeValueBLOB(pkcs11, session, handle, CKA_SUBJECT));

                // When two key objects share an alias, the first one found is kept and the rest
                // are ignored.
                if (entries.getKeyEntriesList().getEntry(entry.getAlias()) != null) {
                    if (debug != null) {
                        Util.log(debug, "object already loaded");
                    }
                } else {
                    publicKeyHandle = findObjectForId(pkcs11, session, id, CKO_PUBLIC_KEY);
                    if (debug != null) {
                        Util.log(debug, "corresponding public key handle: " + publicKeyHandle);
                    }

                    // 0 (no public key) is stored, while -1 (several share the id) is left out, so
                    // destroyEntry will not try to destroy an ambiguous handle.
                    if (publicKeyHandle >= 0L) {
                        entry.setPublicKeyHandle(publicKeyHandle);
                    }

                    // This depends on certificates already being cached, which is why
                    // loadAliasList calls initializeCertificates first.
                    certChain = loadCertificateChain(pkcs11, session, entry.getLabel());

                    if (debug != null) {
                        Util.log(debug, "certificate chain length: "
                                + (certChain == null ? 0 : certChain.length));
                    }

                    entry.setCertificateChain(certChain);

                    entries.getKeyEntriesList().putEntry(entry);

                    if (debug != null) {
                        Util.log(debug, "new PrivateKeyEntry added: " + entry);
                    }
                }
            } catch (PKCS11Exception e) {
                if (e.getErrorCode() != CKR_OBJECT_HANDLE_INVALID) {
                    throw e;
                }
                if (Util.isDebug()) {
                    Util.log("ignored invalid handle exception:");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * returns the handle of the single matching object, -1 if several match
     * and 0 if none does
     */
    private long findObjectForId(PKCS11 pkcs11, Pkcs11Session session, byte[] id, long objectType)
            throws PKCS11Exception {
        // Searches objects of the given class and CKA_ID. Example: one match [42] returns 42, [42,
        // 43] returns -1, and no match returns 0. Callers tell these apart with > 0 or >= 0.
        if (debug != null) {
            Util.log(debug, "looking for object with id: " + ByteArrayUtil.toHexString(id)
                    + ", objectType: " + objectType);
        }

        TemplateBuilder tb = TokenKeyStoreEntry.buildObjectIdTemplate(objectType, id);
        long[] objectsFound = Pkcs11Tool.findObjects(pkcs11, session, tb.toCkAttributeArray());

        if (objectsFound == null) {
            return 0L;
        }
        if (debug != null) {
            Util.log(debug, "found objects: " + objectsFound.length);
        }

        if (objectsFound.length == 1) {
            return objectsFound[0];
        } else if (objectsFound.length > 1) {
            return -1L;
        } else {
            return 0L;
        }
    }

    /**
     * builds certificate chain from existing certificates, including end-user
     * certificate
     */
    protected X509Certificate[] loadCertificateChain(PKCS11 pkcs11, Pkcs11Session session,
            String alias) throws PKCS11Exception, CertificateException {
        // The end-user certificate must be in the other list under the alias label, or null is
        // returned. From there each certificate's authority key identifier is looked up as a
        // CKA_ID, first in the trusted list and then in the other list. The walk stops at a
        // certificate whose subject equals its issuer, at a missing authority key identifier, or
        // at an id found in neither list. Example: user (AKI=A) to CA with id A (AKI=B) to root
        // with id B, self-issued, gives length 3.
        if (debug != null) {
            Util.log(debug, "loading certificate chain for end-user with alias: " + alias);
        }
        ArrayList certChain = new ArrayList();
        TokenKeyStoreEntry entry = entries.getOtherCertEntriesList().getEntry(new TokenKeyStoreEntryAlias(alias));

        if (entry == null) {
            if (debug != null) {
                Util.log(debug, "end-user certificate cached entry is not on the list! wtf?");
            }
            return null;
        }

        if (debug != null) {
            Util.log(debug, "end-user certificate, ADDING TO THE CHAIN");
        }

        X509Certificate certificate = ((TokenKeyStoreEntry.CertificateEntry) entry).getCertificate();
        certChain.add(certificate);

        // the authority key id points to the next certificate in the chain
        byte[] subjectKeyId = ExtensionValueParser.parseSubjectKeyIdentifierExtension(certificate);
        byte[] nextCertId = ExtensionValueParser.parseAuthorityKeyIdentifierExtension(certificate);

        // A certificate whose two identifiers are equal, including both missing, yields a
        // one-element chain.
        if (areIdsEquals(nextCertId, subjectKeyId)) {
            if (debug != null) {
                Util.log(debug, "end-user certificate is self signed");
            }
            return (X509Certificate[]) certChain.toArray(new X509Certificate[certChain.size()]);
        }

        if (debug != null) {
            Util.log(debug, "end-user certificate is not self signed, lets build the chain");
        }

        TokenKeyStoreEntry certEntry;
        X509Certificate cert;
        while (nextCertId != null) {
            if (debug != null) {
                Util.log(debug, "looking for next certificate in trusted list with id: "
                        + ByteArrayUtil.toHexString(nextCertId));
            }

            // Looking in the trusted list first means a trusted copy is preferred when the same id
            // exists in both lists.
            certEntry = entries.getTrustedCertEntriesList().getEntry(nextCertId);

            if (certEntry == null) {
                if (debug != null) {
                    Util.log(debug, "certificate is not in trusted list, lets check other list");
                }
                certEntry = entries.getOtherCertEntriesList().getEntry(nextCertId);

                if (certEntry == null) {
                    if (debug != null) {
                        Util.log(debug,
                                "certificate is not in other list - CHAIN WILL CONTAIN ONLY END-USER CERTIFICATE");
                    }
                    break;
                } else {
                    if (debug != null) {
                        Util.log(debug, "certificate is in other list, ADDING TO THE CHAIN");
                    }
                }
            } else {
                if (debug != null) {
                    Util.log(debug, "certificate is in trusted list, ADDING TO THE CHAIN");
                }
            }

            cert = ((TokenKeyStoreEntry.CertificateEntry) certEntry).getCertificate();
            certChain.add(cert);

            // Self-signed is judged by subject and issuer names here, while the end-user check
            // above used key identifiers.
            if (cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                if (debug != null) {
                    Util.log(debug, "certificate is self signed, CHAIN COMPLETE!");
                }
                break;
            }

            nextCertId = ExtensionValueParser.parseAuthorityKeyIdentifierExtension(cert);
        }

        return (X509Certificate[]) certChain.toArray(new X509Certificate[certChain.size()]);
    }

    /**
     * retrieves all secret keys from the token, and puts them into the entries
     * list
     */
    protected void initializeSecretKeys(PKCS11 pkcs11, Pkcs11Session session) throws PKCS11Exception {
        // Works like initializePrivateKeys without subject, public key or chain: it skips objects
        // without an id, keeps the first object per alias, and skips invalid handles.
        if (debug != null) {
            Util.log(debug, "loading secret keys");
        }

        long[] keysFound = Pkcs11Tool.findObjects(pkcs11, session,
                TokenKeyStoreEntry.SecretKeyEntry.TEMPLATE.toCkAttributeArray());

        if (keysFound == null) {
            return;
        }
        if (debug != null) {
            Util.log(debug, "found secret keys: " + keysFound.length);
        }

        TokenKeyStoreEntry.SecretKeyEntry entry;

        long handle;
        byte[] id;
        for (int i = 0; i < keysFound.length; i++) {
            try {
                handle = keysFound[i];
                if (debug != null) {
                    Util.log(debug, "processing found result, index: " + i + ", handle: " + handle);
                }

                id = Pkcs11Tool.getAttributeValueBLOB(pkcs11, session, handle, CKA_ID);
                if (debug != null) {
                    Util.log(debug, "id: " + ByteArrayUtil.toHexString(id));
                }
                if (id == null || id.length == 0) {
                    if (debug != null) {
                        Util.log(debug, "id is null, skipping wtf?");
                    }
                    continue;
                }

                entry = new TokenKeyStoreEntry.SecretKeyEntry(id);
                entry.setHandle(handle);
                entry.setLabel(Pkcs11Tool.getAttributeValueString(pkcs11, session, handle, CKA_LABEL));

                if (entries.getSecretKeyEntriesList().getEntry(entry.getAlias()) != null) {
                    if (debug != null) {
                        Util.log(debug, "object already loaded");
                    }
                } else {
                    entries.getSecretKeyEntriesList().putEntry(entry);

                    if (debug != null) {
                        Util.log(debug, "new SecretKeyEntry added: " + entry);
                    }
                }
            } catch (PKCS11Exception e) {
                if (e.getErrorCode() != CKR_OBJECT_HANDLE_INVALID) {
                    throw e;
                }
                if (Util.isDebug()) {
                    Util.log("ignored invalid handle exception:");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * retrieves all certificates from the token, and puts them to the entries
     * list
     */
    protected void initializeCertificates(PKCS11 pkcs11, Pkcs11Session session) throws PKCS11Exception,
            CertificateException {
        // Each certificate's DER value is parsed, and the certificate is sorted into the trusted
        // list when CKA_PRIVATE is true, else into the other list. Only CKR_OBJECT_HANDLE_INVALID
        // is skipped per object. A CertificateException from a bad value is not caught here and
        // aborts the whole engineLoad.
        if (debug != null) {
            Util.log(debug, "loading certificates");
        }

        long[] certsFound = Pkcs11Tool.findObjects(pkcs11, session,
                TokenKeyStoreEntry.CertificateEntry.TEMPLATE.toCkAttributeArray());

        if (certsFound == null) {
            return;
        }
        if (debug != null) {
            Util.log(debug, "found certificates: " + certsFound.length);
        }

        TokenKeyStoreEntry.CertificateEntry entry;

        long handle;
        byte[] id;
        for (int i = 0; i < certsFound.length; i++) {
            try {
                handle = certsFound[i];
                if (debug != null) {
                    Util.log(debug, "processing found result, index: " + i + ", handle: " + handle);
                }

                id = Pkcs11Tool.getAttributeValueBLOB(pkcs11, session, handle, CKA_ID);
                if (debug != null) {
                    Util.log(debug, "id: " + ByteArrayUtil.toHexString(id));
                }
                if (id == null || id.length == 0) {
                    if (debug != null) {
                        Util.log(debug, "id is null, skipping wtf?");
                    }
                    continue;
                }

                entry = new TokenKeyStoreEntry.CertificateEntry(id);
                entry.setHandle(handle);
                // The certificate is parsed before the label and subject are read, so an
                // unparsable certificate ends the load before any of its other attributes are
                // requested.
                entry.setCertificate(loadCertificate(pkcs11, session, handle));
                entry.setLabel(Pkcs11Tool.getAttributeValueString(pkcs11, session, handle, CKA_LABEL));
                entry.setSubject(Pkcs11Tool
                        .getAttributeValueBLOB(pkcs11, session, handle, CKA_SUBJECT));

                boolean isTrustedCertificate = Pkcs11Tool.getAttributeValueBoolean(pkcs11, session,
                        handle, CKA_PRIVATE);
                if (debug != null) {
                    Util.log(debug, "trusted certificate: " + isTrustedCertificate);
                }

                TokenKeyStoreEntryList targetList = null;

                if (isTrustedCertificate) {
                    targetList = entries.getTrustedCertEntriesList();
                } else {
                    targetList = entries.getOtherCertEntriesList();
                }

                // Duplicates are checked within the target list only, so a trusted and an
                // untrusted certificate with the same label can both be cached.
                if (targetList.getEntry(entry.getAlias()) != null) {
                    if (debug != null) {
                        Util.log(debug, "object already loaded");
                    }
                } else {
                    targetList.putEntry(entry);
                    if (debug != null) {
                        Util.log(debug, "new CertificateEntry added: " + entry);
                    }
                }
            } catch (PKCS11Exception e) {
                if (e.getErrorCode() != CKR_OBJECT_HANDLE_INVALID) {
                    throw e;
                }
                if (Util.isDebug()) {
                    Util.log("ignored invalid handle exception:");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads CKA_VALUE and parses it with the standard X.509 CertificateFactory. Missing data is
     * turned into CertificateException rather than a parse of null.
     */
    private static X509Certificate loadCertificate(PKCS11 pkcs11, Pkcs11Session session,
            long objectHandle) throws PKCS11Exception, CertificateException {
        byte[] certData = Pkcs11Tool.getAttributeValueBLOB(pkcs11, session, objectHandle, CKA_VALUE);
        if (certData == null) throw new CertificateException("Certificate data loaded from token is null.");
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certData));
    }

    /**
     * loads private key from token
     */
    protected PrivateKey loadPrivateKey(TokenKeyStoreEntry.PrivateKeyEntry keyEntry, char[] password)
            throws PKCS11Exception, IOException, KeyStoreException, UnrecoverableKeyException {
        PKCS11 pkcs11 = getCryptoki();
        Pkcs11Session session = getSession();
        long objectHandle = keyEntry.getHandle();
        byte[] keyId = keyEntry.getId();
        String label = keyEntry.getAlias().getLabel();
        X500Name subject = keyEntry.getSubjectX500();
        PrivateKey result = null;

        if (debug != null) {
            Util.log(debug, "looking for the private key type, handle: " + objectHandle);
        }

        long keyTypeLong = Pkcs11Tool.getAttributeValueLong(pkcs11, session, objectHandle, CKA_KEY_TYPE);
        // Narrowing to int keeps only the low 32 bits of the attribute value; the switch in
        // createPrivateKey compares against int constants.
        int keyType = new Long(keyTypeLong).intValue();

        if (debug != null) {
            Util.log(debug, "constructing private key object with type: " + keyType);
        }

        result = createPrivateKey(objectHandle, keyId, keyType);

        // createPrivateKey can return null, and the instanceof test skips null, so engineGetKey
        // returns null for those types.
        if (result instanceof PrivateKeyAbstr) {
            ((PrivateKeyAbstr) result).setSubject(subject);
            if (label != null) {
                ((PrivateKeyAbstr) result).setLabel(label.toCharArray());
            }
        }
        return result;
    }

    /**
     * Maps each handled key type to a provider key class bound to the current slot and the key id.
     * Types 0 and 1 give null, as does one type whose object is not a token object, so the alias
     * exists but has no usable key. Any other type throws KeyStoreException, which engineGetKey
     * reports as UnrecoverableKeyException.
     */
    protected PrivateKey createPrivateKey(long objectHandle, byte[] keyId, int keyType) throws PKCS11Exception, KeyStoreException {
        PrivateKey result;
        switch (keyType) {
        case -1912602623:
            result = new PrivateKeyBds(getVirtualSlotId(), keyId);
            break;
        case -1912602620:
            // For this type only, CKA_TOKEN is read as well, and the key object is built only when
            // it is true.
            boolean isParameters = Pkcs11Tool.getAttributeValueBoolean(getCryptoki(),
                    getSession(), objectHandle, CKA_TOKEN);
            if (isParameters) {
                result = new PrivateKeyBdh(getVirtualSlotId(), keyId);
            } else {
                result = null;
            }
            break;
        case -1912602615:
            result = new PrivateKeyBdsPro(getVirtualSlotId(), keyId);
            break;
        case -1912602614:
            result = new PrivateKeyBdsProBdh(getVirtualSlotId(), keyId);
            break;
        case -1912602618:
            result = new PrivateKeyBdsBdh(getVirtualSlotId(), keyId);
            break;
        case 0:
            result = null;
            break;
        case 1:
            result = null;
            break;
        default:
            if (debug != null) {
                Util.log(debug, "unknown key type!");
            }
            throw new KeyStoreException("Unknown key type.");
        }
        return result;
    }

    /**
     * Only one key type is handled; any other type on a secret key object throws
     * KeyStoreException. The password is not consulted.
     */
    protected SecretKeyAbstr loadSecretKey(TokenKeyStoreEntry.SecretKeyEntry keyEntry, char[] password)
            throws PKCS11Exception, IOException, KeyStoreException, UnrecoverableKeyException {
        PKCS11 pkcs11 = getCryptoki();
        Pkcs11Session session = getSession();
        long objectHandle = keyEntry.getHandle();
        byte[] keyId = keyEntry.getId();
        SecretKeyAbstr result = null;

        if (debug != null) {
            Util.log(debug, "looking for the secret key type, handle: " + objectHandle);
        }

        long keyTypeLong = Pkcs11Tool.getAttributeValueLong(pkcs11, session, objectHandle, CKA_KEY_TYPE);
        int keyType = new Long(keyTypeLong).intValue();

        if (debug != null) {
            Util.log(debug, "constructing secret key object with type: " + keyType);
        }

        switch (keyType) {
        case -1912602624:
            result = new SecretKeyGOST_28147_89(getVirtualSlotId(), keyId);
            break;
        default:
            throw new KeyStoreException("Unknown key type.");
        }
        return result;
    }

    /**
     * creates certificate object at the token
     */
    private long createCertificate(PKCS11 pkcs11, Pkcs11Session session, TokenKeyStoreEntryAlias alias,
            X509Certificate certificate, byte[] id, boolean trusted) throws PKCS11Exception,
            CertificateException {
        if (debug != null) {
            Util.log(debug, "importing certificate, alias: " + alias + ", trusted: " + trusted);
        }

        char[] label = null;
        if (alias != null && alias.getLabel() != null) {
            label = alias.getLabel().toCharArray();
        }

        TemplateBuilder tb = TokenKeyStoreEntry.CertificateEntry.buildFullCertificateTemplate(id,
                label, trusted, certificate);

        long handle = Pkcs11Tool.createObject(pkcs11, session, tb.toCkAttributeArray());

        if (debug != null) {
            Util.log(debug, "imported certificate handle: " + handle);
        }

        return handle;
    }

    //
    // getters and setters
    //
    public TokenKeyStoreEntries getEntries() {
        // Returns the live cache, not a copy, and null before the first engineLoad.
        return entries;
    }

    public TokenKeyStorePolicy getPolicy() {
        return policy;
    }
    
    /**
     * Once set, hasKeyEntry requires the device to know the alias too, and every private key write
     * is mirrored to it. Passing null turns mirroring off.
     */
    protected void setDeviceHandler(DeviceHandler deviceHandler) {
        this.deviceHandler = deviceHandler;
    }
    
    //
    // classes
    //
    
    protected interface TokenKeyStorePolicy {

        /**
         * Checked by engineLoad: when true, a null stream gives IOException.
         */
        boolean isInputStreamRequired();

        /**
         * Checked by both engineLoad (IOException) and engineStore (IllegalArgumentException) when
         * the password is null.
         */
        boolean isStorePasswordRequired();

        /**
         * Checked by engineGetKey and the Key form of engineSetKeyEntry.
         */
        boolean isKeyPasswordRequired();

        /**
         * Checked only by engineStore.
         */
        boolean isOutputStreamRequired();

        /**
         * Used by login only when the token reports an uninitialised user PIN, to log in before
         * setting it.
         */
        char[] getSecurityOfficerPassword();

        /**
         * Checked by both engineSetKeyEntry forms; when true, both a null and an empty chain are
         * refused.
         */
        boolean isChainRequiredForKeyEntry();

        /**
         * Replaces a null engineLoad password, both for the user login and as the new PIN on a
         * token whose user PIN is not yet initialised.
         */
        char[] getDefaultUserPassword();
    }
    
    public interface DeviceHandler {
        
        /**
         * Consulted by hasKeyEntry; false makes setPrivateKey treat a cached alias as new.
         */
        boolean exists(TokenKeyStoreEntryAlias entryAlias) throws KeyStoreException;
        
        /**
         * Called only when a cached key is replaced by one with a different id, after its token
         * objects are destroyed.
         */
        void remove(TokenKeyStoreEntryAlias entryAlias) throws KeyStoreException;
        
        /**
         * Receives the wrapper of the newly created token object and the password given to
         * engineSetKeyEntry.
         */
        void addPrivateKey(TokenKeyStoreEntryAlias entryAlias, PrivateKeyHandleWrapper pkhw, char[] password) throws KeyStoreException;
        
        /**
         * Receives the chain exactly as the caller passed it, even when writing certificates to
         * the token is disabled.
         */
        void updateChain(TokenKeyStoreEntryAlias entryAlias, Certificate[] chain, char[] password) throws KeyStoreException;
    }
}
