/*
 * Server side of the BDH key agreement. The constructor generates an ephemeral key pair and keeps
 * its p, g and public value va, which getServerParams hands out for sending to the client. The
 * client's value vb arrives through setClientParams and the two randoms through setClientRandom
 * and setServerRandom; all three must be set before generate. generate derives paramC0 from the
 * randoms and the master secret key paramK from vb and the private key, then destroys the key pair
 * where the keys support it.
 */
package by.peltelin.net.tls;

import by.peltelin.crypto.pkcs11.provider.bign.SecretKeyAvTLSMasterSecret;
import by.peltelin.crypto.provider.AvTLSMasterSecretParameterSpec;
import by.peltelin.crypto.provider.Destroyable;
import by.peltelin.crypto.provider.KeyBdhSpec;
import by.peltelin.crypto.provider.KeyPairGenParameterBdhImpl;
import by.peltelin.crypto.provider.PublicVB;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

class ServerPreMasterSecret implements PreMasterSecret<ServerBDHParams, ClientBDHParams, SecretKeyAvTLSMasterSecret>, OldAvTLSFirstTimeGeneratedParamC0Container {

    private SecretKey paramK;
    private byte[] paramC0;
    
    private PublicKey publicKey;
    private PrivateKey privateKey;

    /* BDHParams from Client */
    private byte[] paramVb;

    /* BDHParams from Server */
    private byte[] paramP;
    private byte[] paramG;
    private byte[] paramVa;

    private byte[] clientRandom;
    private byte[] serverRandom;

    ServerPreMasterSecret() {
        try {
            // The key pair is generated with the fixed PreMasterSecret.BDH parameters; a
            // KeyFactory then reads p, g and the public value back out of the public key as a
            // KeyBdhSpec.
            KeyPairGenParameterBdhImpl kpgSpec = new KeyPairGenParameterBdhImpl(1022,
                    161,
                    PreMasterSecret.BDH.PARAM_P,
                    PreMasterSecret.BDH.PARAM_G,
                    null);
            KeyPairGenerator kpGen = KeyPairGenerator.getInstance("BDHEphemer");
            kpGen.initialize(kpgSpec);
            KeyPair kp = kpGen.generateKeyPair();
            publicKey = kp.getPublic();
            KeyFactory kf = KeyFactory.getInstance("BDH");
            KeyBdhSpec keySpec = kf.getKeySpec(publicKey, KeyBdhSpec.class);
            paramP = keySpec.getP();
            paramG = keySpec.getG();
            paramVa = keySpec.getValue();
            privateKey = kp.getPrivate();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    public ServerBDHParams getServerParams() {

        try {
            return new ServerBDHParams(paramP, paramG, paramVa);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Only p, g and va are replaced; the key pair from the constructor stays as it is and is the
     * one generateK uses.
     */
    public void setServerParams(ServerBDHParams params) {
        this.paramP = params.getParamP();
        this.paramG = params.getParamG();
        this.paramVa = params.getParamVa();
    }

    public ClientBDHParams getClientParams() {
        return new ClientBDHParams(paramVb);
    }

    public void setClientRandom(byte[] random) {
        this.clientRandom = random;
    }

    public void setServerRandom(byte[] random) {
        this.serverRandom = random;
    }

    public void setClientParams(ClientBDHParams params) {
        this.paramVb = params.getParamVb();
    }

    public SecretKeyAvTLSMasterSecret generate() {

        if (clientRandom == null) {
            throw new RuntimeException("Client random not initialized.");
        }

        if (serverRandom == null) {
            throw new RuntimeException("Server random not initialized.");
        }

        // paramC0 depends only on the two randoms, so it is computed before vb is checked; a
        // missing vb still leaves paramC0 set.
        generateC0();

        if (paramVb == null) {
            throw new RuntimeException("Parameter vb value not initialized.");
        }

        generateK();
        // Destroying has to come after generateK, which needs the private key; afterwards the key
        // fields may be null.
        destroyKeys();

        // The cast expects the AvTLSMasterSecret generator to return that class; any other type
        // throws ClassCastException.
        return (SecretKeyAvTLSMasterSecret) paramK;
    }

    private void destroyKeys() {
        if (privateKey instanceof Destroyable) {
            ((Destroyable) privateKey).destroy();
            privateKey = null;
        }

        if (publicKey instanceof Destroyable) {
            ((Destroyable) publicKey).destroy();
            publicKey = null;
        }
    }

    private void generateK() {
        try {
            if (Util.isDebug()) {
                Util.log("Generate paramK.");
            }

            // The master secret comes from the client's vb and this side's private key through the
            // AvTLSMasterSecret KeyGenerator; any failure becomes a RuntimeException with the
            // message only.
            PublicVB publicVb = new PublicVB(paramVb);
            KeyGenerator kg = KeyGenerator.getInstance("AvTLSMasterSecret");
            kg.init(new AvTLSMasterSecretParameterSpec(publicVb, privateKey));
            paramK = kg.generateKey();

            if (Util.isDebug()) {
                Util.log("ParamK generated.");
            }
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    private void generateC0() {
        if (Util.isDebug()) {
            Util.log("Generate paramC0.");
        }

        // paramC0 is the byte-wise XOR of the two randoms over the client random's length, e.g.
        // 0x0F XOR 0xF0 gives 0xFF; the server random must be at least that long.
        byte[] result = new byte[clientRandom.length];
        for (int i = 0; i < clientRandom.length; i++) {
            result[i] = (byte) (clientRandom[i] ^ serverRandom[i]);
        }
        this.paramC0 = result;

        if (Util.isDebug()) {
            Util.log("ParamC0 generated.");
        }
    }

    /**
     * @return the paramC0
     */
    public byte[] getParamC0() {
        return paramC0;
    }
}
