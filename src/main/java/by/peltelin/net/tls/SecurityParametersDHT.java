/*
 * Protects TLS records with a cipher that encrypts and MACs in one step. init derives key
 * material, creates a "TLSBelTMac/CTR/NoPadding" cipher and a dual cipher for each direction, and
 * zeroes a counter IV for each direction sized by the cipher suite. Each record builds a MAC spec
 * from the first 8 counter bytes, the record header, the IV and the MAC key. One doFinal then
 * encrypts and authenticates on write, or decrypts and verifies on read. Counters advance after
 * every record attempt, successful or not, so both ends must handle records in the same order, and
 * init must precede any process call.
 */
package by.peltelin.net.tls;

import by.peltelin.crypto.provider.CipherParameterTLSMacSpec;
import by.peltelin.crypto.provider.SharedSessionParameterSpec;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.util.Arrays;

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

class SecurityParametersDHT implements SecurityParametersIntf {

	SecurityParametersDHT() {
	}

	private CipherSuite cipherSuite; // negotiated cipher suite
	private Cipher writeCipher; // negotiated cipher
	private Cipher writeCipherDual; // negotiated cipher dual
	private Cipher readCipher; // negotiated cipher
	private Cipher readCipherDual; // negotiated cipher dual
	private KeyMaterialCalculator kmc; // key material calculator
	private boolean isServerConnection; // whether this is a server or client
										// connection end
	private byte[] writeIv;
	/**
	 * Per-direction counters, zeroed by init; their first 8 bytes go into each record's MAC
	 * header, and the whole array is the IV handed to the cipher.
	 */
	private byte[] readIv;

	private SharedSessionParameterSpec initReadSpec = null;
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
		kmc = new KeyMaterialCalculator();
		cipherSuite = session.getCipherSuiteInt();
		kmc.calculate(session, clientRandom, serverRandom);

		// The IV length comes from the cipher suite, while the counter code below touches only its
		// first 8 bytes.
		this.writeIv = new byte[cipherSuite.getIvSize()];
		Arrays.fill(writeIv, (byte) 0);
		this.readIv = new byte[cipherSuite.getIvSize()];
		Arrays.fill(readIv, (byte) 0);
		this.isServerConnection = connectionEnd.isServer();
		try {
			// No Signature objects are created here; the MAC key travels to this cipher inside its
			// parameter spec.
			this.writeCipher = Cipher.getInstance("TLSBelTMac/CTR/NoPadding");
			this.writeCipherDual = Cipher.getInstance(cipherSuite.getCipherDualAlg());
			this.readCipher = Cipher.getInstance("TLSBelTMac/CTR/NoPadding");
			this.readCipherDual = Cipher.getInstance(cipherSuite.getCipherDualAlg());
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
		// Built from the current counter on each call, so every record sees the counter value in
		// effect at that moment.
		return new IvParameterSpec(writeIv);
	}

	private IvParameterSpec getReadIV() {
		return new IvParameterSpec(readIv);
	}
	
	// big-endian increment of the first 8 bytes of the IV
	private void incrementReadCounter() {
		// Example: a counter ending in 00 FF becomes 01 00; the loop stops at the first byte that
		// does not wrap to zero, and if all 8 bytes wrap the counter rolls over to zero.
		for (int i = 8; i > 0 && ++readIv[i -1] == 0; i--) {
		}
	}
	
	private void incrementWriteCounter() {
		for (int i = 8; i > 0 && ++writeIv[i -1] == 0; i--) {
		}

	}

	/**
	 * This method is used to decrypt the received text/alerts with the security
	 * parameters
	 */
	public synchronized void processReadAlert(TLSText text) throws IOException {

		// A verified alert is never returned: it is parsed and raised as an AlertException with
		// flag false, while a failed MAC is reported as an SSLProtocolException.
		boolean result = decryptVerify(text);
		
		if (result) {
			Util.log("verifyMAC: OK");
			Alert alert = Alert.read(new ByteArrayInputStream(text.fragment));
			throw new AlertException(alert, false);

		} else {
			Util.log("verifyMAC: differs, throw exception");
			throw new SSLProtocolException("bad_record_mac");
		}
	}

	public synchronized void processRead(TLSText text) throws IOException {

		boolean result = decryptVerify(text);
		
		if (result) {
			Util.log("verifyMAC: OK");
			
		} else {
			Util.log("verifyMAC: differs, throw exception");
			// A failed MAC on an ordinary record becomes a fatal bad_record_mac AlertException
			// with flag true; on success the fragment already holds the plaintext.
			throw new AlertException(Alert.fatal("bad_record_mac"), true);
		}
	}
	
	private boolean decryptVerify(TLSText text) throws IOException {
		
		int macSize = cipherSuite.getMacSize();

		// The fragment must at least hold the MAC bytes.
		if (text.fragment.length < macSize) {
			throw new SSLProtocolException("decryption_failed");
		}

		try {
			SecretKey readKey = getReadKey();
			IvParameterSpec readIV = getReadIV();
			
			if (Util.isDebug()) {
				Util.log("SecurityParameters.initDecrypt readCipher, iv="
						+ Util.toHexString(readIV.getIV(), ' '));
			}
			
			SecretKey readMACKey = getReadMACKey();
			if (Util.isDebug()) {
				Util.log("SecurityParameters.initVerify readMAC");
			}
			
			// MAC header: the first 8 read-counter bytes, then the record header written with the
			// plaintext length; for example, if macSize were 8, a 40-byte fragment is described as
			// 32 bytes.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(13);
			baos.write(readIv, 0, 8);
			text.writeHeader(baos, text.fragment.length - macSize);
			CipherParameterTLSMacSpec spec = new CipherParameterTLSMacSpec(baos
					.toByteArray(), readIV.getIV(), readMACKey);

			if(initReadSpec == null) {
				initReadSpec = new SharedSessionParameterSpec(0L);
			}
			
			readCipherDual.init(Cipher.DECRYPT_MODE, readKey, initReadSpec);
			// The main cipher's spec carries the dual spec's session id together with the MAC
			// spec; the dual cipher is only initialized here and never given data.
			readCipher.init(Cipher.DECRYPT_MODE, readKey, new SharedSessionParameterSpec(initReadSpec.getSessionId(), spec));
			
			// One doFinal decrypts and checks the MAC, and the fragment is replaced only if it
			// returns.
			text.fragment = readCipher.doFinal(text.fragment);
			
		} catch (ProviderException e){
			// A MAC mismatch arrives as a ProviderException wrapping a PKCS#11 error; only that
			// error code becomes false, and any other provider error is rethrown unchanged.
			Throwable cause = e.getCause();
		
			// PKCS#11 error code 0xC0 means the MAC did not verify
			if (cause instanceof PKCS11Exception && ((PKCS11Exception)cause).getErrorCode() == 0xC0) {
				return false;
			}
			
			throw e;
			
		} catch (Exception e) {
			
			// Every other failure is rethrown as SSLHandshakeException with the cause attached.
			SSLHandshakeException e1 = new SSLHandshakeException(e.getMessage());
			e1.initCause(e);
			throw e1;
			
		} finally {
			// The read counter advances even when decryption or verification fails, so the next
			// record always uses the next counter value.
			incrementReadCounter();
		}
		
		return true;
	}

	/**
	 * Alerts and ordinary records go through the same sign-and-encrypt path here.
	 */
	public synchronized void processWriteAlert(TLSText text) throws IOException {
		text.fragment = signEncrypt(text);
	}

	public synchronized void processWrite(TLSText text) throws IOException {
		text.fragment = signEncrypt(text);
	}
	
	private byte[] signEncrypt(TLSText text) throws SSLHandshakeException {
		try {
			SecretKey writeKey = getWriteKey();
			IvParameterSpec writeIV = getWriteIV();
			
			if (Util.isDebug()) {
				Util.log("SecurityParameters.initEncrypt writeCipher, iv="
						+ Util.toHexString(writeIV.getIV(), ' '));
			}
			
			SecretKey writeMACKey = getWriteMACKey();
			if (Util.isDebug()) {
				Util.log("SecurityParameters.initSign writeMAC");
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream(13);
			// MAC header for writing: the first 8 write-counter bytes, then the record header
			// using the text's own length, which at this point is the plaintext length.
			baos.write(writeIv, 0, 8);
			text.writeHeader(baos);
			CipherParameterTLSMacSpec spec = new CipherParameterTLSMacSpec(baos
					.toByteArray(), writeIV.getIV(), writeMACKey);

			if(initWriteSpec == null) {
				initWriteSpec = new SharedSessionParameterSpec(0L);
			}
			
			writeCipherDual.init(Cipher.ENCRYPT_MODE, writeKey, initWriteSpec);
			writeCipher.init(Cipher.ENCRYPT_MODE, writeKey,	new SharedSessionParameterSpec(initWriteSpec.getSessionId(), spec));
			// The returned bytes are the provider's ciphertext-with-MAC output, which the callers
			// store in the fragment.
			return writeCipher.doFinal(text.fragment);
			
		} catch (Exception e) {
			SSLHandshakeException e1 = new SSLHandshakeException(e.getMessage());
			e1.initCause(e);
			
			throw e1;
			
		} finally {
			// The write counter advances after every attempt, including failed ones, in step with
			// the reader's counter.
			incrementWriteCounter();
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

	public synchronized void destroy() {
		if (Util.isDebug()) {
			Util.log("Socket security parameters destroy.");
		}
		cleanUp();
		// The ciphers are finished before the key material is destroyed.
		kmc.destroy();
		if (Util.isDebug()) {
			Util.log("Socket security parameters destroyed.");
		}
	}
	
	private void cleanUp() {
		// With no Signature objects there are only the four ciphers to finish; each is ended in
		// its own try block, and errors are printed only under trash debugging.
		initReadSpec = null;
		initWriteSpec = null;

		try {
			if (Util.isDebug()) {
				Util.log("Finalizing write cipher");
			}
			writeCipher.doFinal();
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
				Util.log("Finalizing read cipher dual");
			}
			readCipherDual.doFinal();
		} catch (Throwable t) {
			if (Util.isDebugTrash()) {
				Util.log("doFinal error");
				t.printStackTrace();
			}
		}
	}
}
