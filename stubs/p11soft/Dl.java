// Stand-in for the vendor's software PKCS#11 tokens: Bds/Bdh discrete-log keys as DSA and Diffie-Hellman over one JDK group.
package p11soft;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_BDH_KEY_WRAP_PARAMS;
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

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

/**
 * Discrete-log keys. Every named parameter set is one group, JDK's DSA 2048 group (p, q, g = Bds A = Bdh G); explicit
 * parameters in a template (vendor attributes, little-endian; CKA_PRIME/CKA_BASE, big-endian) are used as given.
 * Private values are kept big-endian, public values little-endian with the length of p, as the product's encoders read
 * them. A compound key holds two pairs (Bds, then Bdh): in the old family in the Bds and Bdh value attributes, in the
 * bign family in one attribute, DER SEQUENCE of two INTEGERs (private) or two OCTET STRINGs (public). Signatures are
 * SHA256withDSA (P1363) over the mechanism's hash of the data; an agreement's secret key is a hash of the shared value
 * and the mechanism number.
 */
final class Dl implements PKCS11Constants {

  static final int BDS = Mechanisms.OLD | 0x01;
  static final int BDH = Mechanisms.OLD | 0x04;
  static final int BDS_BDH = Mechanisms.OLD | 0x06;
  static final int HASH_BDS = Mechanisms.OLD | 0x09;
  static final int HASH_BDS_BDH = Mechanisms.OLD | 0x0A;

  static final int B_BDS = Mechanisms.BIGN | 0x04;
  static final int B_BDS_HASH = Mechanisms.BIGN | 0x05;
  static final int B_BDH = Mechanisms.BIGN | 0x06;
  static final int B_COMPOUND_BDS_HASH = Mechanisms.BIGN | 0x08;
  static final int B_COMPOUND_BDS = Mechanisms.BIGN | 0x09;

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
  // bign-family attributes: parameter set ([n] EXPLICIT OID), compound value; standard explicit Bdh P and G
  static final int B_PARAMETERS = Mechanisms.BIGN | 0x02;
  static final int B_COMPOUND_VALUE = Mechanisms.BIGN | 0x04;
  private static final int CKA_PRIME = 0x130;
  private static final int CKA_BASE = 0x132;

  private static final int[] PARAMETERS = {PRM_OID, PRM_OID_STR, BDS_L, BDS_R, BDS_P, BDS_Q, BDS_A, Mechanisms.OLD | 0x09,
      BDS_H, BDH_L, BDH_R, BDH_P, BDH_G, Mechanisms.OLD | 0x17, B_PARAMETERS, CKA_PRIME, CKA_BASE};

  static final Function<Group, Mechanisms.Hash> BHF = group -> data -> Mechanisms.bhf(group.h, 256, data);
  static final Function<Group, Mechanisms.Hash> PLAIN_BHF = group -> data -> Mechanisms.bhf(null, 256, data);
  static final Function<Group, Mechanisms.Hash> BELT = group -> data -> Mechanisms.hash("SHA-256", data);
  /** The data is the hash already (a digest signed by the bign signature classes). */
  static final Function<Group, Mechanisms.Hash> GIVEN = group -> data -> data;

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

    BigInteger power(BigInteger x) {
      return g.modPow(x, p);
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
    if (key.has(PRM_OID_STR) || key.has(PRM_OID) || key.has(B_PARAMETERS)) {
      return DEFAULT;
    } else if (key.has(BDS_P)) {
      return new Group(fromLe(key.bytes(BDS_P)), fromLe(key.bytes(BDS_Q)), fromLe(key.bytes(BDS_A)), 0,
          key.bytes(BDS_H));
    } else if (key.has(BDH_P)) {
      return new Group(fromLe(key.bytes(BDH_P)), null, fromLe(key.bytes(BDH_G)), fromLe(key.bytes(BDH_R)).intValue(),
          null);
    } else if (key.has(CKA_PRIME)) {
      BigInteger p = new BigInteger(1, key.bytes(CKA_PRIME));
      return new Group(p, null, new BigInteger(1, key.bytes(CKA_BASE)), Math.min(256, p.bitLength() - 1), null);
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

  /**
   * The domain-parameter object of a bign-family parameter set ([n] EXPLICIT OID) for a Bds, Bdh or compound key
   * type, its values in CKA_VALUE as the product decodes them: for an STB set (1.2.112.0.2.0.1176...) a SEQUENCE of
   * [i]-tagged L, R, P, Q, A, H (Bds) or L, R, P, G (Bdh), a compound set as SEQUENCE { SEQUENCE { Bds, Bdh } }; for
   * another set a SEQUENCE of { AvCSP parameter OID, value } pairs, both kinds in one for a compound set.
   */
  static P11Object bignDomainParameters(long keyType, byte[] objectId) throws PKCS11Exception {
    boolean bds = keyType == B_BDS || keyType == B_BDS_HASH;
    boolean compound = keyType == B_COMPOUND_BDS || keyType == B_COMPOUND_BDS_HASH;
    if (!bds && !compound && keyType != B_BDH) {
      return null;
    }
    try {
      boolean stb = new DerValue(objectId).data.getDerValue().getOID().toString().startsWith("1.2.112.0.2.0.1176");
      Group g = DEFAULT;
      Object[] bdsValues = {g.p.bitLength(), g.r, g.p, g.q, g.g, new BigInteger(1, reverse(g.h))};
      int[] bdsArcs = {2, 1, 4, 5, 6, 7};
      Object[] bdhValues = {g.p.bitLength(), g.r, g.p, g.g};
      int[] bdhArcs = {2, 1, 4, 5};
      DerOutputStream value = new DerOutputStream();
      if (stb && compound) {
        DerOutputStream pair = new DerOutputStream();
        pair.write(DerValue.tag_Sequence, stbParameters(bdsValues));
        pair.write(DerValue.tag_Sequence, stbParameters(bdhValues));
        DerOutputStream inner = new DerOutputStream();
        inner.write(DerValue.tag_Sequence, pair);
        value.write(DerValue.tag_Sequence, inner);
      } else if (stb) {
        value.write(DerValue.tag_Sequence, stbParameters(bds ? bdsValues : bdhValues));
      } else {
        DerOutputStream pairs = new DerOutputStream();
        if (bds || compound) {
          avCspParameters(pairs, 31, bdsArcs, bdsValues);
        }
        if (!bds) {
          avCspParameters(pairs, 32, bdhArcs, bdhValues);
        }
        value.write(DerValue.tag_Sequence, pairs);
      }
      return new P11Object().put(CKA_CLASS, CKO_DOMAIN_PARAMETERS).put(CKA_KEY_TYPE, keyType)
          .put(CKA_OBJECT_ID, objectId).put(CKA_TOKEN, true).put(CKA_PRIVATE, false).put(CKA_VALUE, value.toByteArray());
    } catch (IOException e) {
      throw new PKCS11Exception(CKR_ATTRIBUTE_VALUE_INVALID);
    }
  }

  /** [i] L, R as integers, then the numbers big-endian with the length of p (or of q). */
  private static DerOutputStream stbParameters(Object[] values) throws IOException {
    DerOutputStream out = new DerOutputStream();
    for (int i = 0; i < values.length; i++) {
      out.write((byte) (0x80 | i), content(values[i]));
    }
    return out;
  }

  private static void avCspParameters(DerOutputStream out, int arc, int[] arcs, Object[] values) throws IOException {
    for (int i = 0; i < values.length; i++) {
      DerOutputStream pair = new DerOutputStream();
      pair.putOID(ObjectIdentifier.of("1.3.6.1.4.1.12656.1." + arc + "." + arcs[i]));
      pair.write(values[i] instanceof Integer ? DerValue.tag_Integer : DerValue.tag_OctetString, content(values[i]));
      out.write(DerValue.tag_Sequence, pair);
    }
  }

  private static byte[] content(Object value) {
    return value instanceof Integer ? BigInteger.valueOf((Integer) value).toByteArray() : be((BigInteger) value);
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
      if ((keyType == BDH || keyType == B_BDH) && !publicKey.has(BDH_P)) {
        putBdhParameters(publicKey, group);
        putBdhParameters(privateKey, group);
      }
      BigInteger[] x = new BigInteger[compound(keyType) ? 2 : 1];
      BigInteger[] y = new BigInteger[x.length];
      for (int i = 0; i < x.length; i++) {
        x[i] = group.exponent();
        y[i] = group.power(x[i]);
      }
      putValues(privateKey, group, x);
      putValues(publicKey, group, y);
      return new P11Object[] {publicKey, privateKey};
    };
  }

  /** Bdh keys of a named set carry its values too: the product reads them back (KeyFactory Bdh). */
  private static void putBdhParameters(P11Object object, Group group) throws PKCS11Exception {
    object.put(BDH_L, group.p.bitLength()).put(BDH_R, group.r).put(BDH_P, le(group.p, group.length()))
        .put(BDH_G, le(group.g, group.length()));
  }

  /** Signatures with the Bds value (of a compound key: its first one) under the hash the mechanism names. */
  static Mechanisms.Sign signer(Function<Group, Mechanisms.Hash> hashOf, int... keyTypes) {
    return (m, key) -> {
      Mechanisms.requireType(key, keyTypes);
      Group group = group(key);
      if (group.q == null) {
        throw new PKCS11Exception(CKR_KEY_TYPE_INCONSISTENT);
      }
      Mechanisms.Hash hash = hashOf.apply(group);
      KeyFactory factory = KeyFactory.getInstance("DSA");
      Signature dsa = Signature.getInstance("SHA256withDSAinP1363Format");
      return new Mechanisms.Signer() {
        public byte[] sign(byte[] data) throws Exception {
          dsa.initSign(factory.generatePrivate(new DSAPrivateKeySpec(values(key, CKO_PRIVATE_KEY)[0], group.p,
              group.q, group.g)));
          dsa.update(hash.digest(data));
          return dsa.sign();
        }

        public boolean verify(byte[] data, byte[] signature) throws Exception {
          dsa.initVerify(factory.generatePublic(new DSAPublicKeySpec(values(key, CKO_PUBLIC_KEY)[0], group.p,
              group.q, group.g)));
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

  /** The first signer if the key is of its types, else the second. */
  static Mechanisms.Sign either(Mechanisms.Sign first, Mechanisms.Sign second) {
    return (m, key) -> {
      try {
        return first.create(m, key);
      } catch (PKCS11Exception e) {
        if (e.getErrorCode() != CKR_KEY_TYPE_INCONSISTENT) {
          throw e;
        }
        return second.create(m, key);
      }
    };
  }

  /** Bdh without authentication, old family: the peer value little-endian, a 32-byte key by default. */
  static Mechanisms.Derive noAuth(int keyType) {
    return noAuth(false, 32, keyType);
  }

  /**
   * Bdh without authentication: the base key is a private key, the parameter the other side's public value (big-endian
   * as in standard PKCS#11, or little-endian as the old family's values); the key is the given length by default.
   */
  static Mechanisms.Derive noAuth(boolean bigEndianPeer, int length, int keyType) {
    return (m, base, template, objects) -> {
      Mechanisms.requireType(base, keyType);
      Group group = group(base);
      BigInteger peer = bigEndianPeer ? new BigInteger(1, bytes(m.pParameter)) : fromLe(bytes(m.pParameter));
      return secretKey(m, group, peer.modPow(bdhValue(base, CKO_PRIVATE_KEY), group.p), template, length);
    };
  }

  /**
   * Bdh one-way: on side A the base key is the other side's public key; the token makes an ephemeral a and writes
   * VA = g^a into the caller's array. On side B the base key is the private key and the array holds VA.
   */
  static Mechanisms.Derive oneWay(int... keyTypes) {
    return (m, base, template, objects) -> {
      Mechanisms.requireType(base, keyTypes);
      Group group = group(base);
      byte[] va = bytes(m.pParameter);
      BigInteger shared;
      if (base.ulong(CKA_CLASS) == CKO_PUBLIC_KEY) {
        BigInteger a = group.exponent();
        System.arraycopy(le(group.power(a), va.length), 0, va, 0, va.length);
        shared = bdhValue(base, CKO_PUBLIC_KEY).modPow(a, group.p);
      } else {
        shared = fromLe(va).modPow(bdhValue(base, CKO_PRIVATE_KEY), group.p);
      }
      return secretKey(m, group, shared, template, 32);
    };
  }

  /** The public key of a private key, with its parameters. */
  static Mechanisms.Derive publicKey(int keyType) {
    return (m, base, template, objects) -> {
      Mechanisms.requireType(base, keyType);
      Group group = group(base);
      P11Object result = new P11Object(template).put(CKA_CLASS, CKO_PUBLIC_KEY).put(CKA_KEY_TYPE, keyType);
      copyParameters(base, result);
      BigInteger[] y = values(base, CKO_PRIVATE_KEY);
      for (int i = 0; i < y.length; i++) {
        y[i] = group.power(y[i]);
      }
      putValues(result, group, y);
      return result;
    };
  }

  /**
   * Bdh key transport of a secret key to the Bdh value of a (compound) public key: an ephemeral VA = g^a goes out as
   * derParam (DER OCTET STRING, little-endian), the key's value is wrapped with AES/KWP under the hash of y^a; the
   * unwrapping private key finds the same KEK from VA.
   */
  static Mechanisms.Wrap keyTransport() {
    return new Mechanisms.Wrap() {
      public byte[] wrap(CK_MECHANISM m, P11Object wrappingKey, P11Object key) throws Exception {
        Mechanisms.requireType(wrappingKey, B_BDH, B_COMPOUND_BDS, B_COMPOUND_BDS_HASH);
        if (key.ulong(CKA_CLASS) != CKO_SECRET_KEY) {
          throw new PKCS11Exception(CKR_KEY_NOT_WRAPPABLE);
        }
        Group group = group(wrappingKey);
        BigInteger a = group.exponent();
        DerOutputStream va = new DerOutputStream();
        va.putOctetString(le(group.power(a), group.length()));
        wrapParams(m).derParam = va.toByteArray();
        BigInteger shared = bdhValue(wrappingKey, CKO_PUBLIC_KEY).modPow(a, group.p);
        return kwp(m, group, shared, Cipher.ENCRYPT_MODE).doFinal(key.bytes(CKA_VALUE));
      }

      public P11Object unwrap(CK_MECHANISM m, P11Object key, byte[] wrapped, CK_ATTRIBUTE[] template)
          throws Exception {
        Mechanisms.requireType(key, B_BDH, B_COMPOUND_BDS, B_COMPOUND_BDS_HASH);
        Group group = group(key);
        byte[] derParam = wrapParams(m).derParam;
        BigInteger va = fromLe(new DerValue(derParam == null ? Mechanisms.EMPTY : derParam).getOctetString());
        byte[] value;
        try {
          value = kwp(m, group, va.modPow(bdhValue(key, CKO_PRIVATE_KEY), group.p), Cipher.DECRYPT_MODE)
              .doFinal(wrapped);
        } catch (GeneralSecurityException e) {
          throw new PKCS11Exception(CKR_WRAPPED_KEY_INVALID);
        }
        P11Object result = new P11Object().put(CKA_CLASS, CKO_SECRET_KEY);
        result.set(template);
        return result.put(CKA_VALUE, value);
      }
    };
  }

  private static CK_BDH_KEY_WRAP_PARAMS wrapParams(CK_MECHANISM m) throws PKCS11Exception {
    if (!(m.pParameter instanceof CK_BDH_KEY_WRAP_PARAMS)) {
      throw new PKCS11Exception(CKR_MECHANISM_PARAM_INVALID);
    }
    return (CK_BDH_KEY_WRAP_PARAMS) m.pParameter;
  }

  private static Cipher kwp(CK_MECHANISM m, Group group, BigInteger shared, int mode) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/KWP/NoPadding");
    cipher.init(mode, new SecretKeySpec(kdf(m, group, shared, 32), "AES"));
    return cipher;
  }

  /** A secret key of the template's type, its value from the shared value (the given length unless the template says). */
  private static P11Object secretKey(CK_MECHANISM m, Group group, BigInteger shared, CK_ATTRIBUTE[] template,
      int defaultLength) throws Exception {
    P11Object result = new P11Object().put(CKA_CLASS, CKO_SECRET_KEY);
    result.set(template);
    long length = result.has(CKA_VALUE_LEN) ? result.ulong(CKA_VALUE_LEN) : defaultLength;
    return result.put(CKA_VALUE, kdf(m, group, shared, (int) length));
  }

  /** Hashes of the shared value, the mechanism number and a counter, cut to the length. */
  private static byte[] kdf(CK_MECHANISM m, Group group, BigInteger shared, int length) throws Exception {
    byte[] mechanism = be(BigInteger.valueOf(m.mechanism & 0xFFFFFFFFL));
    byte[] value = Mechanisms.EMPTY;
    for (int counter = 0; value.length < length; counter++) {
      value = Mechanisms.concat(value,
          Mechanisms.hash("SHA-256", le(shared, group.length()), mechanism, new byte[] {(byte) counter}));
    }
    return Arrays.copyOf(value, length);
  }

  private static boolean compound(long keyType) {
    return keyType == BDS_BDH || keyType == HASH_BDS_BDH || keyType == B_COMPOUND_BDS || keyType == B_COMPOUND_BDS_HASH;
  }

  /** The Bdh value of a key (of a compound key: its second one). */
  private static BigInteger bdhValue(P11Object key, long objectClass) throws PKCS11Exception {
    BigInteger[] values = values(key, objectClass);
    return values[values.length - 1];
  }

  /** A key's values, private x or public y; a key of another class gives CKR_KEY_TYPE_INCONSISTENT. */
  private static BigInteger[] values(P11Object key, long objectClass) throws PKCS11Exception {
    long keyType = key.ulong(CKA_KEY_TYPE);
    if (key.ulong(CKA_CLASS) != objectClass) {
      throw new PKCS11Exception(CKR_KEY_TYPE_INCONSISTENT);
    }
    boolean secret = objectClass == CKO_PRIVATE_KEY;
    if (keyType == B_COMPOUND_BDS || keyType == B_COMPOUND_BDS_HASH) {
      try {
        DerValue sequence = new DerValue(key.bytes(B_COMPOUND_VALUE));
        BigInteger[] result = new BigInteger[2];
        for (int i = 0; i < result.length; i++) {
          DerValue value = sequence.data.getDerValue();
          result[i] = secret ? new BigInteger(1, value.getDataBytes()) : fromLe(value.getOctetString());
        }
        return result;
      } catch (IOException | RuntimeException e) {
        throw new PKCS11Exception(CKR_ATTRIBUTE_VALUE_INVALID);
      }
    }
    int[] attributes = compound(keyType) ? new int[] {BDS_VALUE, BDH_VALUE} : new int[] {(int) CKA_VALUE};
    BigInteger[] result = new BigInteger[attributes.length];
    for (int i = 0; i < result.length; i++) {
      byte[] value = key.bytes(attributes[i]);
      result[i] = secret ? new BigInteger(1, value) : fromLe(value);
    }
    return result;
  }

  /** Puts a key's values: private ones big-endian, public ones little-endian with the length of p. */
  private static void putValues(P11Object key, Group group, BigInteger[] values) throws Exception {
    long keyType = key.ulong(CKA_KEY_TYPE);
    boolean secret = key.ulong(CKA_CLASS) == CKO_PRIVATE_KEY;
    if (keyType == B_COMPOUND_BDS || keyType == B_COMPOUND_BDS_HASH) {
      DerOutputStream pair = new DerOutputStream();
      for (BigInteger value : values) {
        if (secret) {
          pair.putInteger(value);
        } else {
          pair.putOctetString(le(value, group.length()));
        }
      }
      DerOutputStream sequence = new DerOutputStream();
      sequence.write(DerValue.tag_Sequence, pair);
      key.put(B_COMPOUND_VALUE, sequence.toByteArray());
      return;
    }
    int[] attributes = compound(keyType) ? new int[] {BDS_VALUE, BDH_VALUE} : new int[] {(int) CKA_VALUE};
    for (int i = 0; i < attributes.length; i++) {
      key.put(attributes[i], secret ? be(values[i]) : le(values[i], group.length()));
    }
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
    return new BigInteger(1, reverse(value));
  }

  private static byte[] reverse(byte[] value) {
    byte[] result = new byte[value.length];
    for (int i = 0; i < value.length; i++) {
      result[i] = value[value.length - 1 - i];
    }
    return result;
  }

  static byte[] be(BigInteger value) {
    byte[] bytes = value.toByteArray();
    return bytes[0] == 0 && bytes.length > 1 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
  }
}
