package by.peltelin.net.tls;

import java.io.IOException;

/**
 * This class provides the keys for encryption and MAC generation, as well us the
 * according algorithms and the operations itself.
 */
interface SecurityParametersIntf {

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
	void init(SSLSocket.ConnectionEnd connectionEnd, SSLSession session,
			Random clientRandom, Random serverRandom) throws IOException;

	/**
	 * This method is used to decrypt the received text/alerts with the security
	 * parameters
	 */
	void processReadAlert(TLSText text) throws IOException;

	void processRead(TLSText text) throws IOException;

	void processWriteAlert(TLSText text) throws IOException;

	void processWrite(TLSText text) throws IOException;

	void destroy();
}
