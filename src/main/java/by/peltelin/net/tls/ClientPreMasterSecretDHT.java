/*
 * Computes the client's master secret for the wrapped pre-master exchange, once the server public
 * key and both randoms are set. generate joins the randoms into paramC0 and draws a fresh 48-byte
 * pre-master secret. It wraps that secret with the server key into the token that getClientParams
 * returns. It then derives a 48-byte master secret from the pre-master secret, a fixed label and
 * paramC0. The token exists only after generate has run.
 */
package by.peltelin.net.tls;

import by.peltelin.crypto.avcryptj.BelPRDBelT;
import by.peltelin.crypto.provider.Destroyable;
import by.peltelin.crypto.provider.KeyHeaderWrapParameterSpec;
import by.peltelin.crypto.provider.SecretKeyGenericSpec;

import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

/**
 * Client side construction of the master secret using a pre-master secret
 * wrapped with the server public key.
 */
class ClientPreMasterSecretDHT implements PreMasterSecret<ServerDHTParams, ClientDHTParams, SecretKey> {
	private SecretKey paramK;
	private byte[] paramC0;
	private PublicKey serverPublicKey;
	private byte[] token;
	private byte[] clientRandom;
	private byte[] serverRandom;

	@Override
	public ServerDHTParams getServerParams() {
		ServerDHTParams result = new ServerDHTParams(serverPublicKey);
		return result;
	}

	@Override
	public void setServerParams(ServerDHTParams params) {
		this.serverPublicKey = params.getServerPublicKey();
	}

	@Override
	public ClientDHTParams getClientParams() {
		return new ClientDHTParams(token);
	}

	@Override
	public void setClientParams(ClientDHTParams params) {
		this.token = params.getToken();
	}

	@Override
	public void setServerRandom(byte[] random) {
		this.serverRandom = random;
	}

	@Override
	public void setClientRandom(byte[] random) {
		this.clientRandom = random;
	}

	@Override
	public SecretKey generate() {
		if (Util.isDebug())
			Util.log("Generate master secret.");

		if (clientRandom == null)
			throw new RuntimeException("Client random not initialized.");

		if (serverRandom == null)
			throw new RuntimeException("Server random not initialized.");

		generateC0();

		if (serverPublicKey == null)
			throw new RuntimeException("Parameter serverPublicKey not initialized.");

		generateK();
		return paramK;
	}

	private void generateK() {
		try {
			if (Util.isDebug()) {
				Util.log("Generate paramK.");
				Util.log("serverPublicKey: " + Util.toHexString(serverPublicKey.getEncoded(), ' '));
			}

			// A new random pre-master secret is drawn on every call, so calling generate twice
			// yields a different token and a different key.
			byte[] preMasterSecretValue = new byte[48];
			SecureRandom sr = SecureRandom.getInstance("BelPRD");
			sr.nextBytes(preMasterSecretValue);
			SecretKeyFactory skf = SecretKeyFactory.getInstance("Generic");
			SecretKey preMasterSecret = skf.generateSecret(new SecretKeyGenericSpec(preMasterSecretValue, null));

			Cipher cipherWrap = Cipher.getInstance("BignWrap");
			// A 16-byte all-zero key header is passed to the wrap cipher as its parameter.
			byte[] keyHeader = new byte[16];
			Arrays.fill(keyHeader, (byte) 0);
			KeyHeaderWrapParameterSpec spec = new KeyHeaderWrapParameterSpec(keyHeader);
			cipherWrap.init(Cipher.WRAP_MODE, serverPublicKey, spec);
			this.token = cipherWrap.wrap(preMasterSecret);

			String label = "master secret";
			// The generator is seeded with the pre-master secret, the "master secret" label and
			// the client-then-server randoms; its first 48 bytes become the master key.
			BelPRDBelT prd = new BelPRDBelT(preMasterSecret, label, paramC0);
			byte[] masterSecretValue = prd.next(48);
			skf = SecretKeyFactory.getInstance("Generic");
			this.paramK = skf.generateSecret(new SecretKeyGenericSpec(masterSecretValue, null));

			// The pre-master secret is destroyed only after both wrapping and derivation have used
			// it; keys that are not Destroyable are left as they are.
			if (preMasterSecret instanceof Destroyable)
				((Destroyable) preMasterSecret).destroy();

			if (Util.isDebug())
				Util.log("ParamK generated.");

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
	}

	private void generateC0() {
		if (Util.isDebug())
			Util.log("Generate paramC0.");

		// Exactly 32 bytes are copied from each random, client first and then server. Each random
		// must hold at least 32 bytes; with two 32-byte randoms, paramC0 is 64 bytes.
		paramC0 = new byte[clientRandom.length + serverRandom.length];
		System.arraycopy(clientRandom, 0, paramC0, 0, 32);
		System.arraycopy(serverRandom, 0, paramC0, 32, 32);

		if (Util.isDebug())
			Util.log("ParamC0 generated.");
	}
}
