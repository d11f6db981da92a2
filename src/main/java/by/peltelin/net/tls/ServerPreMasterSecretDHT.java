/*
 * Server side of the DHT key transport. The server's long-term key pair is given to the
 * constructor, and the client sends a token that this side unwraps with the private key. generate
 * first builds paramC0 from the client and server randoms, then unwraps the token into a
 * pre-master secret and derives a 48-byte master secret from it, seeded with paramC0. The randoms
 * and the client parameters must be set before generate.
 */
package by.peltelin.net.tls;

import by.peltelin.crypto.avcryptj.BelPRDBelT;
import by.peltelin.crypto.provider.Destroyable;
import by.peltelin.crypto.provider.KeyHeaderWrapParameterSpec;
import by.peltelin.crypto.provider.SecretKeyGenericSpec;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

class ServerPreMasterSecretDHT implements PreMasterSecret<ServerDHTParams, ClientDHTParams, SecretKey> {

    private SecretKey paramK;
    private byte[] paramC0;
    private PublicKey publicKey;
    private PrivateKey privateKey;

    /* ClientDHTParams from Client */
    private byte[] token;

    private byte[] clientRandom;
    private byte[] serverRandom;

    ServerPreMasterSecretDHT(PrivateKey privateKey, PublicKey publicKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public ServerDHTParams getServerParams() {

        try {
            return new ServerDHTParams(publicKey);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Only the public key is replaced; the private key used for unwrapping stays the one given to
     * the constructor.
     */
    public void setServerParams(ServerDHTParams params) {
        this.publicKey = params.getServerPublicKey();
    }

    public ClientDHTParams getClientParams() {
        return new ClientDHTParams(token);
    }

    public void setClientRandom(byte[] random) {
        this.clientRandom = random;
    }

    public void setServerRandom(byte[] random) {
        this.serverRandom = random;
    }

    public void setClientParams(ClientDHTParams params) {
        this.token = params.getToken();
    }

    public SecretKey generate() {

        if (clientRandom == null) {
            throw new RuntimeException("Client random not initialized.");
        }

        if (serverRandom == null) {
            throw new RuntimeException("Server random not initialized.");
        }

        // paramC0 must exist before generateK, which uses it as the derivation seed.
        generateC0();

        if (token == null) {
            throw new RuntimeException("Parameter vb value not initialized.");
        }

        generateK();

        return paramK;
    }

    private void generateK() {
        try {
            if (Util.isDebug()) {
                Util.log("Generate paramK.");
                Util.log("token: " + Util.toHexString(token, ' '));
            }

            // The token is unwrapped with the BignWrap cipher in UNWRAP_MODE, using the private
            // key and a 16-byte header of zero bytes, into a Generic secret key.
            Cipher cipherWrap = Cipher.getInstance("BignWrap");
            // set wrapping algorithm parameters
            byte[] keyHeader = new byte[16];
            Arrays.fill(keyHeader, (byte)0);
            KeyHeaderWrapParameterSpec spec = new KeyHeaderWrapParameterSpec(keyHeader);          
            cipherWrap.init(Cipher.UNWRAP_MODE, privateKey, spec);

            SecretKey preMasterSecret = (SecretKey) cipherWrap.unwrap(token, "Generic", Cipher.SECRET_KEY);
            // The master secret is 48 bytes taken from BelPRDBelT, keyed by the pre-master secret
            // with the label "master secret" and paramC0 as seed; the pre-master key is then
            // destroyed if it supports that.
            BelPRDBelT prd = new BelPRDBelT(preMasterSecret, "master secret", paramC0);
            byte[] masterSecretValue = prd.next(48);
            SecretKeyFactory skf = SecretKeyFactory.getInstance("Generic");
            paramK = skf.generateSecret(new SecretKeyGenericSpec(masterSecretValue, null));

            if (preMasterSecret instanceof Destroyable) {
                ((Destroyable)preMasterSecret).destroy();
            }

            if (Util.isDebug()) {
                Util.log("ParamK generated.");
            }
        } catch (Exception e) {
            // Failures are wrapped with their cause kept.
            throw new RuntimeException(e);
        }
    }

    private void generateC0() {
        if (Util.isDebug()) {
            Util.log("Generate paramC0.");
        }

        // paramC0 is the client random followed by the server random. Exactly 32 bytes of each are
        // copied, so two 32-byte randoms give 64 bytes, and a shorter random throws
        // IndexOutOfBoundsException.
        paramC0 = new byte[clientRandom.length + serverRandom.length];
        System.arraycopy(clientRandom, 0, paramC0, 0, 32);
        System.arraycopy(serverRandom, 0, paramC0, 32, 32);

        if (Util.isDebug()) {
            Util.log("ParamC0 generated.");
        }
    }
}
