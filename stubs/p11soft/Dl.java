// Stand-in for the vendor's software PKCS#11 tokens: Bds/Bdh discrete-log keys as DSA and Diffie-Hellman over one JDK group.
package p11soft;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_BDH_ONESIDE_PARAMS;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.util.Arrays;
import java.util.function.Function;

import sun.security.util.DerOutputStream;
import sun.security.util.ObjectIdentifier;

/**
 * Discrete-log keys. Every named parameter set is one group, JDK's DSA 2048 group (p, q, g = Bds A = Bdh G); explicit
 * parameters in a template (vendor attributes, little-endian) are used as given. Private values are kept big-endian,
 * public values little-endian with the length of p, as the product's encoders read them. A compound key holds two
 * pairs, in the Bds and Bdh value attributes. Signatures are SHA256withDSA (P1363) over the mechanism's hash of the
 * data; an agreement's secret key is a hash of the shared value and the mechanism number.
 */
final class Dl implements PKCS11Constants {

  static final int BDS = Mechanisms.OLD | 0x01;
  static final int BDH = Mechanisms.OLD | 0x04;
  static final int BDS_BDH = Mechanisms.OLD | 0x06;
  static final int HASH_BDS = Mechanisms.OLD | 0x09;
  static final int HASH_BDS_BDH = Mechanisms.OLD | 0x0A;

  // old-family attributes: parameter set OID (DER, text), Bds L R P Q A Z H, Bdh L R P G Z, compound values
  static final int PRM_OID = Mechanisms.OLD | 0x11;
  static final int PRM_OID_STR = Mechanisms.OLD | 0x12;
  static final int BDS_L = Mechanisms.OLD | 0x04;
  static final int BDS_R = Mechanisms.OLD | 0x05;
  static final int BDS_P = Mechanisms.OLD | 0x06;
  static final int BDS_Q = Mechanisms.OLD | 0x07;
  static final int BDS_A = Mechanisms.OLD | 0x08;
  static final int BDS_H = Mechanisms.OLD | 0x0A;
  static final int BDH_L = Mechanisms.OLD | 0x13;
  static final int BDH_R = Mechanisms.OLD | 0x14;
  static final int BDH_P = Mechanisms.OLD | 0x15;
  static final int BDH_G = Mechanisms.OLD | 0x16;
  static final int BDS_VALUE = Mechanisms.OLD | 0x18;
  static final int BDH_VALUE = Mechanisms.OLD | 0x19;

  private static final int[] PARAMETERS = {PRM_OID, PRM_OID_STR, BDS_L, BDS_R, BDS_P, BDS_Q, BDS_A, Mechanisms.OLD | 0x09,
      BDS_H, BDH_L, BDH_R, BDH_P, BDH_G, Mechanisms.OLD | 0x17};

  static final Function<Group, Mechanisms.Hash> BHF = group -> data -> Mechanisms.hash("SHA-512/256", group.h, data);
  static final Function<Group, Mechanisms.Hash> BELT = group -> data -> Mechanisms.hash("SHA-256", data);

  /** A group: prime p, subgroup order q (none for explicit Bdh parameters), generator g, exponent bits r, Bhf start h. */
  static final class Group {
    final BigInteger p;
    final BigInteger q;
    final BigInteger g;
    final int r;
    final byte[] h;

    Group(BigInteger p, BigInteger q, BigInteger g, int r, byte[] h) {
      this.p = p;
      this.q = q;
      this.g = g;
      this.r = r;
      this.h = h;
    }

    int length() {
      return (p.bitLength() + 7) / 8;
    }

    BigInteger exponent() {
      BigInteger x;
      do {
        x = new BigInteger(q != null ? q.bitLength() : r, Mechanisms.RANDOM);
      } while (x.signum() == 0 || (q != null && x.compareTo(q) >= 0));
      return x;
    }

    byte[] publicValue(BigInteger x) {
      return le(g.modPow(x, p), length());
    }
  }

  static final Group DEFAULT = defaultGroup();

  private Dl() {
  }

  private static Group defaultGroup() {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
      generator.initialize(2048);
      DSAParams params = ((DSAPublicKey) generator.generateKeyPair().getPublic()).getParams();
      byte[] h = Mechanisms.hash("SHA-256", params.getP().toByteArray());
      return new Group(params.getP(), params.getQ(), params.getG(), params.getQ().bitLength(), h);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The group of a key or template: a named parameter set, or explicit Bds or Bdh parameters. */
  static Group group(P11Object key) throws PKCS11Exception {
    if (key.has(PRM_OID_STR) || key.has(PRM_OID)) {
      return DEFAULT;
    } else if (key.has(BDS_P)) {
      return new Group(fromLe(key.bytes(BDS_P)), fromLe(key.bytes(BDS_Q)), fromLe(key.bytes(BDS_A)), 0,
          key.bytes(BDS_H));
    } else if (key.has(BDH_P)) {
      return new Group(fromLe(key.bytes(BDH_P)), null, fromLe(key.bytes(BDH_G)), fromLe(key.bytes(BDH_R)).intValue(),
          null);
    }
    throw new PKCS11Exception(CKR_TEMPLATE_INCOMPLETE);
  }

  /** The domain-parameter object of a parameter set for a key type (null if the type has none). */
  static P11Object domainParameters(long keyType, byte[] label) throws PKCS11Exception {
    Group group = DEFAULT;
    P11Object result = new P11Object().put(CKA_CLASS, CKO_DOMAIN_PARAMETERS).put(CKA_KEY_TYPE, keyType)
        .put(CKA_LABEL, label).put(CKA_TOKEN, true).put(CKA_PRIVATE, false);
    if (keyType == BDS || keyType == HASH_BDS) {
      result.put(BDS_L, group.p.bitLength()).put(BDS_R, group.r).put(BDS_P, le(group.p, group.length()))
          .put(BDS_Q, le(group.q, (group.q.bitLength() + 7) / 8)).put(BDS_A, le(group.g, group.length())).put(BDS_H, group.h);
    } else if (keyType == BDH) {
      putBdhParameters(result, group);
    } else {
      return null;
    }
    return result.put(PRM_OID, oid(new String(label, StandardCharsets.UTF_8)));
  }

  static Mechanisms.PairGen pairGen(int keyType) {
    return (m, publicTemplate, privateTemplate) -> {
      P11Object publicKey = new P11Object(publicTemplate).put(CKA_CLASS, CKO_PUBLIC_KEY).put(CKA_KEY_TYPE, keyType);
      if (publicKey.has(PRM_OID_STR) && !publicKey.has(PRM_OID)) {
        publicKey.put(PRM_OID, oid(new String(publicKey.bytes(PRM_OID_STR), StandardCharsets.UTF_8)));
      }
      P11Object privateKey = new P11Object(privateTemplate).put(CKA_CLASS, CKO_PRIVATE_KEY).put(CKA_KEY_TYPE, keyType);
      copyParameters(publicKey, privateKey);
      Group group = group(publicKey);
      if (keyType == BDH && !publicKey.has(BDH_P)) {
        putBdhParameters(publicKey, group);
        putBdhParameters(privateKey, group);
      }
      for (int attribute : valueAttributes(keyType)) {
        BigInteger x = group.exponent();
        privateKey.put(attribute, be(x));
        publicKey.put(attribute, group.publicValue(x));
      }
      return new P11Object[] {publicKey, privateKey};
    };
  }

  /** Bdh keys of a named set carry its values too: the product reads them back (KeyFactory Bdh). */
  private static void putBdhParameters(P11Object object, Group group) throws PKCS11Exception {
    object.put(BDH_L, group.p.bitLength()).put(BDH_R, group.r).put(BDH_P, le(group.p, group.length()))
        .put(BDH_G, le(group.g, group.length()));
  }

  static Mechanisms.Sign signer(int keyType, Function<Group, Mechanisms.Hash> hashOf) {
    return (m, key) -> {
      Mechanisms.requireType(key, keyType);
      Group group = group(key);
      if (group.q == null) {
        throw new PKCS11Exception(CKR_KEY_TYPE_INCONSISTENT);
      }
      int attribute = valueAttributes(keyType)[0];
      Mechanisms.Hash hash = hashOf.apply(group);
      KeyFactory factory = KeyFactory.getInstance("DSA");
      Signature dsa = Signature.getInstance("SHA256withDSAinP1363Format");
      return new Mechanisms.Signer() {
        public byte[] sign(byte[] data) throws Exception {
          dsa.initSign(factory.generatePrivate(new DSAPrivateKeySpec(privateValue(key, attribute), group.p, group.q,
              group.g)));
          dsa.update(hash.digest(data));
          return dsa.sign();
        }

        public boolean verify(byte[] data, byte[] signature) throws Exception {
          dsa.initVerify(factory.generatePublic(new DSAPublicKeySpec(fromLe(key.bytes(attribute)), group.p, group.q,
              group.g)));
          dsa.update(hash.digest(data));
          try {
            return dsa.verify(signature);
          } catch (SignatureException e) {
            return false;
          }
        }
      };
    };
  }

  /** Bdh without authentication: the base key is a private key, the parameter the other side's public value. */
  static Mechanisms.Derive noAuth(int keyType) {
    return (m, base, template) -> {
      Mechanisms.requireType(base, keyType);
      Group group = group(base);
      BigInteger peer = fromLe(bytes(m.pParameter));
      return secretKey(m, group, peer.modPow(privateValue(base, bdhAttribute(keyType)), group.p), template);
    };
  }

  /**
   * Bdh one-way: on side A the base key is the other side's public key; the token makes an ephemeral a and writes
   * VA = g^a into the caller's array. On side B the base key is the private key and the array holds VA.
   */
  static Mechanisms.Derive oneWay(int keyType) {
    return (m, base, template) -> {
      Mechanisms.requireType(base, keyType);
      Group group = group(base);
      byte[] va = bytes(m.pParameter);
      BigInteger shared;
      if (base.ulong(CKA_CLASS) == CKO_PUBLIC_KEY) {
        BigInteger a = group.exponent();
        System.arraycopy(le(group.g.modPow(a, group.p), va.length), 0, va, 0, va.length);
        shared = fromLe(base.bytes(bdhAttribute(keyType))).modPow(a, group.p);
      } else {
        shared = fromLe(va).modPow(privateValue(base, bdhAttribute(keyType)), group.p);
      }
      return secretKey(m, group, shared, template);
    };
  }

  /** The public key of a private key, with its parameters. */
  static Mechanisms.Derive publicKey(int keyType) {
    return (m, base, template) -> {
      Mechanisms.requireType(base, keyType);
      Group group = group(base);
      P11Object result = new P11Object(template).put(CKA_CLASS, CKO_PUBLIC_KEY).put(CKA_KEY_TYPE, keyType);
      copyParameters(base, result);
      for (int attribute : valueAttributes(keyType)) {
        result.put(attribute, group.publicValue(privateValue(base, attribute)));
      }
      return result;
    };
  }

  /** A secret key of the template's type: hash of the shared value and the mechanism number, 32 bytes by default. */
  private static P11Object secretKey(CK_MECHANISM m, Group group, BigInteger shared, CK_ATTRIBUTE[] template)
      throws Exception {
    P11Object result = new P11Object().put(CKA_CLASS, CKO_SECRET_KEY);
    result.set(template);
    long length = result.has(CKA_VALUE_LEN) ? result.ulong(CKA_VALUE_LEN) : 32;
    byte[] mechanism = be(BigInteger.valueOf(m.mechanism & 0xFFFFFFFFL));
    byte[] value = Mechanisms.EMPTY;
    for (int counter = 0; value.length < length; counter++) {
      value = Mechanisms.concat(value,
          Mechanisms.hash("SHA-256", le(shared, group.length()), mechanism, new byte[] {(byte) counter}));
    }
    return result.put(CKA_VALUE, Arrays.copyOf(value, (int) length));
  }

  private static int[] valueAttributes(int keyType) {
    return (keyType == BDS_BDH || keyType == HASH_BDS_BDH) ? new int[] {BDS_VALUE, BDH_VALUE} : new int[] {CKA_VALUE_INT};
  }

  private static final int CKA_VALUE_INT = (int) CKA_VALUE;

  private static int bdhAttribute(int keyType) {
    int[] attributes = valueAttributes(keyType);
    return attributes[attributes.length - 1];
  }

  private static BigInteger privateValue(P11Object key, int attribute) throws PKCS11Exception {
    if (key.ulong(CKA_CLASS) != CKO_PRIVATE_KEY) {
      throw new PKCS11Exception(CKR_KEY_TYPE_INCONSISTENT);
    }
    return new BigInteger(1, key.bytes(attribute));
  }

  private static void copyParameters(P11Object from, P11Object to) throws PKCS11Exception {
    for (int attribute : PARAMETERS) {
      if (from.has(attribute)) {
        to.put(attribute, from.get(attribute));
      }
    }
  }

  private static byte[] bytes(Object param) throws PKCS11Exception {
    Object value = param instanceof CK_BDH_ONESIDE_PARAMS ? ((CK_BDH_ONESIDE_PARAMS) param).publicKey : param;
    if (!(value instanceof byte[])) {
      throw new PKCS11Exception(CKR_MECHANISM_PARAM_INVALID);
    }
    return (byte[]) value;
  }

  static byte[] oid(String text) throws PKCS11Exception {
    try {
      DerOutputStream out = new DerOutputStream();
      out.putOID(ObjectIdentifier.of(text));
      return out.toByteArray();
    } catch (IOException e) {
      throw new PKCS11Exception(CKR_ATTRIBUTE_VALUE_INVALID);
    }
  }

  static byte[] le(BigInteger value, int length) {
    byte[] be = value.toByteArray();
    byte[] result = new byte[length];
    for (int i = 0; i < length && i < be.length; i++) {
      result[i] = be[be.length - 1 - i];
    }
    return result;
  }

  static BigInteger fromLe(byte[] value) {
    byte[] be = new byte[value.length];
    for (int i = 0; i < value.length; i++) {
      be[i] = value[value.length - 1 - i];
    }
    return new BigInteger(1, be);
  }

  static byte[] be(BigInteger value) {
    byte[] bytes = value.toByteArray();
    return bytes[0] == 0 && bytes.length > 1 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
  }
}
