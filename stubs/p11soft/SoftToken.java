// Stand-in for the vendor's software PKCS#11 tokens (AvMemoryToken and kin): the PKCS#11 functions over one module's state.
package p11soft;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.CK_NOTIFY;
import iaik.pkcs.pkcs11.wrapper.CK_SESSION_INFO;
import iaik.pkcs.pkcs11.wrapper.CK_TOKEN_INFO;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Callable;

/**
 * A software PKCS#11 module: slots 1..N (init argument {@code Slots=N}, default 1; the AvBign device module's from a
 * setting, see {@link #plugDevices}), each with a token that keeps its objects, SO and user PIN and login state;
 * sessions with one operation of each kind. The module is chosen by the base name of its library and lives for the
 * JVM (see {@code PKCS11Connector}); what the mechanisms do is in {@link Mechanisms}.
 */
public class SoftToken implements PKCS11, PKCS11Constants {

  /** Module base names and the vendor family each serves (its key-generation-date attribute). */
  private static final Map<String, Integer> FAMILIES = Map.of("avcryptokimt", Mechanisms.KEY_GENERATION_DATE,
      "avcryptokibignmt", Mechanisms.BIGN_KEY_GENERATION_DATE, "avcryptokibign", Mechanisms.BIGN_KEY_GENERATION_DATE);

  /** The AvBign device module: its slots are the devices plugged in, as many as the setting says at the time. */
  private static final String DEVICE = "avcryptokibign";
  private static final String DEVICE_SLOTS = "by.peltelin.p11soft.avbign.slots";

  private static final long MAX_RW_SESSIONS = 10000L;

  private final String name;
  private final long dateAttribute;
  private final Map<Long, Slot> slots = new TreeMap<>();
  private final Map<Long, Session> sessions = new HashMap<>();
  private long lastHandle;
  private boolean initialized;

  private static final class Slot {
    final long id;
    char[] label = blanks(32);
    char[] soPin;
    char[] userPin;
    long user = -1L;
    final Map<Long, P11Object> objects = new LinkedHashMap<>();

    Slot(long id) {
      this.id = id;
    }
  }

  private static final class Session {
    final long handle;
    final Slot slot;
    final long flags;
    final Map<String, Op> operations = new HashMap<>();
    Iterator<Long> found;

    Session(long handle, Slot slot, long flags) {
      this.handle = handle;
      this.slot = slot;
      this.flags = flags;
    }
  }

  /** A cryptographic operation in progress: a cipher streams, the others collect the data for the final call. */
  private interface Op {
    byte[] update(byte[] part) throws Exception;

    byte[] finish(byte[] signature) throws Exception;
  }

  private interface Final {
    byte[] apply(byte[] data, byte[] signature) throws Exception;
  }

  protected SoftToken(String modulePath) throws IOException {
    name = moduleName(modulePath);
    Integer date = FAMILIES.get(name);
    if (date == null) {
      throw new IOException("no such PKCS#11 module: " + modulePath);
    }
    dateAttribute = date;
  }

  /** The base name of a module library: no folder, no "lib" prefix, no ".so", ".so.0" or ".dll" suffix. */
  public static String moduleName(String modulePath) {
    return new File(modulePath).getName().replaceFirst("^lib", "").replaceFirst("\\.(so(\\.0)?|dll)$", "");
  }

  // general, slots and tokens

  public synchronized void C_Initialize(Object pInitArgs) throws PKCS11Exception {
    if (initialized) {
      throw new PKCS11Exception(CKR_CRYPTOKI_ALREADY_INITIALIZED);
    }
    Object reserved = pInitArgs instanceof CK_C_INITIALIZE_ARGS ? ((CK_C_INITIALIZE_ARGS) pInitArgs).pReserved : null;
    Properties settings = new Properties();
    if (reserved != null) {
      String text = reserved instanceof byte[] ? new String((byte[]) reserved, StandardCharsets.UTF_8) : reserved.toString();
      try {
        settings.load(new StringReader(text.replace("\0", "\n")));
      } catch (IOException e) {
        throw new PKCS11Exception(CKR_ARGUMENTS_BAD);
      }
    }
    // Standard PKCS#11 requires pReserved to be NULL and answers a non-NULL value with
    // CKR_ARGUMENTS_BAD. Here it carries settings text instead, and "Slots" sets how many slots
    // there are.
    long count = Long.parseLong(settings.getProperty("Slots", name.equals(DEVICE) ? "0" : "1").trim());
    for (long id = 1; id <= count; id++) {
      slots.computeIfAbsent(id, Slot::new);
    }
    initialized = true;
  }

  public synchronized void C_Finalize(Object pReserved) throws PKCS11Exception {
    checkInitialized();
    for (Session session : new ArrayList<>(sessions.values())) {
      close(session);
    }
    initialized = false;
  }

  /**
   * tokenPresent is ignored: every slot always reports a token.
   */
  public synchronized long[] C_GetSlotList(boolean tokenPresent) throws PKCS11Exception {
    checkInitialized();
    plugDevices();
    return slots.keySet().stream().mapToLong(Long::longValue).toArray();
  }

  public synchronized CK_TOKEN_INFO C_GetTokenInfo(long slotID) throws PKCS11Exception {
    Slot slot = slot(slotID);
    CK_TOKEN_INFO info = new CK_TOKEN_INFO();
    info.label = slot.label.clone();
    info.manufacturerID = padded("p11soft", 32);
    info.model = padded(name, 16);
    info.serialNumber = padded(String.format("%08X%08X", name.hashCode(), slot.id), 16);
    info.flags = CKF_RNG | CKF_LOGIN_REQUIRED | (slot.soPin != null ? CKF_TOKEN_INITIALIZED : 0)
        | (slot.userPin != null ? CKF_USER_PIN_INITIALIZED : 0);
    info.ulMaxRwSessionCount = MAX_RW_SESSIONS;
    return info;
  }

  /** Initialises the token: SO PIN (checked if set before) and label; all objects and the user PIN go. */
  public synchronized void C_InitToken(long slotID, char[] pPin, char[] pLabel) throws PKCS11Exception {
    Slot slot = slot(slotID);
    if (sessions.values().stream().anyMatch(session -> session.slot == slot)) {
      throw new PKCS11Exception(CKR_SESSION_EXISTS);
    }
    if (slot.soPin != null && !Arrays.equals(slot.soPin, pPin)) {
      throw new PKCS11Exception(CKR_PIN_INCORRECT);
    }
    slot.soPin = pPin.clone();
    // A label shorter than 32 characters is filled out with '\0' characters. The standard pads
    // labels with blanks, as the default label from blanks(32) is.
    slot.label = Arrays.copyOf(pLabel, 32);
    slot.userPin = null;
    slot.objects.clear();
  }

  // sessions and login

  public synchronized long C_OpenSession(long slotID, long flags, Object pApplication, CK_NOTIFY notify)
      throws PKCS11Exception {
    // The flags and the notify callback are not checked. The standard refuses a session without
    // CKF_SERIAL_SESSION with CKR_SESSION_PARALLEL_NOT_SUPPORTED. Read-only sessions are also not
    // enforced anywhere in this stub.
    Session session = new Session(++lastHandle, slot(slotID), flags);
    sessions.put(session.handle, session);
    return session.handle;
  }

  public synchronized void C_CloseSession(long hSession) throws PKCS11Exception {
    close(session(hSession));
  }

  public synchronized void C_CloseAllSessions(long slotID) throws PKCS11Exception {
    Slot slot = slot(slotID);
    for (Session session : new ArrayList<>(sessions.values())) {
      if (session.slot == slot) {
        close(session);
      }
    }
  }

  /** Closes a session: its session objects go; the token logs out when its last session closes. */
  private void close(Session session) {
    sessions.remove(session.handle);
    session.slot.objects.values().removeIf(object -> object.owner == session.handle);
    if (sessions.values().stream().noneMatch(other -> other.slot == session.slot)) {
      session.slot.user = -1L;
    }
  }

  public synchronized CK_SESSION_INFO C_GetSessionInfo(long hSession) throws PKCS11Exception {
    Session session = session(hSession);
    CK_SESSION_INFO info = new CK_SESSION_INFO();
    info.slotID = session.slot.id;
    info.flags = session.flags;
    // Only the RW session states are reported, even for a session opened without CKF_RW_SESSION,
    // where the standard reports the CKS_RO_* states.
    info.state = session.slot.user == CKU_USER ? CKS_RW_USER_FUNCTIONS
        : session.slot.user == CKU_SO ? CKS_RW_SO_FUNCTIONS : CKS_RW_PUBLIC_SESSION;
    return info;
  }

  /** Logs in; a user PIN that was never set is taken from the first user login, as a memory token does. */
  public synchronized void C_Login(long hSession, long userType, char[] pPin) throws PKCS11Exception {
    Slot slot = session(hSession).slot;
    if (userType != CKU_SO && userType != CKU_USER) {
      throw new PKCS11Exception(CKR_USER_TYPE_INVALID);
    } else if (slot.user != -1L) {
      throw new PKCS11Exception(slot.user == userType ? CKR_USER_ALREADY_LOGGED_IN : CKR_USER_ANOTHER_ALREADY_LOGGED_IN);
    }
    // Standard PKCS#11 instead fails a user login with CKR_USER_PIN_NOT_INITIALIZED when no user
    // PIN has been set.
    if (userType == CKU_USER && slot.userPin == null) {
      slot.userPin = pPin.clone();
    }
    if (!Arrays.equals(userType == CKU_SO ? slot.soPin : slot.userPin, pPin)) {
      throw new PKCS11Exception(CKR_PIN_INCORRECT);
    }
    slot.user = userType;
  }

  public synchronized void C_Logout(long hSession) throws PKCS11Exception {
    Slot slot = session(hSession).slot;
    if (slot.user == -1L) {
      throw new PKCS11Exception(CKR_USER_NOT_LOGGED_IN);
    }
    slot.user = -1L;
  }

  public synchronized void C_InitPIN(long hSession, char[] pPin) throws PKCS11Exception {
    Slot slot = session(hSession).slot;
    if (slot.user != CKU_SO) {
      throw new PKCS11Exception(CKR_USER_NOT_LOGGED_IN);
    }
    slot.userPin = pPin.clone();
  }

  /** Changes the PIN of who is logged in (the user's in a public session), after checking the old one. */
  public synchronized void C_SetPIN(long hSession, char[] pOldPin, char[] pNewPin) throws PKCS11Exception {
    Slot slot = session(hSession).slot;
    char[] current = slot.user == CKU_SO ? slot.soPin : slot.userPin;
    if (current == null) {
      throw new PKCS11Exception(CKR_USER_PIN_NOT_INITIALIZED);
    } else if (!Arrays.equals(current, pOldPin)) {
      throw new PKCS11Exception(CKR_PIN_INCORRECT);
    }
    if (slot.user == CKU_SO) {
      slot.soPin = pNewPin.clone();
    } else {
      slot.userPin = pNewPin.clone();
    }
  }

  // objects

  public synchronized long C_CreateObject(long hSession, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
    // The template is taken as given, with no check for a missing CKA_CLASS or for conflicting
    // attributes. The standard answers those cases with CKR_TEMPLATE_INCOMPLETE or
    // CKR_TEMPLATE_INCONSISTENT.
    return store(session(hSession), new P11Object(pTemplate));
  }

  public synchronized long C_CopyObject(long hSession, long hObject, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
    Session session = session(hSession);
    P11Object copy = object(session, hObject, CKR_OBJECT_HANDLE_INVALID).copy();
    copy.set(pTemplate);
    return store(session, copy);
  }

  public synchronized void C_DestroyObject(long hSession, long hObject) throws PKCS11Exception {
    Session session = session(hSession);
    object(session, hObject, CKR_OBJECT_HANDLE_INVALID);
    session.slot.objects.remove(hObject);
  }

  public synchronized void C_GetAttributeValue(long hSession, long hObject, CK_ATTRIBUTE[] pTemplate)
      throws PKCS11Exception {
    P11Object object = object(session(hSession), hObject, CKR_OBJECT_HANDLE_INVALID);
    for (CK_ATTRIBUTE attribute : pTemplate) {
      // An attribute the object lacks comes back as a null pValue rather than
      // CKR_ATTRIBUTE_TYPE_INVALID. Values of sensitive or non-extractable keys are returned as
      // well, where the standard answers CKR_ATTRIBUTE_SENSITIVE.
      attribute.pValue = object.get(attribute.type);
    }
  }

  public synchronized void C_SetAttributeValue(long hSession, long hObject, CK_ATTRIBUTE[] pTemplate)
      throws PKCS11Exception {
    // Any attribute can be changed, including CKA_CLASS, regardless of CKA_MODIFIABLE. The
    // standard rejects read-only attributes with CKR_ATTRIBUTE_READ_ONLY.
    object(session(hSession), hObject, CKR_OBJECT_HANDLE_INVALID).set(pTemplate);
  }

  /**
   * Starts a search. A search for a parameter set's domain parameters makes them first; a search that would match
   * private objects before the user logs in is refused with CKR_USER_NOT_LOGGED_IN.
   */
  public synchronized void C_FindObjectsInit(long hSession, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
    Session session = session(hSession);
    P11Object parameters = Mechanisms.domainParameters(new P11Object(pTemplate));
    if (parameters != null && session.slot.objects.values().stream().noneMatch(o -> matches(o, pTemplate))) {
      store(session, parameters);
    }
    List<Long> found = new ArrayList<>();
    for (Map.Entry<Long, P11Object> entry : session.slot.objects.entrySet()) {
      if (entry.getValue().matches(pTemplate)) {
        if (entry.getValue().bool(CKA_PRIVATE) && session.slot.user != CKU_USER) {
          // Standard PKCS#11 does not fail here. It leaves private objects out of the results of a
          // search made before login.
          throw new PKCS11Exception(CKR_USER_NOT_LOGGED_IN);
        }
        found.add(entry.getKey());
      }
    }
    session.found = found.iterator();
  }

  public synchronized long[] C_FindObjects(long hSession, long ulMaxObjectCount) throws PKCS11Exception {
    Session session = session(hSession);
    if (session.found == null) {
      throw new PKCS11Exception(CKR_OPERATION_NOT_INITIALIZED);
    }
    List<Long> result = new ArrayList<>();
    while (result.size() < ulMaxObjectCount && session.found.hasNext()) {
      long handle = session.found.next();
      if (session.slot.objects.containsKey(handle)) {
        result.add(handle);
      }
    }
    return result.stream().mapToLong(Long::longValue).toArray();
  }

  public synchronized void C_FindObjectsFinal(long hSession) throws PKCS11Exception {
    Session session = session(hSession);
    if (session.found == null) {
      throw new PKCS11Exception(CKR_OPERATION_NOT_INITIALIZED);
    }
    session.found = null;
  }

  // encryption and decryption

  public synchronized void C_EncryptInit(long hSession, CK_MECHANISM pMechanism, long hKey) throws PKCS11Exception {
    startCipher(hSession, pMechanism, hKey, true);
  }

  public synchronized byte[] C_Encrypt(long hSession, byte[] pData) throws PKCS11Exception {
    return single(hSession, "encrypt", pData, null);
  }

  public synchronized byte[] C_EncryptUpdate(long hSession, byte[] pPart) throws PKCS11Exception {
    return update(hSession, "encrypt", pPart);
  }

  public synchronized byte[] C_EncryptFinal(long hSession) throws PKCS11Exception {
    return finish(hSession, "encrypt", null);
  }

  public synchronized void C_DecryptInit(long hSession, CK_MECHANISM pMechanism, long hKey) throws PKCS11Exception {
    startCipher(hSession, pMechanism, hKey, false);
  }

  public synchronized byte[] C_Decrypt(long hSession, byte[] pEncryptedData) throws PKCS11Exception {
    return single(hSession, "decrypt", pEncryptedData, null);
  }

  public synchronized byte[] C_DecryptUpdate(long hSession, byte[] pEncryptedPart) throws PKCS11Exception {
    return update(hSession, "decrypt", pEncryptedPart);
  }

  public synchronized byte[] C_DecryptFinal(long hSession) throws PKCS11Exception {
    return finish(hSession, "decrypt", null);
  }

  private void startCipher(long hSession, CK_MECHANISM mechanism, long hKey, boolean encrypt) throws PKCS11Exception {
    Session session = session(hSession);
    Mechanisms.Crypt crypt = Mechanisms.lookup(Mechanisms.CIPHERS, mechanism);
    P11Object key = object(session, hKey, CKR_KEY_HANDLE_INVALID);
    Mechanisms.Stream stream = call(() -> crypt.create(mechanism, key, encrypt, objects(session)));
    // A second init replaces the running operation of the same kind. The standard refuses it with
    // CKR_OPERATION_ACTIVE.
    session.operations.put(encrypt ? "encrypt" : "decrypt", new Op() {
      public byte[] update(byte[] part) throws Exception {
        return stream.update(part);
      }

      public byte[] finish(byte[] unused) throws Exception {
        return stream.finish();
      }
    });
  }

  // digests, signatures and MACs

  public synchronized void C_DigestInit(long hSession, CK_MECHANISM pMechanism) throws PKCS11Exception {
    Session session = session(hSession);
    Mechanisms.Digest digest = Mechanisms.lookup(Mechanisms.DIGESTS, pMechanism);
    Mechanisms.Hash hash = call(() -> digest.create(pMechanism));
    start(session, "digest", (data, unused) -> hash.digest(data));
  }

  public synchronized byte[] C_Digest(long hSession, byte[] pData) throws PKCS11Exception {
    return single(hSession, "digest", pData, null);
  }

  public synchronized void C_DigestUpdate(long hSession, byte[] pPart) throws PKCS11Exception {
    update(hSession, "digest", pPart);
  }

  public synchronized byte[] C_DigestFinal(long hSession) throws PKCS11Exception {
    return finish(hSession, "digest", null);
  }

  public synchronized void C_SignInit(long hSession, CK_MECHANISM pMechanism, long hKey) throws PKCS11Exception {
    Mechanisms.Signer signer = signer(hSession, pMechanism, hKey);
    start(session(hSession), "sign", (data, unused) -> signer.sign(data));
  }

  public synchronized byte[] C_Sign(long hSession, byte[] pData) throws PKCS11Exception {
    return single(hSession, "sign", pData, null);
  }

  public synchronized void C_SignUpdate(long hSession, byte[] pPart) throws PKCS11Exception {
    update(hSession, "sign", pPart);
  }

  public synchronized void C_SignUpdate(long hSession, byte[] pPart, int offset, int length) throws PKCS11Exception {
    update(hSession, "sign", Arrays.copyOfRange(pPart, offset, offset + length));
  }

  public synchronized byte[] C_SignFinal(long hSession) throws PKCS11Exception {
    return finish(hSession, "sign", null);
  }

  public synchronized void C_VerifyInit(long hSession, CK_MECHANISM pMechanism, long hKey) throws PKCS11Exception {
    Mechanisms.Signer signer = signer(hSession, pMechanism, hKey);
    start(session(hSession), "verify", (data, signature) -> {
      if (signature == null) {
        throw new PKCS11Exception(CKR_ARGUMENTS_BAD);
      } else if (!signer.verify(data, signature)) {
        throw new PKCS11Exception(CKR_SIGNATURE_INVALID);
      }
      return null;
    });
  }

  public synchronized void C_Verify(long hSession, byte[] pData, byte[] pSignature) throws PKCS11Exception {
    single(hSession, "verify", pData, pSignature);
  }

  public synchronized void C_VerifyUpdate(long hSession, byte[] pPart) throws PKCS11Exception {
    update(hSession, "verify", pPart);
  }

  public synchronized void C_VerifyFinal(long hSession, byte[] pSignature) throws PKCS11Exception {
    finish(hSession, "verify", pSignature);
  }

  private Mechanisms.Signer signer(long hSession, CK_MECHANISM mechanism, long hKey) throws PKCS11Exception {
    Mechanisms.Sign sign = Mechanisms.lookup(Mechanisms.SIGNERS, mechanism);
    P11Object key = object(session(hSession), hKey, CKR_KEY_HANDLE_INVALID);
    return call(() -> sign.create(mechanism, key));
  }

  // dual-function operations: the two active operations one after the other

  public synchronized byte[] C_DigestEncryptUpdate(long hSession, byte[] pPart) throws PKCS11Exception {
    update(hSession, "digest", pPart);
    return update(hSession, "encrypt", pPart);
  }

  public synchronized byte[] C_DecryptDigestUpdate(long hSession, byte[] pPart) throws PKCS11Exception {
    byte[] plain = update(hSession, "decrypt", pPart);
    update(hSession, "digest", plain);
    return plain;
  }

  public synchronized byte[] C_SignEncryptUpdate(long hSession, byte[] pPart) throws PKCS11Exception {
    update(hSession, "sign", pPart);
    return update(hSession, "encrypt", pPart);
  }

  public synchronized byte[] C_DecryptVerifyUpdate(long hSession, byte[] pEncryptedPart) throws PKCS11Exception {
    byte[] plain = update(hSession, "decrypt", pEncryptedPart);
    update(hSession, "verify", plain);
    return plain;
  }

  /** Starts an operation that collects its data and computes the result in the final call; it replaces one running. */
  private void start(Session session, String kind, Final result) {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    // The data is only collected here, so errors such as a bad key surface only in the final call,
    // unlike a token that processes each part as it arrives.
    session.operations.put(kind, new Op() {
      public byte[] update(byte[] part) {
        data.write(part, 0, part.length);
        return Mechanisms.EMPTY;
      }

      public byte[] finish(byte[] signature) throws Exception {
        return result.apply(data.toByteArray(), signature);
      }
    });
  }

  private Op operation(Session session, String kind) throws PKCS11Exception {
    Op op = session.operations.get(kind);
    if (op == null) {
      throw new PKCS11Exception(CKR_OPERATION_NOT_INITIALIZED);
    }
    return op;
  }

  /** Feeds a part to the operation; a failure ends it. */
  private byte[] update(long hSession, String kind, byte[] part) throws PKCS11Exception {
    Session session = session(hSession);
    Op op = operation(session, kind);
    try {
      return call(() -> op.update(part));
    } catch (PKCS11Exception e) {
      session.operations.remove(kind);
      throw e;
    }
  }

  /** Ends the operation, whatever its outcome. */
  private byte[] finish(long hSession, String kind, byte[] signature) throws PKCS11Exception {
    Session session = session(hSession);
    Op op = operation(session, kind);
    session.operations.remove(kind);
    return call(() -> op.finish(signature));
  }

  private byte[] single(long hSession, String kind, byte[] data, byte[] signature) throws PKCS11Exception {
    byte[] head = update(hSession, kind, data);
    byte[] tail = finish(hSession, kind, signature);
    return tail == null ? null : call(() -> Mechanisms.concat(head, tail));
  }

  // keys and randomness

  public synchronized long C_GenerateKey(long hSession, CK_MECHANISM pMechanism, CK_ATTRIBUTE[] pTemplate)
      throws PKCS11Exception {
    Session session = session(hSession);
    Mechanisms.KeyGen generator = Mechanisms.lookup(Mechanisms.KEY_GENS, pMechanism);
    return store(session, call(() -> generator.generate(pMechanism, pTemplate)));
  }

  public synchronized long[] C_GenerateKeyPair(long hSession, CK_MECHANISM pMechanism, CK_ATTRIBUTE[] pPublicKeyTemplate,
      CK_ATTRIBUTE[] pPrivateKeyTemplate) throws PKCS11Exception {
    Session session = session(hSession);
    Mechanisms.PairGen generator = Mechanisms.lookup(Mechanisms.PAIR_GENS, pMechanism);
    P11Object[] pair = call(() -> generator.generate(pMechanism, pPublicKeyTemplate, pPrivateKeyTemplate));
    long privateKey = store(session, pair[1]);
    return new long[] {store(session, pair[0]), privateKey};
  }

  public synchronized byte[] C_WrapKey(long hSession, CK_MECHANISM pMechanism, long hWrappingKey, long hKey)
      throws PKCS11Exception {
    Session session = session(hSession);
    Mechanisms.Wrap wrap = Mechanisms.lookup(Mechanisms.WRAPS, pMechanism);
    P11Object wrappingKey = hWrappingKey == 0 ? null : object(session, hWrappingKey, CKR_KEY_HANDLE_INVALID);
    P11Object key = object(session, hKey, CKR_KEY_HANDLE_INVALID);
    return call(() -> wrap.wrap(pMechanism, wrappingKey, key));
  }

  public synchronized long C_UnwrapKey(long hSession, CK_MECHANISM pMechanism, long hUnwrappingKey, byte[] pWrappedKey,
      CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
    Session session = session(hSession);
    Mechanisms.Wrap wrap = Mechanisms.lookup(Mechanisms.WRAPS, pMechanism);
    P11Object key = hUnwrappingKey == 0 ? null : object(session, hUnwrappingKey, CKR_KEY_HANDLE_INVALID);
    return store(session, call(() -> wrap.unwrap(pMechanism, key, pWrappedKey, pTemplate)));
  }

  public synchronized long C_DeriveKey(long hSession, CK_MECHANISM pMechanism, long hBaseKey, CK_ATTRIBUTE[] pTemplate)
      throws PKCS11Exception {
    Session session = session(hSession);
    Mechanisms.Derive derive = Mechanisms.lookup(Mechanisms.DERIVES, pMechanism);
    P11Object baseKey = object(session, hBaseKey, CKR_KEY_HANDLE_INVALID);
    P11Object derived = call(() -> derive.derive(pMechanism, baseKey, pTemplate, objects(session)));
    return derived == null ? 0L : store(session, derived);
  }

  public synchronized void C_SeedRandom(long hSession, byte[] pSeed) throws PKCS11Exception {
    session(hSession);
    Mechanisms.RANDOM.setSeed(pSeed);
  }

  public synchronized void C_GenerateRandom(long hSession, byte[] randomData) throws PKCS11Exception {
    session(hSession);
    Mechanisms.RANDOM.nextBytes(randomData);
  }

  // state

  private void checkInitialized() throws PKCS11Exception {
    if (!initialized) {
      throw new PKCS11Exception(CKR_CRYPTOKI_NOT_INITIALIZED);
    }
  }

  /** The device module gets the slots 1..N of the devices the setting names now (none by default). */
  private void plugDevices() {
    for (long id = 1; name.equals(DEVICE) && id <= Long.getLong(DEVICE_SLOTS, 0L); id++) {
      slots.computeIfAbsent(id, Slot::new);
    }
  }

  private Slot slot(long slotID) throws PKCS11Exception {
    checkInitialized();
    plugDevices();
    Slot slot = slots.get(slotID);
    if (slot == null) {
      throw new PKCS11Exception(CKR_SLOT_ID_INVALID);
    }
    return slot;
  }

  private Session session(long hSession) throws PKCS11Exception {
    checkInitialized();
    Session session = sessions.get(hSession);
    if (session == null) {
      throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
    }
    return session;
  }

  /** An object of the session's token; a private one only for the logged-in user. */
  private P11Object object(Session session, long handle, long missing) throws PKCS11Exception {
    P11Object object = session.slot.objects.get(handle);
    if (object == null) {
      throw new PKCS11Exception(missing);
    } else if (object.bool(CKA_PRIVATE) && session.slot.user != CKU_USER) {
      throw new PKCS11Exception(CKR_USER_NOT_LOGGED_IN);
    }
    return object;
  }

  /** The session's objects as a mechanism reaches them. */
  private Mechanisms.Objects objects(Session session) {
    return new Mechanisms.Objects() {
      public P11Object get(long handle) throws PKCS11Exception {
        return object(session, handle, CKR_KEY_HANDLE_INVALID);
      }

      public long store(P11Object object) throws PKCS11Exception {
        return SoftToken.this.store(session, object);
      }
    };
  }

  /**
   * Puts a new object on the token: a session object belongs to the session. Keys get a generation date, secret keys
   * a check value (3 bytes of SHA-256 of the value). Private objects need the user logged in.
   */
  private long store(Session session, P11Object object) throws PKCS11Exception {
    // Token objects can be stored from any session. The standard refuses them in a read-only
    // session with CKR_SESSION_READ_ONLY.
    if (object.bool(CKA_PRIVATE) && session.slot.user != CKU_USER) {
      throw new PKCS11Exception(CKR_USER_NOT_LOGGED_IN);
    }
    long objectClass = object.ulong(CKA_CLASS);
    if ((objectClass == CKO_PUBLIC_KEY || objectClass == CKO_PRIVATE_KEY || objectClass == CKO_SECRET_KEY)
        && !object.has(dateAttribute)) {
      object.put(dateAttribute, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
    }
    if (objectClass == CKO_SECRET_KEY && object.has(CKA_VALUE)) {
      // The check value is always recomputed, overriding any value given in the template. The
      // standard's check value for AES and DES keys is instead the first 3 bytes of an all-zero
      // block encrypted under the key.
      object.put(CKA_CHECK_VALUE, Arrays.copyOf(call(() -> MessageDigest.getInstance("SHA-256")
          .digest(object.bytes(CKA_VALUE))), 3));
    }
    object.owner = object.bool(CKA_TOKEN) ? 0L : session.handle;
    session.slot.objects.put(++lastHandle, object);
    return lastHandle;
  }

  private static boolean matches(P11Object object, CK_ATTRIBUTE[] template) {
    try {
      return object.matches(template);
    } catch (PKCS11Exception e) {
      return false;
    }
  }

  /** Runs a mechanism; a JDK failure becomes CKR_FUNCTION_FAILED with the failure as its cause. */
  private static <T> T call(Callable<T> action) throws PKCS11Exception {
    try {
      return action.call();
    } catch (PKCS11Exception e) {
      throw e;
    } catch (Exception e) {
      PKCS11Exception failure = new PKCS11Exception(CKR_FUNCTION_FAILED);
      failure.initCause(e);
      throw failure;
    }
  }

  private static char[] blanks(int length) {
    return padded("", length);
  }

  private static char[] padded(String text, int length) {
    char[] result = Arrays.copyOf(text.toCharArray(), length);
    Arrays.fill(result, Math.min(text.length(), length), length, ' ');
    return result;
  }
}
