// Stand-in for the vendor's software PKCS#11 tokens: the mechanism table, mapped onto JDK primitives (no real BelT/Bhf/GOST/Bds outputs).
package p11soft;

import by.peltelin.crypto.avcryptj.Bhf;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_AV_BHF_PARAM;
import iaik.pkcs.pkcs11.wrapper.CK_AV_GOST_IV_PARAM;
import iaik.pkcs.pkcs11.wrapper.CK_AV_PKCS8_PARAM;
import iaik.pkcs.pkcs11.wrapper.CK_AVTLS_KEY_MAT_OUT_PARAMS;
import iaik.pkcs.pkcs11.wrapper.CK_AVTLS_KEY_MAT_PARAMS;
import iaik.pkcs.pkcs11.wrapper.CK_BELT_PARAMS;
import iaik.pkcs.pkcs11.wrapper.CK_GOST28147_89_PARAMS;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.CK_TLS_BELT_CTR_MAC_PARAMS;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * What each vendor mechanism number does, one table per PKCS#11 function. A mechanism is added by one line in the
 * static block, built from the helpers here, in {@link Dl} and in {@link Ec}: BelT and GOST 28147-89 become AES and
 * Blowfish, Bhf is {@link Bhf} (SHA-512/256) and the BelT hash SHA-256, MACs HMAC-SHA256, Bds/Bdh DSA and
 * Diffie-Hellman over one group, Bign ECDSA and ECDH on a NIST curve.
 */
final class Mechanisms implements PKCS11Constants {

  /** Base of the old AvCSP family (AvMemoryToken); the bign family has 0x8E100000. */
  static final int OLD = 0x8E000000;

  static final int BIGN = 0x8E100000;

  // key types (GOST, BelT) and the key-generation-date attribute of each family
  static final int GOST_KEY = OLD;
  static final int KEY_GENERATION_DATE = OLD | 0x02;
  static final int BELT_KEY = BIGN | 0x01;
  static final int BIGN_GOST_KEY = BIGN | 0x02;
  static final int BIGN_KEY_GENERATION_DATE = BIGN | 0x01;


  static final byte[] EMPTY = new byte[0];
  static final SecureRandom RANDOM = new SecureRandom();

  interface Hash {
    byte[] digest(byte[] data) throws Exception;
  }

  interface Signer {
    byte[] sign(byte[] data) throws Exception;

    boolean verify(byte[] data, byte[] signature) throws Exception;
  }

  interface Digest {
    Hash create(CK_MECHANISM mechanism) throws Exception;
  }

  /** A cipher operation: the output of each part, then of the end. */
  interface Stream {
    byte[] update(byte[] part) throws Exception;

    byte[] finish() throws Exception;
  }

  /** The objects of the session a mechanism runs in: another key by its handle, a new object stored. */
  interface Objects {
    P11Object get(long handle) throws PKCS11Exception;

    long store(P11Object object) throws PKCS11Exception;
  }

  interface Crypt {
    Stream create(CK_MECHANISM mechanism, P11Object key, boolean encrypt, Objects objects) throws Exception;
  }

  interface Sign {
    Signer create(CK_MECHANISM mechanism, P11Object key) throws Exception;
  }

  interface KeyGen {
    P11Object generate(CK_MECHANISM mechanism, CK_ATTRIBUTE[] template) throws Exception;
  }

  interface PairGen {
    P11Object[] generate(CK_MECHANISM mechanism, CK_ATTRIBUTE[] publicTemplate, CK_ATTRIBUTE[] privateTemplate)
        throws Exception;
  }

  /** A derivation: the new object, or null when it stores what it makes itself. */
  interface Derive {
    P11Object derive(CK_MECHANISM mechanism, P11Object baseKey, CK_ATTRIBUTE[] template, Objects objects)
        throws Exception;
  }

  interface Wrap {
    byte[] wrap(CK_MECHANISM mechanism, P11Object wrappingKey, P11Object key) throws Exception;

    P11Object unwrap(CK_MECHANISM mechanism, P11Object unwrappingKey, byte[] wrapped, CK_ATTRIBUTE[] template)
        throws Exception;
  }

  static final Map<Integer, Digest> DIGESTS = new HashMap<>();
  static final Map<Integer, Crypt> CIPHERS = new HashMap<>();
  static final Map<Integer, Sign> SIGNERS = new HashMap<>();
  static final Map<Integer, KeyGen> KEY_GENS = new HashMap<>();
  static final Map<Integer, PairGen> PAIR_GENS = new HashMap<>();
  static final Map<Integer, Derive> DERIVES = new HashMap<>();
  static final Map<Integer, Wrap> WRAPS = new HashMap<>();

  static {
    // old family, 0x8E0000xx: the mechanisms the classes of by.peltelin.crypto.pkcs11.provider drive
    DIGESTS.put(OLD | 0x05, m -> bhf(m.pParameter));                        // BHF (CK_AV_BHF_PARAM: L, H)
    // The digest is SHA-256, not belt-hash, so the values differ from the real token's; the
    // 32-byte output length is the same, so length checks still match.
    DIGESTS.put(OLD | 0x22, m -> data -> hash("SHA-256", data));            // BELT_HASH
    Crypt gostEcb = blowfish("ECB");
    // Blowfish stands in for GOST 28147-89 and keeps its 64-bit block, so ECB input must still be
    // whole 8-byte blocks; only the output bytes differ from the real cipher.
    CIPHERS.put(OLD | 0x01, gostEcb);                                       // GOST 28147-89 ECB
    CIPHERS.put(OLD | 0x02, blowfish("OFB64"));                              // ... OFB (CK_AV_GOST_IV_PARAM)
    CIPHERS.put(OLD | 0x03, blowfish("CFB64"));                              // ... CFB (CK_AV_GOST_IV_PARAM)
    SIGNERS.put(OLD | 0x04, hmac(GOST_KEY, 4));                             // GOST 28147-89 MAC, 4 bytes
    KEY_GENS.put(OLD | 0x00, secretKey(GOST_KEY, 32));                      // GOST 28147-89 key
    WRAPS.put(OLD | 0x01, secretWrap(gostEcb, GOST_KEY));                   // wrap a GOST key with ECB
    WRAPS.put(OLD | 0x2B, pkcs8());                                         // PKCS8 (CK_AV_PKCS8_PARAM)
    // Bds, Bdh and the compound BdsBdh keys: discrete-log keys over one group, see Dl
    PAIR_GENS.put(OLD | 0x08, Dl.pairGen(Dl.BDS));                          // BDS_KEY_PAIR_GEN
    PAIR_GENS.put(OLD | 0x24, Dl.pairGen(Dl.HASH_BDS));                     // HASH_BDS ("BdsPro") key pair
    PAIR_GENS.put(OLD | 0x14, Dl.pairGen(Dl.BDH));                          // BDH_KEY_PAIR_GEN (also ephemeral)
    PAIR_GENS.put(OLD | 0x1E, Dl.pairGen(Dl.BDS_BDH));                      // BDS_BDH key pair
    PAIR_GENS.put(OLD | 0x26, Dl.pairGen(Dl.HASH_BDS_BDH));                 // HASH_BDS_BDH key pair
    SIGNERS.put(OLD | 0x09, Dl.signer(Dl.BHF, Dl.BDS));                     // Bhf + Bds
    SIGNERS.put(OLD | 0x1D, Dl.signer(Dl.BHF, Dl.BDS_BDH));                 // Bhf + Bds of a BdsBdh key
    SIGNERS.put(OLD | 0x0E, Dl.signer(Dl.BHF, Dl.HASH_BDS));                // Bhf + BdsPro
    SIGNERS.put(OLD | 0x18, Dl.signer(Dl.BHF, Dl.HASH_BDS_BDH));            // Bhf + BdsPro of a BdsProBdh key
    SIGNERS.put(OLD | 0x25, Dl.signer(Dl.BELT, Dl.HASH_BDS));               // BelT hash + BdsPro
    SIGNERS.put(OLD | 0x27, Dl.signer(Dl.BELT, Dl.HASH_BDS_BDH));           // BelT hash + BdsPro of BdsProBdh
    DERIVES.put(OLD | 0x15, Dl.noAuth(Dl.BDH));                             // BDH_NO_AUTH_DERIVE (byte[] peer value)
    DERIVES.put(OLD | 0x17, Dl.oneWay(Dl.BDH));                             // BDH_ONEWAY_DERIVE (byte[] VA, in/out)
    DERIVES.put(OLD | 0x21, Dl.oneWay(Dl.BDS_BDH));                         // ... with a BdsBdh key
    DERIVES.put(OLD | 0x2A, Dl.oneWay(Dl.HASH_BDS_BDH));                    // ... with a BdsProBdh key
    DERIVES.put(OLD | 0x32, Dl.publicKey(Dl.BDS));                          // *_PUBLIC_DERIVE: the public key of
    DERIVES.put(OLD | 0x33, Dl.publicKey(Dl.HASH_BDS));                     // a private key
    DERIVES.put(OLD | 0x34, Dl.publicKey(Dl.BDH));
    DERIVES.put(OLD | 0x35, Dl.publicKey(Dl.BDS_BDH));
    DERIVES.put(OLD | 0x36, Dl.publicKey(Dl.HASH_BDS_BDH));

    // bign family, 0x8E1000xx: the mechanisms the classes of by.peltelin.crypto.pkcs11.provider.bign drive
    DIGESTS.put(BIGN | 0x10, m -> bhf(m.pParameter));                       // BHF (optional CK_AV_BHF_PARAM)
    DIGESTS.put(BIGN | 0x11, m -> data -> hash("SHA-256", data));           // BELT_HASH
    Crypt beltEcb = aes("ECB");
    CIPHERS.put(BIGN | 0x02, beltEcb);                                      // BelT ECB
    CIPHERS.put(BIGN | 0x03, aes("CBC"));                                   // ... CBC (CK_BELT_PARAMS)
    CIPHERS.put(BIGN | 0x04, aes("CFB"));                                   // ... CFB
    CIPHERS.put(BIGN | 0x05, aes("CTR"));                                   // ... CTR
    CIPHERS.put(BIGN | 0x0A, gostEcb);                                      // GOST 28147-89 ECB
    Crypt gostPadded = blowfish("ECB/PKCS5Padding");
    CIPHERS.put(BIGN | 0x0B, gostPadded);                                   // ... ECB of any length (BelPBE)
    CIPHERS.put(BIGN | 0x0C, blowfish("CTR"));                              // ... CTR (CK_GOST28147_89_PARAMS)
    CIPHERS.put(BIGN | 0x0D, blowfish("CFB64"));                            // ... CFB
    CIPHERS.put(BIGN | 0x2B, tlsCtrMac());                                  // TLS BelT CTR + MAC
    SIGNERS.put(BIGN | 0x06, hmac(BELT_KEY, 8));                            // BelT MAC, 8 bytes
    SIGNERS.put(BIGN | 0x0E, hmac(BIGN_GOST_KEY, 4));                       // GOST 28147-89 MAC, 4 bytes
    SIGNERS.put(BIGN | 0x12, hmac((int) CKK_GENERIC_SECRET, 32));           // HMAC-BelT
    KEY_GENS.put(BIGN | 0x01, secretKey(BELT_KEY, 32));                     // BelT key
    KEY_GENS.put(BIGN | 0x09, secretKey(BIGN_GOST_KEY, 32));                // GOST 28147-89 key
    WRAPS.put(BIGN | 0x02, secretWrap(beltEcb, BELT_KEY));                  // wrap a key with BelT ECB
    WRAPS.put(BIGN | 0x0A, secretWrap(gostEcb, BIGN_GOST_KEY));             // ... with GOST ECB
    WRAPS.put(BIGN | 0x0B, secretWrap(gostPadded, BIGN_GOST_KEY));          // a private key's value (BelPBE)
    // Bign: EC keys on the curve of their parameter set, see Ec
    PAIR_GENS.put(BIGN | 0x13, Ec.pairGen());                               // BIGN_KEY_PAIR_GEN
    SIGNERS.put(BIGN | 0x14, Ec.signer(data -> data));                      // Bign of a given hash
    SIGNERS.put(BIGN | 0x15, Ec.signer(data -> hash("SHA-256", data)));     // BelT hash + Bign
    WRAPS.put(BIGN | 0x16, Ec.keyTransport());                              // Bign key transport (key header)
    // Bds, Bdh and the compound keys of the bign family, see Dl
    PAIR_GENS.put(BIGN | 0x17, Dl.pairGen(Dl.B_BDS));                       // BDS_KEY_PAIR_GEN
    PAIR_GENS.put(BIGN | 0x19, Dl.pairGen(Dl.B_BDS_HASH));                  // BDS_HASH key pair
    PAIR_GENS.put(BIGN | 0x1C, Dl.pairGen(Dl.B_BDH));                       // BDH key pair (also ephemeral)
    PAIR_GENS.put(BIGN | 0x21, Dl.pairGen(Dl.B_COMPOUND_BDS_HASH));         // compound BdsHash + Bdh key pair
    PAIR_GENS.put(BIGN | 0x29, Dl.pairGen(Dl.B_COMPOUND_BDS));              // compound Bds + Bdh key pair
    SIGNERS.put(BIGN | 0x18, Dl.either(Dl.signer(Dl.PLAIN_BHF, Dl.B_BDS, Dl.B_COMPOUND_BDS),
        Dl.signer(Dl.GIVEN, Dl.B_COMPOUND_BDS_HASH)));                      // Bhf + Bds (a hash given: BdsHash)
    SIGNERS.put(BIGN | 0x1A, Dl.signer(Dl.BELT, Dl.B_BDS_HASH, Dl.B_COMPOUND_BDS_HASH)); // BelT hash + BdsHash
    SIGNERS.put(BIGN | 0x1B, Dl.signer(Dl.PLAIN_BHF, Dl.B_BDS_HASH, Dl.B_COMPOUND_BDS_HASH)); // Bhf + BdsHash
    DERIVES.put(BIGN | 0x1D, Dl.noAuth(true, 32, Dl.B_BDH));                // BDH_NO_AUTH_DERIVE (peer big-endian)
    DERIVES.put(BIGN | 0x1F, Dl.oneWay(Dl.B_BDH, Dl.B_COMPOUND_BDS, Dl.B_COMPOUND_BDS_HASH)); // BDH_ONEWAY_DERIVE
    DERIVES.put(BIGN | 0x34, Dl.publicKey(Dl.B_BDH));                       // the public key of a Bdh private key
    WRAPS.put(BIGN | 0x20, Dl.keyTransport());                              // BDH key transport (CK_BDH_KEY_WRAP_PARAMS)
    // AvTLS: master secret (48 bytes) from the ephemeral Bdh keys, then the key material
    DERIVES.put(BIGN | 0x23, Dl.noAuth(true, 48, Dl.B_BDH));                // AVTLS_MASTER_SECRET_DERIVE
    DERIVES.put(BIGN | 0x24, tlsKeyMaterial());                             // AVTLS_KEY_MAT_DERIVE
  }

  private Mechanisms() {
  }

  static <T> T lookup(Map<Integer, T> table, CK_MECHANISM mechanism) throws PKCS11Exception {
    T entry = mechanism == null ? null : table.get((int) mechanism.mechanism);
    if (entry == null) {
      throw new PKCS11Exception(CKR_MECHANISM_INVALID);
    }
    return entry;
  }

  /**
   * The domain-parameter object a search for one asks for (class, key type and parameter set), or null. Old family:
   * the set is named by CKA_LABEL (OID text); bign family: by CKA_OBJECT_ID ([n] EXPLICIT OID).
   */
  static P11Object domainParameters(P11Object search) throws PKCS11Exception {
    if (search.ulong(CKA_CLASS) != CKO_DOMAIN_PARAMETERS || !search.has(CKA_KEY_TYPE)) {
      return null;
    } else if (search.has(CKA_OBJECT_ID)) {
      return Dl.bignDomainParameters(search.ulong(CKA_KEY_TYPE), search.bytes(CKA_OBJECT_ID));
    }
    return search.has(CKA_LABEL) ? Dl.domainParameters(search.ulong(CKA_KEY_TYPE), search.bytes(CKA_LABEL)) : null;
  }

  static void requireType(P11Object key, int... keyTypes) throws PKCS11Exception {
    for (int keyType : keyTypes) {
      if (key.ulong(CKA_KEY_TYPE) == keyType) {
        return;
      }
    }
    throw new PKCS11Exception(CKR_KEY_TYPE_INCONSISTENT);
  }

  static byte[] random(int length) {
    byte[] result = new byte[length];
    RANDOM.nextBytes(result);
    return result;
  }

  static byte[] hash(String algorithm, byte[]... parts) throws GeneralSecurityException {
    MessageDigest md = MessageDigest.getInstance(algorithm);
    for (byte[] part : parts) {
      md.update(part);
    }
    return md.digest();
  }

  /** Bhf: {@link Bhf} (SHA-512/256 over the start value H and the data), cut to L bits (default 256, no H). */
  static Hash bhf(Object param) throws PKCS11Exception {
    CK_AV_BHF_PARAM bhf = param instanceof CK_AV_BHF_PARAM ? (CK_AV_BHF_PARAM) param : new CK_AV_BHF_PARAM();
    long bits = bhf.ulParameterL == 0 ? 256 : bhf.ulParameterL;
    if (bits < 8 || bits > 256 || bits % 8 != 0) {
      throw new PKCS11Exception(CKR_MECHANISM_PARAM_INVALID);
    }
    return data -> bhf(bhf.parameterH, (int) bits, data);
  }

  static byte[] bhf(byte[] h, int bits, byte[] data) throws Exception {
    Bhf bhf = new Bhf();
    bhf.start(h);
    bhf.update(data, 0, data.length);
    byte[] out = new byte[bits / 8];
    bhf.stop(bits, out);
    return out;
  }

  /**
   * GOST 28147-89 stand-in: Blowfish (64-bit block) with the 256-bit key of either family; the S-box parameter is
   * accepted and not used. The mode may name a padding ("ECB/PKCS5Padding").
   */
  static Crypt blowfish(String mode) {
    return (m, key, encrypt, objects) -> {
      requireType(key, GOST_KEY, BIGN_GOST_KEY);
      return cipher("Blowfish", mode, key, encrypt, mode.startsWith("ECB") ? null : iv(m.pParameter, 8));
    };
  }

  /** BelT stand-in: AES with the 256-bit key, 16-byte IV from CK_BELT_PARAMS. */
  static Crypt aes(String mode) {
    return (m, key, encrypt, objects) -> {
      requireType(key, BELT_KEY);
      return cipher("AES", mode, key, encrypt, mode.startsWith("ECB") ? null : iv(m.pParameter, 16));
    };
  }

  private static Stream cipher(String algorithm, String mode, P11Object key, boolean encrypt, byte[] iv)
      throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance(algorithm + "/" + (mode.contains("/") ? mode : mode + "/NoPadding"));
    SecretKeySpec spec = new SecretKeySpec(key.bytes(CKA_VALUE), algorithm);
    int opmode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
    if (iv == null) {
      cipher.init(opmode, spec);
    } else {
      cipher.init(opmode, spec, new IvParameterSpec(iv));
    }
    return stream(cipher, encrypt);
  }

  /** A JDK cipher as a stream: a partial last block gives CKR_DATA_LEN_RANGE, a bad padding CKR_ENCRYPTED_DATA_INVALID. */
  static Stream stream(Cipher cipher, boolean encrypt) {
    return new Stream() {
      public byte[] update(byte[] part) {
        byte[] out = cipher.update(part);
        return out == null ? EMPTY : out;
      }

      public byte[] finish() throws Exception {
        try {
          return cipher.doFinal();
        } catch (IllegalBlockSizeException e) {
          throw new PKCS11Exception(encrypt ? CKR_DATA_LEN_RANGE : CKR_ENCRYPTED_DATA_LEN_RANGE);
        } catch (BadPaddingException e) {
          throw new PKCS11Exception(CKR_ENCRYPTED_DATA_INVALID);
        }
      }
    };
  }

  static byte[] apply(Stream stream, byte[] data) throws Exception {
    return concat(stream.update(data), stream.finish());
  }

  /** The IV of a GOST (CK_AV_GOST_IV_PARAM, CK_GOST28147_89_PARAMS) or BelT (CK_BELT_PARAMS) mechanism. */
  static byte[] iv(Object param, int length) throws PKCS11Exception {
    byte[] iv = param instanceof CK_AV_GOST_IV_PARAM ? ((CK_AV_GOST_IV_PARAM) param).iv
        : param instanceof CK_GOST28147_89_PARAMS ? ((CK_GOST28147_89_PARAMS) param).iv
        : param instanceof CK_BELT_PARAMS ? ((CK_BELT_PARAMS) param).iv : null;
    if (iv == null || iv.length != length) {
      throw new PKCS11Exception(CKR_MECHANISM_PARAM_INVALID);
    }
    return iv;
  }

  /**
   * TLS BelT CTR with MAC: AES/CTR with pIv; the MAC is HMAC-SHA256 under the key hMacKey over pHeader and the
   * ciphertext, 8 bytes, appended on encryption. Decryption holds the last 8 bytes back and checks them at the end:
   * a wrong MAC gives CKR_SIGNATURE_INVALID.
   */
  static Crypt tlsCtrMac() {
    return (m, key, encrypt, objects) -> {
      if (!(m.pParameter instanceof CK_TLS_BELT_CTR_MAC_PARAMS)) {
        throw new PKCS11Exception(CKR_MECHANISM_PARAM_INVALID);
      }
      CK_TLS_BELT_CTR_MAC_PARAMS params = (CK_TLS_BELT_CTR_MAC_PARAMS) m.pParameter;
      CK_MECHANISM ctr = new CK_MECHANISM();
      ctr.pParameter = new CK_BELT_PARAMS();
      ((CK_BELT_PARAMS) ctr.pParameter).iv = params.pIv;
      Stream cipher = aes("CTR").create(ctr, key, encrypt, objects);
      P11Object macKey = objects.get(params.hMacKey);
      requireType(macKey, BELT_KEY);
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(macKey.bytes(CKA_VALUE), "HmacSHA256"));
      mac.update(params.pHeader == null ? EMPTY : params.pHeader);
      return new Stream() {
        private byte[] held = EMPTY;

        public byte[] update(byte[] part) throws Exception {
          if (encrypt) {
            byte[] out = cipher.update(part);
            mac.update(out);
            return out;
          }
          byte[] data = concat(held, part);
          int length = Math.max(0, data.length - 8);
          held = Arrays.copyOfRange(data, length, data.length);
          mac.update(data, 0, length);
          return cipher.update(Arrays.copyOf(data, length));
        }

        public byte[] finish() throws Exception {
          byte[] tail = cipher.finish();
          byte[] tag = Arrays.copyOf(mac.doFinal(), 8);
          if (encrypt) {
            return concat(tail, tag);
          } else if (held.length < 8) {
            throw new PKCS11Exception(CKR_ENCRYPTED_DATA_LEN_RANGE);
          } else if (!MessageDigest.isEqual(tag, held)) {
            throw new PKCS11Exception(CKR_SIGNATURE_INVALID);
          }
          return tail;
        }
      };
    };
  }

  /** MAC stand-in: HMAC-SHA256 with the key's value, cut to the MAC length; verified by computing it again. */
  static Sign hmac(int keyType, int length) {
    return (m, key) -> {
      requireType(key, keyType);
      SecretKeySpec spec = new SecretKeySpec(key.bytes(CKA_VALUE), "HmacSHA256");
      Hash tag = data -> {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(spec);
        return Arrays.copyOf(mac.doFinal(data), length);
      };
      return new Signer() {
        public byte[] sign(byte[] data) throws Exception {
          return tag.digest(data);
        }

        public boolean verify(byte[] data, byte[] signature) throws Exception {
          return MessageDigest.isEqual(tag.digest(data), signature);
        }
      };
    };
  }

  static KeyGen secretKey(int keyType, int length) {
    return (m, template) -> new P11Object(template).put(CKA_CLASS, CKO_SECRET_KEY).put(CKA_KEY_TYPE, keyType)
        .put(CKA_VALUE, random(length));
  }

  /**
   * Wraps a key's value with the given cipher: a secret key's (whole blocks) or a private key's (the padded BelPBE
   * export). Unwrapping gives a secret key.
   */
  static Wrap secretWrap(Crypt crypt, int keyType) {
    return new Wrap() {
      public byte[] wrap(CK_MECHANISM m, P11Object wrappingKey, P11Object key) throws Exception {
        long objectClass = key.ulong(CKA_CLASS);
        if (objectClass != CKO_SECRET_KEY && objectClass != CKO_PRIVATE_KEY) {
          throw new PKCS11Exception(CKR_KEY_NOT_WRAPPABLE);
        }
        byte[] value = key.has(CKA_VALUE) ? key.bytes(CKA_VALUE) : key.bytes(Dl.B_COMPOUND_VALUE);
        return apply(crypt.create(m, wrappingKey, true, null), value);
      }

      public P11Object unwrap(CK_MECHANISM m, P11Object key, byte[] wrapped, CK_ATTRIBUTE[] template)
          throws Exception {
        byte[] value = apply(crypt.create(m, key, false, null), wrapped);
        P11Object result = new P11Object().put(CKA_CLASS, CKO_SECRET_KEY).put(CKA_KEY_TYPE, keyType);
        result.set(template);
        return result.put(CKA_VALUE, value);
      }
    };
  }

  /**
   * AvTLS key material: TLS 1.2 P_SHA256 of the master secret over "key expansion" and the seed gives the client and
   * server MAC keys and cipher keys (32 bytes each; type and S-block from the template, session objects) and the
   * client and server IVs (8 bytes), written into CK_AVTLS_KEY_MAT_OUT_PARAMS.
   */
  static Derive tlsKeyMaterial() {
    return (m, master, template, objects) -> {
      if (!(m.pParameter instanceof CK_AVTLS_KEY_MAT_PARAMS)
          || ((CK_AVTLS_KEY_MAT_PARAMS) m.pParameter).pReturnedKeyMaterial == null) {
        throw new PKCS11Exception(CKR_MECHANISM_PARAM_INVALID);
      }
      requireType(master, (int) CKK_GENERIC_SECRET);
      CK_AVTLS_KEY_MAT_PARAMS params = (CK_AVTLS_KEY_MAT_PARAMS) m.pParameter;
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(master.bytes(CKA_VALUE), "HmacSHA256"));
      byte[] seed = concat("key expansion".getBytes(StandardCharsets.US_ASCII), params.seed);
      ByteArrayOutputStream block = new ByteArrayOutputStream();
      for (byte[] a = mac.doFinal(seed); block.size() < 4 * 32 + 2 * 8; a = mac.doFinal(a)) {
        block.write(mac.doFinal(concat(a, seed)));
      }
      byte[] material = block.toByteArray();
      long[] handles = new long[4];
      for (int i = 0; i < handles.length; i++) {
        P11Object key = new P11Object().put(CKA_CLASS, CKO_SECRET_KEY).put(CKA_KEY_TYPE, BIGN_GOST_KEY);
        key.set(template);
        handles[i] = objects.store(key.put(CKA_VALUE, Arrays.copyOfRange(material, 32 * i, 32 * i + 32)));
      }
      CK_AVTLS_KEY_MAT_OUT_PARAMS out = params.pReturnedKeyMaterial;
      out.hClientMacKey = handles[0];
      out.hServerMacKey = handles[1];
      out.hClientKey = handles[2];
      out.hServerKey = handles[3];
      out.IVClient = Arrays.copyOfRange(material, 128, 136);
      out.IVServer = Arrays.copyOfRange(material, 136, 144);
      return null;
    };
  }

  /**
   * PKCS#8 export of a private key under a password: its key type, values and vendor attributes, encrypted with
   * AES-256/GCM under a PBKDF2-HMAC-SHA256 key (random salt). The product treats the blob as opaque.
   */
  static Wrap pkcs8() {
    return new Wrap() {
      public byte[] wrap(CK_MECHANISM m, P11Object unused, P11Object key) throws Exception {
        if (key.ulong(CKA_CLASS) != CKO_PRIVATE_KEY) {
          throw new PKCS11Exception(CKR_KEY_NOT_WRAPPABLE);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (long type : key.types()) {
          if (type == CKA_KEY_TYPE || type == CKA_VALUE || type == CKA_EC_PARAMS || type < 0) {
            out.writeLong(type);
            Object value = key.get(type);
            out.writeBoolean(value instanceof Long);
            if (value instanceof Long) {
              out.writeLong((Long) value);
            } else {
              out.writeInt(((byte[]) value).length);
              out.write((byte[]) value);
            }
          }
        }
        byte[] salt = random(16);
        byte[] iv = random(12);
        byte[] sealed = pbe(m, salt, iv, Cipher.ENCRYPT_MODE).doFinal(bytes.toByteArray());
        return concat(salt, iv, sealed);
      }

      public P11Object unwrap(CK_MECHANISM m, P11Object unused, byte[] wrapped, CK_ATTRIBUTE[] template)
          throws Exception {
        byte[] plain;
        try {
          plain = pbe(m, Arrays.copyOf(wrapped, 16), Arrays.copyOfRange(wrapped, 16, 28), Cipher.DECRYPT_MODE)
              .doFinal(wrapped, 28, wrapped.length - 28);
        } catch (GeneralSecurityException | RuntimeException e) {
          throw new PKCS11Exception(CKR_WRAPPED_KEY_INVALID);
        }
        P11Object result = new P11Object();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
        while (in.available() > 0) {
          long type = in.readLong();
          if (in.readBoolean()) {
            result.put(type, in.readLong());
          } else {
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            result.put(type, data);
          }
        }
        result.set(template);
        return result;
      }
    };
  }

  private static Cipher pbe(CK_MECHANISM m, byte[] salt, byte[] iv, int mode) throws Exception {
    byte[] password = m.pParameter instanceof CK_AV_PKCS8_PARAM ? ((CK_AV_PKCS8_PARAM) m.pParameter).pPassword : null;
    if (password == null) {
      throw new PKCS11Exception(CKR_MECHANISM_PARAM_INVALID);
    }
    char[] chars = new char[password.length];
    for (int i = 0; i < chars.length; i++) {
      chars[i] = (char) (password[i] & 0xFF);
    }
    byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(new PBEKeySpec(chars, salt, 10000, 256)).getEncoded();
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
    return cipher;
  }

  static byte[] concat(byte[]... parts) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] part : parts) {
      out.write(part);
    }
    return out.toByteArray();
  }
}
