/*
 * Holds a status notice. After the superclass load, it reads the status, message and since values
 * from status_info/document_state into fields that the getters return. verify succeeds only if the
 * first server signature verifies. All fields stay null until load runs.
 */
package by.peltelin.edoc.client;

import java.io.IOException;
import java.security.cert.PKIXBuilderParameters;
import java.text.ParseException;

/** Извещение о статусе ЭД.
 */
public class AvEStatus extends AvEDoc {
	
	private String status;
	private String message;
	private String since;

	AvEStatus(PKIXBuilderParameters builderParams) {
		super(null, null, builderParams);
	}

	@Override
	public void load(byte[] docData) throws IOException, AvDocException, ParseException {
		super.load(docData);
		AvDoc doc = getDocument();
		status = doc.getXmlNodeValue("status_info/document_state/status");
		message = doc.getXmlNodeValue("status_info/document_state/message");
		since = doc.getXmlNodeValue("status_info/document_state/since");
	}

	public String getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public String getSince() {
		return since;
	}

	/**
	 * Проверяет 'status_info'.
	 * @see by.peltelin.edoc.client.AvEDoc#verify()
	 */
	public boolean verify() throws AvDocException {
		boolean result = false;
		int  signCount = getSignCount();
		if (signCount == 0) {
			throw new AvDocException("Документ не содержит ни одной подписи.");
		}
		// The first signature that isServerSign accepts decides the result. If none qualifies, the
		// last error is set and false is returned; having no signatures at all throws.
		for (int i = 0; i < signCount; i++) {
			try {
				if (!isServerSign(i)) {
					continue;
				}
				result = verifySign(i);
				return result;
			} catch (IOException e) {
				throw new AvDocException("При получении атрибутов подписи возникла ошибка.", e);
			}
		}
		setLastError(new AvError("Подпись сервера не найдена."));
		return result;
	}

}
