package by.peltelin.crypto.pkcs.pkcs7;

import by.peltelin.crypto.pkcs.pkcs9.PKCS9Attributes;

import java.io.IOException;
import java.security.cert.X509Certificate;

/** Информация о подписавшей стороне сообщения PKCS#7.
 */
public class SignerInfo {

	private final sun.security.pkcs.SignerInfo signerInfo;

	SignerInfo(sun.security.pkcs.SignerInfo signerInfo) {
		this.signerInfo = signerInfo;
	}

	/** @return сертификат подписавшей стороны из сообщения или null, если его там нет. */
	public X509Certificate getCertificate(PKCS7 pkcs7) throws IOException {
		return signerInfo.getCertificate(pkcs7.getPKCS7());
	}

	/** @return подписанные атрибуты или null, если их нет. */
	public PKCS9Attributes getAuthenticatedAttributes() {
		sun.security.pkcs.PKCS9Attributes attrs = signerInfo.getAuthenticatedAttributes();
		return attrs == null ? null : new PKCS9Attributes(attrs);
	}

	sun.security.pkcs.SignerInfo getSignerInfo() {
		return signerInfo;
	}
}
