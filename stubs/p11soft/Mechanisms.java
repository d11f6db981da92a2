// Stand-in for the vendor's software PKCS#11 tokens: the mechanism table, mapped onto JDK primitives (no real BelT/Bhf/GOST/Bds outputs).
package p11soft;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_AV_BHF_PARAM;
import iaik.pkcs.pkcs11.wrapper.CK_AV_GOST_IV_PARAM;
import iaik.pkcs.pkcs11.wrapper.CK_AV_PKCS8_PARAM;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * What each vendor mechanism number does, one table per PKCS#11 function. A mechanism is added by one line in the
 * static block, built from the helpers here and in {@link Dl}: BelT and GOST 28147-89 become AES and Blowfish, Bhf and
 * the BelT hash become SHA-512/256 and SHA-256, MACs HMAC-SHA256, Bds/Bdh DSA and Diffie-Hellman over one group.
 */
final class Mechanisms implements PKCS11Constants {

  /** Base of the old AvCSP family (AvMemoryToken); the bign family has 0x8E100000. */
  static final int OLD = 0x8E000000;

  static final int GOST_KEY = OLD;
  static final int KEY_GENERATION_DATE = OLD | 0x02;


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

  interface Crypt {
    Cipher create(CK_MECHANISM mechanism, P11Object key, boolean encrypt) throws Exception;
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

  interface Derive {
    P11Object derive(CK_MECHANISM mechanism, P11Object baseKey, CK_ATTRIBUTE[] template) throws Exception;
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
    DIGESTS.put(OLD | 0x22, m -> data -> hash("SHA-256", data));            // BELT_HASH
    Crypt gostEcb = blowfish("ECB");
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
    SIGNERS.put(OLD | 0x09, Dl.signer(Dl.BDS, Dl.BHF));                     // Bhf + Bds
    SIGNERS.put(OLD | 0x1D, Dl.signer(Dl.BDS_BDH, Dl.BHF));                 // Bhf + Bds of a BdsBdh key
    SIGNERS.put(OLD | 0x0E, Dl.signer(Dl.HASH_BDS, Dl.BHF));                // Bhf + BdsPro
    SIGNERS.put(OLD | 0x18, Dl.signer(Dl.HASH_BDS_BDH, Dl.BHF));            // Bhf + BdsPro of a BdsProBdh key
    SIGNERS.put(OLD | 0x25, Dl.signer(Dl.HASH_BDS, Dl.BELT));               // BelT hash + BdsPro
    SIGNERS.put(OLD | 0x27, Dl.signer(Dl.HASH_BDS_BDH, Dl.BELT));           // BelT hash + BdsPro of BdsProBdh
    DERIVES.put(OLD | 0x15, Dl.noAuth(Dl.BDH));                             // BDH_NO_AUTH_DERIVE (byte[] peer value)
    DERIVES.put(OLD | 0x17, Dl.oneWay(Dl.BDH));                             // BDH_ONEWAY_DERIVE (byte[] VA, in/out)
    DERIVES.put(OLD | 0x21, Dl.oneWay(Dl.BDS_BDH));                         // ... with a BdsBdh key
    DERIVES.put(OLD | 0x2A, Dl.oneWay(Dl.HASH_BDS_BDH));                    // ... with a BdsProBdh key
    DERIVES.put(OLD | 0x32, Dl.publicKey(Dl.BDS));                          // *_PUBLIC_DERIVE: the public key of
    DERIVES.put(OLD | 0x33, Dl.publicKey(Dl.HASH_BDS));                     // a private key
    DERIVES.put(OLD | 0x34, Dl.publicKey(Dl.BDH));
    DERIVES.put(OLD | 0x35, Dl.publicKey(Dl.BDS_BDH));
    DERIVES.put(OLD | 0x36, Dl.publicKey(Dl.HASH_BDS_BDH));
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
   * the set is named by CKA_LABEL (OID text).
   */
  static P11Object domainParameters(P11Object search) throws PKCS11Exception {
    if (search.ulong(CKA_CLASS) != CKO_DOMAIN_PARAMETERS || !search.has(CKA_KEY_TYPE)) {
      return null;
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

  /** Bhf stand-in: SHA-512/256 over the start value H and the data, cut to L bits (default 256, no H). */
  static Hash bhf(Object param) throws PKCS11Exception {
    CK_AV_BHF_PARAM bhf = param instanceof CK_AV_BHF_PARAM ? (CK_AV_BHF_PARAM) param : new CK_AV_BHF_PARAM();
    long bits = bhf.ulParameterL == 0 ? 256 : bhf.ulParameterL;
    byte[] h = bhf.parameterH == null ? EMPTY : bhf.parameterH;
    if (bits < 8 || bits > 256 || bits % 8 != 0) {
      throw new PKCS11Exception(CKR_MECHANISM_PARAM_INVALID);
    }
    return data -> Arrays.copyOf(hash("SHA-512/256", h, data), (int) bits / 8);
  }

  /** GOST 28147-89 stand-in: Blowfish (64-bit block) with the 256-bit key; the S-box parameter is accepted and not used. */
  static Crypt blowfish(String mode) {
    return (m, key, encrypt) -> {
      requireType(key, GOST_KEY);
      Cipher cipher = Cipher.getInstance("Blowfish/" + mode + "/NoPadding");
      SecretKeySpec spec = new SecretKeySpec(key.bytes(CKA_VALUE), "Blowfish");
      int opmode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
      if (mode.equals("ECB")) {
        cipher.init(opmode, spec);
      } else {
        cipher.init(opmode, spec, new IvParameterSpec(iv(m.pParameter, 8)));
      }
      return cipher;
    };
  }

  static byte[] iv(Object param, int length) throws PKCS11Exception {
    byte[] iv = param instanceof CK_AV_GOST_IV_PARAM ? ((CK_AV_GOST_IV_PARAM) param).iv : null;
    if (iv == null || iv.length != length) {
      throw new PKCS11Exception(CKR_MECHANISM_PARAM_INVALID);
    }
    return iv;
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

  /** Wraps a secret key's value with the given cipher (no padding: the values are whole blocks). */
  static Wrap secretWrap(Crypt crypt, int keyType) {
    return new Wrap() {
      public byte[] wrap(CK_MECHANISM m, P11Object wrappingKey, P11Object key) throws Exception {
        if (key.ulong(CKA_CLASS) != CKO_SECRET_KEY) {
          throw new PKCS11Exception(CKR_KEY_NOT_WRAPPABLE);
        }
        return crypt.create(m, wrappingKey, true).doFinal(key.bytes(CKA_VALUE));
      }

      public P11Object unwrap(CK_MECHANISM m, P11Object key, byte[] wrapped, CK_ATTRIBUTE[] template)
          throws Exception {
        byte[] value = crypt.create(m, key, false).doFinal(wrapped);
        P11Object result = new P11Object().put(CKA_CLASS, CKO_SECRET_KEY).put(CKA_KEY_TYPE, keyType);
        result.set(template);
        return result.put(CKA_VALUE, value);
      }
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
