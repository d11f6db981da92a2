/*
 * Protects the TLS records of one connection end. init derives key material from the session and
 * the two randoms. It also creates a main cipher, a dual cipher and a MAC signature for each
 * direction. The process methods then transform a record's fragment in place: writes pass the
 * plaintext through the dual cipher's update and the main cipher's doFinal and append a MAC, and
 * reads split off the trailing MAC, decrypt and verify it. Alert records use only the main cipher
 * and the derived IV, with no MAC. init must run before any process call, and destroy ends pending
 * operations before releasing the key material.
 */
package by.peltelin.net.tls;

import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyMac;
import by.peltelin.crypto.pkcs11.provider.bign.PublicKeyMac;
import by.peltelin.crypto.provider.SharedSessionParameterSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

/**
 * This class provides the keys for encryption and MAC generation, as well us the
 * according algorithms and the operations itself.
 */

class SecurityParameters implements SecurityParametersIntf {

	/**
	 * Fixed 12-byte constant, eleven letters and a terminating zero byte, that starts the appendix
	 * fed into every record's MAC.
	 */
	private static final byte[] TRUEBLACKER = { 't', 'r', 'u', 'e',
			'b', 'l', 'a', 'c', 'k', 'e', 'r', '\000' };
	/**
	 * Minimum length in bytes of record data plus the 12-byte constant; shorter totals get zero
	 * padding, so with this constant only fragments under 4 bytes are padded.
	 */
	private static final int MAC_INPUTDATA_MIN_LEN = 16;
	static final byte[] MAC = { -86, -86, -86, -86 };
	/**
	 * Source of the zero padding bytes; the largest pad actually taken is 4 bytes, for an empty
	 * fragment (16 - 0 - 12).
	 */
	private static final byte[] PAD_BLOCK = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0 };

	SecurityParameters() {
	}

	private CipherSuite cipherSuite; // negotiated cipher suite
	private Cipher writeCipher; // negotiated cipher
	private Cipher writeCipherDual; // negotiated cipher dual
	private Signature writeMAC; // negotiated mac
	private Cipher readCipher; // negotiated cipher
	private Cipher readCipherDual; // negotiated cipher dual
	private Signature readMAC; // negotiated mac
	private KeyMaterialCalculator kmc; // key material calculator
	/**
	 * Decides which side's keys and IVs the six getters below return for writing and for reading.
	 */
	private boolean isServerConnection; // whether this is a server or client
										// connection end

	private SharedSessionParameterSpec initReadSpec = null;
	/**
	 * Session parameter specs for the two directions, created with session id 0 on the first
	 * record in each direction and kept until cleanUp; every record reuses their session id for
	 * the main cipher and the MAC key.
	 */
	private SharedSessionParameterSpec initWriteSpec = null;

	/**
	 * The negotiated cipher suite between this source and destination has to be
	 * set via this method. Cipher suite parameters are calculated and provided
	 * for further use.
	 * 
	 * @param session
	 *            TLS session
	 * @param clientRandom
	 *            random value
	 * @param serverRandom
	 *            random value
	 * @throws SSLHandshakeException
	 *             if the cipher suite can not be instantiated
	 */
	public void init(SSLSocket.ConnectionEnd connectionEnd,
			SSLSession session, Random clientRandom, Random serverRandom)
			throws IOException {
		Util.log("Security parameters initialize.");
		// A fresh calculator on each init; every key and IV getter reads from it, so none may be
		// called before init has run.
		kmc = new KeyMaterialCalculator();
		cipherSuite = session.getCipherSuiteInt();
		kmc.calculate(session, clientRandom, serverRandom);
		this.isServerConnection = connectionEnd.isServer();
		try {
			// Read and write get separate instances so each direction keeps its own state; an
			// unknown algorithm or padding is reported as a handshake failure with the original
			// cause attached.
			this.writeCipher = Cipher.getInstance(cipherSuite.getCipherAlg());
			this.writeCipherDual = Cipher.getInstance(cipherSuite.getCipherDualAlg());
			this.writeMAC = Signature.getInstance(cipherSuite.getMacAlg());
			this.readCipher = Cipher.getInstance(cipherSuite.getCipherAlg());
			this.readCipherDual = Cipher.getInstance(cipherSuite.getCipherDualAlg());
			this.readMAC = Signature.getInstance(cipherSuite.getMacAlg());
			
		} catch (java.security.NoSuchAlgorithmException e) {
			SSLHandshakeException e1 = new SSLHandshakeException(e.getMessage());
			e1.initCause(e);
			throw e1;
		} catch (javax.crypto.NoSuchPaddingException e) {
			SSLHandshakeException e1 = new SSLHandshakeException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}
		Util.log("Security parameters initialized.");
	}

	private SecretKey getWriteKey() {
		// The server writes with the server key and reads with the client key, and the client does
		// the reverse; the MAC key and IV getters follow the same rule.
		return isServerConnection ? kmc.getServerKey() : kmc.getClientKey();
	}

	private SecretKey getReadKey() {
		return isServerConnection ? kmc.getClientKey() : kmc.getServerKey();
	}

	private SecretKey getWriteMACKey() {
		return isServerConnection ? kmc.getServerMACKey() : kmc.getClientMACKey();
	}

	private SecretKey getReadMACKey() {
		return isServerConnection ? kmc.getClientMACKey() : kmc.getServerMACKey();
	}

	private IvParameterSpec getWriteIV() {
		return isServerConnection ? kmc.getServerIV() : kmc.getClientIV();
	}

	private IvParameterSpec getReadIV() {
		return isServerConnection ? kmc.getClientIV() : kmc.getServerIV();
	}

	/**
	 * This method is used to decrypt the received text/alerts with the security
	 * parameters
	 */
	public synchronized void processReadAlert(TLSText text) throws IOException {

		try {

			// Alert records are decrypted with the main read cipher alone, using the derived read
			// IV and with no MAC check or session spec; any failure becomes an
			// SSLProtocolException.
			SecretKey readKey = getReadKey();
			IvParameterSpec readIV = getReadIV();
			
			if (Util.isDebug()) {
				Util.log("SecurityParameters.initDecrypt readCipher, iv="
						+ Util.toHexString(readIV.getIV(), ' '));
			}
			
			readCipher.init(Cipher.DECRYPT_MODE, readKey, readIV);
			text.fragment = readCipher.doFinal(text.fragment, 0, text.fragment.length);
			
		} catch (Exception e) {
			SSLProtocolException e1 = new SSLProtocolException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}

		// This method never returns normally: after decryption the fragment is parsed as an alert
		// and raised as an AlertException with flag false.
		Alert alert = Alert.read(new ByteArrayInputStream(text.fragment));
		throw new AlertException(alert, false);
	}

	public synchronized void processRead(TLSText text) throws IOException {

		// The fragment is ciphertext followed by macSize MAC bytes; a fragment shorter than the
		// MAC cannot hold one and is rejected before any key is touched.
		int macSize = cipherSuite.getMacSize();

		if (text.fragment.length < macSize) {
			throw new SSLProtocolException("decryption_failed");
		}

		try {
			SecretKey readKey = getReadKey();
			IvParameterSpec readIV = getReadIV();
			
			if (Util.isDebug()) {
				Util.log("SecurityParameters.initDecryptVerify readCipher, iv="
						+ Util.toHexString(readIV.getIV(), ' '));
			}
			
			if(initReadSpec == null) {
				initReadSpec = new SharedSessionParameterSpec(0L);
			}
			
			// Both read ciphers are re-initialized for every record: the dual cipher with the
			// shared spec, and the main cipher with a new spec carrying that spec's session id and
			// the read IV.
			readCipherDual.init(Cipher.DECRYPT_MODE, readKey, initReadSpec);
			readCipher.init(Cipher.DECRYPT_MODE, readKey, new SharedSessionParameterSpec(initReadSpec.getSessionId(), readIV));
			
			SecretKey readMACKey = getReadMACKey();
			if (Util.isDebug()) {
				Util.log("SecurityParameters.initDecryptVerify readMAC");
			}
			// The verifier key is bound to the same session id as the ciphers.
			readMAC.initVerify(new PublicKeyMac(readMACKey, initReadSpec.getSessionId()));
			
			// Example: if getMacSize() returned 8, a 40-byte fragment has 32 ciphertext bytes at
			// offset 0 and the MAC at offsets 32 to 39.
			int fragmentLength = text.fragment.length - macSize;
			ByteArrayOutputStream baos = new ByteArrayOutputStream(fragmentLength);

			// The ciphertext goes through the dual cipher's update, then the main cipher's doFinal
			// yields any remaining plaintext; this code feeds only that final part into the
			// verifier, ahead of the appendix.
			baos.write(readCipherDual.update(text.fragment, 0, fragmentLength));
			byte[] lastPart = readCipher.doFinal();
			if (lastPart.length > 0) {
				baos.write(lastPart);
				readMAC.update(lastPart);
			}
			
			ByteArrayOutputStream appendix = new ByteArrayOutputStream(MAC_INPUTDATA_MIN_LEN);
			appendix.write(TRUEBLACKER);
			// Example: a 2-byte ciphertext gives 2 + 12 = 14, so 2 zero bytes are added and the
			// appendix is 14 bytes; from 4 bytes up no padding is added.
			int currentLength = fragmentLength + TRUEBLACKER.length;
			if (currentLength < MAC_INPUTDATA_MIN_LEN) {
				int padLength = MAC_INPUTDATA_MIN_LEN - currentLength;
				appendix.write(PAD_BLOCK, 0, padLength);
			}
			readMAC.update(appendix.toByteArray());
			// Compares the fragment's last macSize bytes against everything fed to the verifier
			// since initVerify.
			boolean result = readMAC.verify(text.fragment, fragmentLength, macSize);
			
			if (Util.isDebug()) {
				Util.log("verifyMAC: fragmentMAC="
						+ Util.toHexString(text.fragment, fragmentLength, macSize, ' ', 0)
						+ ", result=" + result);
			}
	
			if (result) {
				Util.log("verifyMAC: OK");
				
			} else {
				Util.log("verifyMAC: differs, throw exception");
				throw new SSLProtocolException("bad_record_mac");
			}
			
			// The fragment is replaced by the plaintext only after the MAC matched; on any failure
			// it keeps the received bytes and the error is rethrown as SSLProtocolException.
			text.fragment = baos.toByteArray();
			
		} catch (Exception e) {
			SSLProtocolException e1 = new SSLProtocolException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}
	}

	/**
	 * Returns the data unchanged.
	 * 
	 * @param data
	 *            data that should be decompressed
	 * @return decompressed data
	 */

	byte[] decompress(byte data[]) {
		// no compression in this implementation
		return data;
	}

	/**
	 * Counterpart of processReadAlert: encrypts the alert with the main write cipher and write IV
	 * only, with no MAC or session spec, and replaces the fragment with the result.
	 */
	public synchronized void processWriteAlert(TLSText text) throws IOException {
		try {
			SecretKey writeKey = getWriteKey();
			IvParameterSpec writeIV = getWriteIV();
			
			if (Util.isDebug()) {
				Util.log("SecurityParameters.initEncrypt writeCipher, iv="
						+ Util.toHexString(writeIV.getIV(), ' '));
			}
			
			writeCipher.init(Cipher.ENCRYPT_MODE, writeKey, writeIV);
			text.fragment = writeCipher.doFinal(text.fragment, 0, text.fragment.length);
			
		} catch (Exception e) {
			SSLProtocolException e1 = new SSLProtocolException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}
	}

	/**
	 * Returns the data unchanged.
	 * 
	 * @param data
	 *            data that should be compressed
	 * @return compressed data
	 */
	byte[] compress(byte data[]) {
		// no compression in this implementation
		return data;
	}

	public synchronized void processWrite(TLSText text) throws IOException {

		try {

			SecretKey writeKey = getWriteKey();
			IvParameterSpec writeIV = getWriteIV();
			
			if (Util.isDebug()) {
				Util.log("SecurityParameters.initSignEncrypt writeCipher, iv="
						+ Util.toHexString(writeIV.getIV(), ' '));
			}
			
			if(initWriteSpec == null) {
				initWriteSpec = new SharedSessionParameterSpec(0L);
			}
			
			// Same two-cipher setup as processRead, using the write key, the write spec created on
			// first use and the write IV.
			writeCipherDual.init(Cipher.ENCRYPT_MODE, writeKey, initWriteSpec);
			writeCipher.init(Cipher.ENCRYPT_MODE, writeKey,	new SharedSessionParameterSpec(initWriteSpec.getSessionId(), writeIV));
			
			SecretKey writeMACKey = getWriteMACKey();
			if (Util.isDebug()) {
				Util.log("SecurityParameters.initSignEncrypt writeMAC");
			}
			writeMAC.initSign(new PrivateKeyMac(writeMACKey, initWriteSpec.getSessionId()));

			// Here the whole fragment is plaintext; the output is the dual cipher's update result,
			// then the main cipher's doFinal result, then the MAC.
			int fragmentLength = text.fragment.length;
			ByteArrayOutputStream baos = new ByteArrayOutputStream(fragmentLength);

			baos.write(writeCipherDual.update(text.fragment, 0, fragmentLength));
			baos.write(writeCipher.doFinal());
			
			ByteArrayOutputStream appendix = new ByteArrayOutputStream(MAC_INPUTDATA_MIN_LEN);
			appendix.write(TRUEBLACKER);
			// Padding is worked out as in processRead but from the plaintext length; example: an
			// empty fragment gives 0 + 12 = 12, so 4 zero bytes make a 16-byte appendix.
			int currentLength = fragmentLength + TRUEBLACKER.length;
			if (currentLength < MAC_INPUTDATA_MIN_LEN) {
				int padLength = MAC_INPUTDATA_MIN_LEN - currentLength;
				appendix.write(PAD_BLOCK, 0, padLength);
			}
			// From this code the signer receives only the appendix.
			writeMAC.update(appendix.toByteArray());
			byte[] calculatedMAC = writeMAC.sign();
			baos.write(calculatedMAC);
			
			if (Util.isDebug()) {
				Util.log("generateMAC: calculatedMAC="
						+ Util.toHexString(calculatedMAC, ' '));
			}
			text.fragment = baos.toByteArray();
			
		} catch (Exception e) {
			SSLProtocolException e1 = new SSLProtocolException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}
	}

	public synchronized void destroy() {
		if (Util.isDebug()) {
			Util.log("Socket security parameters destroy.");
		}
		// Pending cipher and MAC operations are ended before the key material is destroyed.
		cleanUp();
		kmc.destroy();
		if (Util.isDebug()) {
			Util.log("Socket security parameters destroyed.");
		}
	}
	
	private void cleanUp() {
		// Dropping the specs makes the next process call create new ones with session id 0.
		initReadSpec = null;
		initWriteSpec = null;

		try {
			if (Util.isDebug()) {
				Util.log("Finalizing write cipher");
			}
			// Each object is finished in its own try block, so a failure in one, such as an object
			// that was never initialized, does not stop the others; errors are printed only when
			// trash debugging is on.
			writeCipher.doFinal();
		} catch (Throwable t) {
			if (Util.isDebugTrash()) {
				Util.log("doFinal error");
				t.printStackTrace();
			}
		}
		
		try {
			if (Util.isDebug()) {
				Util.log("Finalizing write cipher dual");
			}
			writeCipherDual.doFinal();
		} catch (Throwable t) {
			if (Util.isDebugTrash()) {
				Util.log("doFinal error");
				t.printStackTrace();
			}
		}

		try {
			if (Util.isDebug()) {
				Util.log("Finalizing write mac");
			}
			// Signing, and below verifying an empty signature, end any pending MAC operation the
			// same way doFinal ends a cipher's.
			writeMAC.sign();
		} catch (Throwable t) {
			if (Util.isDebugTrash()) {
				Util.log("doFinal error");
				t.printStackTrace();
			}
		}

		try {
			if (Util.isDebug()) {
				Util.log("Finalizing read cipher");
			}
			readCipher.doFinal();
		} catch (Throwable t) {
			if (Util.isDebugTrash()) {
				Util.log("doFinal error");
				t.printStackTrace();
			}
		}
		
		try {
			if (Util.isDebug()) {
				Util.log("Finalizing read cipher dual");
			}
			readCipherDual.doFinal();
		} catch (Throwable t) {
			if (Util.isDebugTrash()) {
				Util.log("doFinal error");
				t.printStackTrace();
			}
		}

		try {
			if (Util.isDebug()) {
				Util.log("Finalizing read mac");
			}
			readMAC.verify(new byte[] {});
		} catch (Throwable t) {
			if (Util.isDebugTrash()) {
				Util.log("doFinal error");
				t.printStackTrace();
			}
		}
	}
}
