package by.peltelin.crypto.cert.verify;

/** Результат проверки сертификата: 0 - действителен, 2 - срок действия ещё не наступил, 3 - срок действия истёк,
 * 4 - отозван, 5 - не удалось построить цепочку до доверенного сертификата, 8 - нет сведений об отзыве.
 */
public class CertVerifyResult {

	private final int resultCode;

	CertVerifyResult(int resultCode) {
		this.resultCode = resultCode;
	}

	public boolean isCertValid() {
		return resultCode == CertVerify.VALID;
	}

	public int getResultCode() {
		return resultCode;
	}
}
