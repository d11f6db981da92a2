package by.peltelin.crypto.pkcs.pkcs7;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

/** Сообщение PKCS#7 (CMS) SignedData в DER кодировке.
 */
public class PKCS7 {

	private final byte[] encoded;
	private final sun.security.pkcs.PKCS7 pkcs7;

	/** Разбирает сообщение из DER кодировки.
	 */
	public PKCS7(byte[] encoded) throws IOException {
		this.pkcs7 = new sun.security.pkcs.PKCS7(encoded);
		this.encoded = encoded.clone();
	}

	/** @return DER кодировка сообщения. */
	public byte[] getEncoded() {
		return encoded.clone();
	}

	/** @return информация о подписавших сторонах. */
	public SignerInfo[] getSignerInfos() {
		sun.security.pkcs.SignerInfo[] infos = pkcs7.getSignerInfos();
		if (infos == null) {
			return null;
		}
		SignerInfo[] result = new SignerInfo[infos.length];
		for (int i = 0; i < infos.length; i++) {
			result[i] = new SignerInfo(infos[i]);
		}
		return result;
	}

	/** Проверяет подпись над отделёнными данными.
	 * @return подписавшая сторона, если подпись верна, иначе null.
	 */
	public SignerInfo verify(SignerInfo info, byte[] detachedData) throws NoSuchAlgorithmException, SignatureException {
		return pkcs7.verify(info.getSignerInfo(), detachedData) == null ? null : info;
	}

	sun.security.pkcs.PKCS7 getPKCS7() {
		return pkcs7;
	}
}
