/*
 * Derives the cipher keys and MAC keys for each direction from a session's master secret, plus IVs
 * for one suite, and holds them in fields that the getters return. calculate has to run before the
 * getters return anything, and destroy releases the keys afterwards. Two cipher suites are
 * handled: one takes complete key material from the AvTLSKeyMaterial key generator, and the other
 * expands the master secret with BelPRDBelT over the hello randoms and slices the output into BelT
 * keys. Any failure inside calculate reaches the caller as SSLHandshakeException.
 */
package by.peltelin.net.tls;

import by.peltelin.crypto.avcryptj.BelPRDBelT;
import by.peltelin.crypto.pkcs11.provider.SecretKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.bign.SecretKeyAvTLSKeyMaterial;
import by.peltelin.crypto.provider.AvTLSKeyMaterial;
import by.peltelin.crypto.provider.AvTLSKeyMaterialParameterSpec;
import by.peltelin.crypto.provider.Destroyable;
import by.peltelin.crypto.provider.SecretKeyBelTSpec;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.net.ssl.SSLHandshakeException;

class KeyMaterialCalculator {
  private SecretKeyAbstr serverKey;
  private SecretKeyAbstr clientKey;
  private SecretKeyAbstr serverMACKey;
  private SecretKeyAbstr clientMACKey;
  private IvParameterSpec serverIV;
  private IvParameterSpec clientIV;

  /**
   * Picks the derivation by cipher suite identity. For any other suite no field is set, so the
   * getters keep whatever they held before, which is null on a new instance.
   */
  public void calculate(SSLSession session, Random clientRandom, Random serverRandom) throws SSLHandshakeException {
    try {
      final CipherSuite cipherSuite = session.getCipherSuiteInt();

      if (cipherSuite == CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF) {
        final KeyGenerator keyGen = KeyGenerator.getInstance("AvTLSKeyMaterial");
        // The pre-master secret has to implement OldAvTLSFirstTimeGeneratedParamC0Container; if it
        // does not, the cast fails and the catch below reports it as SSLHandshakeException.
        keyGen.init(new AvTLSKeyMaterialParameterSpec(session.getMasterSecret(),
            ((OldAvTLSFirstTimeGeneratedParamC0Container) session.getPreMasterSecret()).getParamC0(),
            cipherSuite.getSBlock()));
        final SecretKeyAvTLSKeyMaterial keyMaterial = (SecretKeyAvTLSKeyMaterial) keyGen.generateKey();

        final AvTLSKeyMaterial serverKeyMaterial = keyMaterial.getServerKeyMaterial();
        final AvTLSKeyMaterial clientKeyMaterial = keyMaterial.getClientKeyMaterial();

        // The keys are cast to SecretKeyAbstr so that destroy can later log their ids.
        this.serverKey = (SecretKeyAbstr) serverKeyMaterial.getCipherKey();
        this.clientKey = (SecretKeyAbstr) clientKeyMaterial.getCipherKey();

        this.serverMACKey = (SecretKeyAbstr) serverKeyMaterial.getMacKey();
        this.clientMACKey = (SecretKeyAbstr) clientKeyMaterial.getMacKey();

        this.serverIV = serverKeyMaterial.getIvSpec();
        this.clientIV = clientKeyMaterial.getIvSpec();
      } else if (cipherSuite == CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT) {
        // This branch sets no IVs, so on a fresh instance the IV getters return null and dumpKeys
        // logs nothing.
        final byte[] clientRandomBytes = clientRandom.getEncoded();
        final byte[] serverRandomBytes = serverRandom.getEncoded();

        if (Util.isDebug()) {
          Util.log("Calculating keyExpansion start, session id: " + Util.toHexString(session.getId(), ' '));
        }

        // server random followed by client random, 32 bytes each
        final byte[] randomData = new byte[clientRandomBytes.length + serverRandomBytes.length];
        // Each copy moves Random.RANDOM_BYTES_LENGTH + 4 bytes, so randomData is filled exactly
        // when each encoded Random has that length. A shorter encoding makes arraycopy throw, and
        // that exception is wrapped as SSLHandshakeException.
        System.arraycopy(serverRandomBytes, 0, randomData, 0, Random.RANDOM_BYTES_LENGTH + 4);
        System.arraycopy(clientRandomBytes, 0, randomData, Random.RANDOM_BYTES_LENGTH + 4, Random.RANDOM_BYTES_LENGTH + 4);

        if (Util.isDebug()) {
          Util.log("Calculating keyExpansion random data: " + Util.toHexString(randomData, ' ', 16));
        }

        // Seeds the generator with the master secret, the label "key expansion" and the joined
        // randoms; next(256) then supplies the block that all four keys are cut from.
        final BelPRDBelT prd = new BelPRDBelT(session.getMasterSecret(), "key expansion", randomData);
        final byte[] keyExpansion = prd.next(256);

        // pos walks through keyExpansion in this order: client MAC key, server MAC key, client
        // key, server key. With MAC key size m and key size k, the slices start at 0, m, 2m and 2m
        // + k, and 2m + 2k bytes are used in all. Changing the order changes which bytes each side
        // receives.
        int pos = 0;
        final SecretKeyFactory skf = SecretKeyFactory.getInstance("BelT");

        final byte[] clientMacKeyBytes = new byte[cipherSuite.getMacKeySize()];
        System.arraycopy(keyExpansion, pos, clientMacKeyBytes, 0, clientMacKeyBytes.length);
        pos += clientMacKeyBytes.length;
        clientMACKey = (SecretKeyAbstr) skf.generateSecret(new SecretKeyBelTSpec(clientMacKeyBytes, null));

        final byte[] serverMacKeyBytes = new byte[cipherSuite.getMacKeySize()];
        System.arraycopy(keyExpansion, pos, serverMacKeyBytes, 0, serverMacKeyBytes.length);
        pos += serverMacKeyBytes.length;
        serverMACKey = (SecretKeyAbstr) skf.generateSecret(new SecretKeyBelTSpec(serverMacKeyBytes, null));

        final byte[] clientKeyBytes = new byte[cipherSuite.getKeySize()];
        System.arraycopy(keyExpansion, pos, clientKeyBytes, 0, clientKeyBytes.length);
        pos += clientKeyBytes.length;
        clientKey = (SecretKeyAbstr) skf.generateSecret(new SecretKeyBelTSpec(clientKeyBytes, null));

        final byte[] serverKeyBytes = new byte[cipherSuite.getKeySize()];
        System.arraycopy(keyExpansion, pos, serverKeyBytes, 0, serverKeyBytes.length);
        pos += serverKeyBytes.length;
        serverKey = (SecretKeyAbstr) skf.generateSecret(new SecretKeyBelTSpec(serverKeyBytes, null));
      }

      // Runs for every suite, but it logs only the IVs and only in debug mode.
      dumpKeys();
    } catch (Exception e) {
      // Every exception from the block becomes SSLHandshakeException, and initCause keeps the
      // original exception attached.
      SSLHandshakeException se = new SSLHandshakeException(e.getMessage());
      se.initCause(e);
      throw se;
    }
  }

  private void dumpKeys() {
    if (Util.isDebug()) {
      if (serverIV != null) {
        Util.log("KeyMaterialCalculator, serverIV=" + Util.toHexString(serverIV.getIV(), ' '));
      }
      if (clientIV != null) {
        Util.log("KeyMaterialCalculator, clientIV=" + Util.toHexString(clientIV.getIV(), ' '));
      }
    }
  }

  public SecretKey getServerKey() {
    return serverKey;
  }

  public SecretKey getClientKey() {
    return clientKey;
  }

  public SecretKey getServerMACKey() {
    return serverMACKey;
  }

  public SecretKey getClientMACKey() {
    return clientMACKey;
  }

  public IvParameterSpec getServerIV() {
    return serverIV;
  }

  public IvParameterSpec getClientIV() {
    return clientIV;
  }

  /**
   * Destroys each of the four keys that implements Destroyable, logging its id in debug mode, then
   * nulls every key field either way, so the key getters return null afterwards. The IV fields are
   * left as they are.
   */
  public void destroy() {
    if (serverKey instanceof Destroyable) {
      if (Util.isDebug()) {
        Util.log("Destroying server secret key, id: " + Util.toHexString(serverKey.getId(), ' '));
      }
      ((Destroyable) serverKey).destroy();
    }
    serverKey = null;

    if (clientKey instanceof Destroyable) {
      if (Util.isDebug()) {
        Util.log("Destroying client secret key, id: " + Util.toHexString(clientKey.getId(), ' '));
      }
      ((Destroyable) clientKey).destroy();
    }
    clientKey = null;

    if (serverMACKey instanceof Destroyable) {
      if (Util.isDebug()) {
        Util.log("Destroying server MAC secret key, id: " + Util.toHexString(serverMACKey.getId(), ' '));
      }
      ((Destroyable) serverMACKey).destroy();
    }
    serverMACKey = null;

    if (clientMACKey instanceof Destroyable) {
      if (Util.isDebug()) {
        Util.log("Destroying client MAC secret key, id: " + Util.toHexString(clientMACKey.getId(), ' '));
      }
      ((Destroyable) clientMACKey).destroy();
    }
    clientMACKey = null;
  }
}
