// Stand-in for the vendor's software PKCS#11 tokens: Bign (STB 34.101.45) keys as JDK EC keys on a NIST curve.
package p11soft;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_KEY_HEADER_WRAP_PARAMS;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.SecretKeySpec;

import sun.security.util.DerValue;

/**
 * Bign keys: the parameter set in CKA_EC_PARAMS (DER OID 1.2.112.0.2.0.34.101.45.3.1, .2, .3) names the curve,
 * secp256r1, secp384r1 or secp521r1. The private value is d, the public value X‖Y, each of the curve's field length.
 * Signatures are SHA256withECDSA (P1363) over the mechanism's hash of the data; key transport is ECDH with an
 * ephemeral key, the key's value and header wrapped with AES/KWP.
 */
final class Ec implements PKCS11Constants {

  static final int BIGN_KEY = Mechanisms.BIGN | 0x03;

  private static final Map<String, String> CURVES = Map.of("1.2.112.0.2.0.34.101.45.3.1", "secp256r1",
      "1.2.112.0.2.0.34.101.45.3.2", "secp384r1", "1.2.112.0.2.0.34.101.45.3.3", "secp521r1");

  private static final long CKR_DOMAIN_PARAMS_INVALID = 0x130L;

  private Ec() {
  }

  static Mechanisms.PairGen pairGen() {
    return (m, publicTemplate, privateTemplate) -> {
      P11Object publicKey = new P11Object(publicTemplate).put(CKA_CLASS, CKO_PUBLIC_KEY).put(CKA_KEY_TYPE, BIGN_KEY);
      ECParameterSpec curve = curve(publicKey);
      P11Object privateKey = new P11Object(privateTemplate).put(CKA_CLASS, CKO_PRIVATE_KEY).put(CKA_KEY_TYPE, BIGN_KEY)
          .put(CKA_EC_PARAMS, publicKey.get(CKA_EC_PARAMS));
      KeyPair pair = generate(curve);
      privateKey.put(CKA_VALUE, fixed(((ECPrivateKey) pair.getPrivate()).getS(), length(curve)));
      publicKey.put(CKA_VALUE, point(((ECPublicKey) pair.getPublic()).getW(), curve));
      return new P11Object[] {publicKey, privateKey};
    };
  }

  /** Bign signatures over the hash the mechanism names. */
  static Mechanisms.Sign signer(Mechanisms.Hash hash) {
    return (m, key) -> {
      Mechanisms.requireType(key, BIGN_KEY);
      // The data is hashed twice: first with the mechanism's hash, then again with SHA-256 inside
      // SHA256withECDSAinP1363Format. A signature made here verifies only against this stub's own
      // verify, not against a real Bign implementation of STB 34.101.45, which signs on its own
      // curves with its own algorithm.
      Signature ecdsa = Signature.getInstance("SHA256withECDSAinP1363Format");
      return new Mechanisms.Signer() {
        public byte[] sign(byte[] data) throws Exception {
          ecdsa.initSign(privateKey(key));
          ecdsa.update(hash.digest(data));
          return ecdsa.sign();
        }

        public boolean verify(byte[] data, byte[] signature) throws Exception {
          ecdsa.initVerify(publicKey(key));
          ecdsa.update(hash.digest(data));
          try {
            return ecdsa.verify(signature);
          } catch (SignatureException e) {
            return false;
          }
        }
      };
    };
  }

  /**
   * Bign key transport of a secret key to a public key: an ephemeral key pair, the KEK the SHA-256 of the ECDH secret;
   * the output is the ephemeral X‖Y followed by AES/KWP of the key's value and the key header (CK_KEY_HEADER_WRAP_PARAMS,
   * none if absent). Unwrapping checks the header.
   */
  static Mechanisms.Wrap keyTransport() {
    return new Mechanisms.Wrap() {
      public byte[] wrap(CK_MECHANISM m, P11Object wrappingKey, P11Object key) throws Exception {
        Mechanisms.requireType(wrappingKey, BIGN_KEY);
        if (key.ulong(CKA_CLASS) != CKO_SECRET_KEY) {
          throw new PKCS11Exception(CKR_KEY_NOT_WRAPPABLE);
        }
        ECParameterSpec curve = curve(wrappingKey);
        KeyPair ephemeral = generate(curve);
        Cipher kwp = kwp(ephemeral.getPrivate(), publicKey(wrappingKey), Cipher.ENCRYPT_MODE);
        return Mechanisms.concat(point(((ECPublicKey) ephemeral.getPublic()).getW(), curve),
            kwp.doFinal(Mechanisms.concat(key.bytes(CKA_VALUE), header(m))));
      }

      public P11Object unwrap(CK_MECHANISM m, P11Object key, byte[] wrapped, CK_ATTRIBUTE[] template)
          throws Exception {
        Mechanisms.requireType(key, BIGN_KEY);
        ECParameterSpec curve = curve(key);
        int pointLength = 2 * length(curve);
        byte[] header = header(m);
        byte[] plain;
        try {
          PublicKey ephemeral = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
              point(Arrays.copyOf(wrapped, pointLength), curve), curve));
          plain = kwp(privateKey(key), ephemeral, Cipher.DECRYPT_MODE)
              .doFinal(wrapped, pointLength, wrapped.length - pointLength);
        } catch (GeneralSecurityException | RuntimeException e) {
          throw new PKCS11Exception(CKR_WRAPPED_KEY_INVALID);
        }
        int valueLength = plain.length - header.length;
        if (valueLength <= 0 || !MessageDigest.isEqual(header, Arrays.copyOfRange(plain, valueLength, plain.length))) {
          throw new PKCS11Exception(CKR_WRAPPED_KEY_INVALID);
        }
        P11Object result = new P11Object().put(CKA_CLASS, CKO_SECRET_KEY);
        result.set(template);
        return result.put(CKA_VALUE, Arrays.copyOf(plain, valueLength));
      }
    };
  }

  private static byte[] header(CK_MECHANISM m) {
    byte[] header = m.pParameter instanceof CK_KEY_HEADER_WRAP_PARAMS ? ((CK_KEY_HEADER_WRAP_PARAMS) m.pParameter).keyHeader
        : null;
    return header == null ? Mechanisms.EMPTY : header;
  }

  private static Cipher kwp(PrivateKey own, PublicKey other, int mode) throws Exception {
    KeyAgreement ecdh = KeyAgreement.getInstance("ECDH");
    ecdh.init(own);
    ecdh.doPhase(other, true);
    Cipher cipher = Cipher.getInstance("AES/KWP/NoPadding");
    cipher.init(mode, new SecretKeySpec(Mechanisms.hash("SHA-256", ecdh.generateSecret()), "AES"));
    return cipher;
  }

  /** The curve of a key's parameter set; an unknown set gives CKR_DOMAIN_PARAMS_INVALID. */
  private static ECParameterSpec curve(P11Object key) throws PKCS11Exception {
    try {
      String name = CURVES.get(new DerValue(key.bytes(CKA_EC_PARAMS)).getOID().toString());
      if (name != null) {
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec(name));
        return parameters.getParameterSpec(ECParameterSpec.class);
      }
    } catch (IOException | GeneralSecurityException | RuntimeException e) {
      // not a named set
    }
    throw new PKCS11Exception(CKR_DOMAIN_PARAMS_INVALID);
  }

  private static KeyPair generate(ECParameterSpec curve) throws GeneralSecurityException {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(curve, Mechanisms.RANDOM);
    return generator.generateKeyPair();
  }

  private static PrivateKey privateKey(P11Object key) throws Exception {
    if (key.ulong(CKA_CLASS) != CKO_PRIVATE_KEY) {
      throw new PKCS11Exception(CKR_KEY_TYPE_INCONSISTENT);
    }
    ECParameterSpec curve = curve(key);
    return KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(new BigInteger(1, key.bytes(CKA_VALUE)),
        curve));
  }

  private static PublicKey publicKey(P11Object key) throws Exception {
    if (key.ulong(CKA_CLASS) != CKO_PUBLIC_KEY) {
      throw new PKCS11Exception(CKR_KEY_TYPE_INCONSISTENT);
    }
    ECParameterSpec curve = curve(key);
    return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point(key.bytes(CKA_VALUE), curve), curve));
  }

  private static int length(ECParameterSpec curve) {
    return (curve.getCurve().getField().getFieldSize() + 7) / 8;
  }

  private static byte[] point(ECPoint w, ECParameterSpec curve) throws IOException {
    return Mechanisms.concat(fixed(w.getAffineX(), length(curve)), fixed(w.getAffineY(), length(curve)));
  }

  private static ECPoint point(byte[] xy, ECParameterSpec curve) throws PKCS11Exception {
    int length = length(curve);
    if (xy == null || xy.length != 2 * length) {
      throw new PKCS11Exception(CKR_KEY_TYPE_INCONSISTENT);
    }
    return new ECPoint(new BigInteger(1, Arrays.copyOf(xy, length)), new BigInteger(1, Arrays.copyOfRange(xy, length,
        xy.length)));
  }

  private static byte[] fixed(BigInteger value, int length) {
    byte[] bytes = Dl.be(value);
    byte[] result = new byte[length];
    System.arraycopy(bytes, 0, result, length - bytes.length, bytes.length);
    return result;
  }
}
