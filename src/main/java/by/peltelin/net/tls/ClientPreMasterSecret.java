/*
 * Computes the client's master secret for the BDH exchange. The server's p, g and va and both
 * randoms must be set first. generate then derives paramC0 from the randoms, creates an ephemeral
 * key pair over p and g, and extracts the client value vb. It then runs the "AvTLSMasterSecret"
 * key generator with the server's va and the ephemeral private key. After generate,
 * getClientParams carries the new vb and getParamC0 exposes the combined randoms.
 */
package by.peltelin.net.tls;

import by.peltelin.crypto.pkcs11.provider.bign.SecretKeyAvTLSMasterSecret;
import by.peltelin.crypto.provider.AvTLSMasterSecretParameterSpec;
import by.peltelin.crypto.provider.Destroyable;
import by.peltelin.crypto.provider.KeyBdhSpec;
import by.peltelin.crypto.provider.KeyPairGenParameterBdhImpl;
import by.peltelin.crypto.provider.PublicVA;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Client side construction of the master secret using BDH key agreement.
 */
class ClientPreMasterSecret
		implements PreMasterSecret<ServerBDHParams, ClientBDHParams, SecretKeyAvTLSMasterSecret>,
		OldAvTLSFirstTimeGeneratedParamC0Container {
	private static final int DEFAULT_L = 1022;
	private static final int DEFAULT_R = 161;
	private SecretKey paramK;
	private byte[] paramC0;
	private PublicKey publicKey;
	private PrivateKey privateKey;
	private byte[] paramP;
	private byte[] paramG;
	/**
	 * Server value received through setServerParams, used as the peer public value in the
	 * agreement.
	 */
	private byte[] paramVa;
	/**
	 * Client value; generateK overwrites it with the ephemeral public key's value, so it reflects
	 * this exchange only after generate.
	 */
	private byte[] paramVb;
	private byte[] clientRandom;
	private byte[] serverRandom;

	@Override
	public ServerBDHParams getServerParams() {
		ServerBDHParams result = new ServerBDHParams(paramP, paramG, paramVa);
		return result;
	}

	@Override
	public void setServerParams(ServerBDHParams params) {
		this.paramP = params.getParamP();
		this.paramG = params.getParamG();
		this.paramVa = params.getParamVa();
	}

	@Override
	public ClientBDHParams getClientParams() {
		return new ClientBDHParams(paramVb);
	}

	@Override
	public void setClientParams(ClientBDHParams params) {
		this.paramVb = params.getParamVb();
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
	public SecretKeyAvTLSMasterSecret generate() {
		if (Util.isDebug())
			Util.log("Generate master secret.");

		// The randoms are checked before generateC0, which reads both; p, g and va are checked
		// afterwards, just before generateK needs them.
		if (clientRandom == null)
			throw new RuntimeException("Client random not initialized.");

		if (serverRandom == null)
			throw new RuntimeException("Server random not initialized.");

		generateC0();

		if (paramP == null)
			throw new RuntimeException("Parameter p not initialized.");

		if (paramG == null)
			throw new RuntimeException("Parameter g not initialized.");

		if (paramVa == null)
			throw new RuntimeException("Parameter va not initialized.");

		generateK();
		// The ephemeral keys are destroyed once the secret exists; keys that are not Destroyable
		// stay referenced.
		destroyKeys();
		// The cast holds only when the "AvTLSMasterSecret" generator returns that key type;
		// otherwise a ClassCastException is thrown.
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
				Util.log("ParamP: " + Util.toHexString(paramP, ' '));
				Util.log("ParamG: " + Util.toHexString(paramG, ' '));
			}

			// Generate ephemeral BDH private and public keys
			KeyPairGenParameterBdhImpl kpgSpec = new KeyPairGenParameterBdhImpl(DEFAULT_L, DEFAULT_R, paramP, paramG,
					null);
			KeyPairGenerator kpGen = KeyPairGenerator.getInstance("BDHEphemer");
			kpGen.initialize(kpgSpec);
			KeyPair kp = kpGen.generateKeyPair();
			publicKey = kp.getPublic();

			KeyFactory kf = KeyFactory.getInstance("Bdh");
			// The value vb is read from the ephemeral public key through the key factory's
			// KeyBdhSpec, and getClientParams later returns it.
			KeyBdhSpec bdhKeySpec = kf.getKeySpec(publicKey, KeyBdhSpec.class);
			paramVb = bdhKeySpec.getValue();

			if (Util.isDebug())
				Util.log("ParamVb: " + Util.toHexString(paramVb, ' '));

			privateKey = kp.getPrivate();
			PublicVA publicVa = new PublicVA(paramVa);

			// Generate client & server master secret then
			KeyGenerator kg = KeyGenerator.getInstance("AvTLSMasterSecret");
			kg.init(new AvTLSMasterSecretParameterSpec(publicVa, privateKey));
			paramK = kg.generateKey();

			if (Util.isDebug())
				Util.log("ParamK generated.");

		} catch (Exception e) {
			e.printStackTrace();
			// Any provider failure is rethrown unchecked with only its message, so the stack trace
			// is printed first.
			throw new RuntimeException(e.getMessage());
		}
	}

	private void generateC0() {
		if (Util.isDebug())
			Util.log("Generate paramC0.");

		// Each byte is the XOR of the two randoms at the same index, and the result is as long as
		// clientRandom, so serverRandom must be at least that long; for bytes 0x0F and 0xF0 the
		// result byte is 0xFF.
		byte[] result = new byte[clientRandom.length];

		for (int i = 0; i < clientRandom.length; i++) {
			result[i] = (byte) (clientRandom[i] ^ serverRandom[i]);
		}

		paramC0 = result;

		if (Util.isDebug())
			Util.log("ParamC0 generated.");
	}

	public byte[] getParamC0() {
		return paramC0;
	}
}
