/*
 * Holds a receipt ticket. load reads the referenced object identifier path and value, the accepted
 * flag and the message. setOidValue records the identifier of the document that was sent.
 * accepted() checks three things in turn: the server signature, the identifier match and the
 * accepted flag. It stops at the first failure and leaves the reason in the last error.
 * setOidValue must be called before accepted(), because isTicketOidValid dereferences
 * originalOidVal.
 */
package by.peltelin.edoc.client;

import java.io.IOException;
import java.security.cert.PKIXBuilderParameters;
import java.text.ParseException;

/** Электронная квитанция на зарегистрированный ЭД.
 */
public class AvETicket extends AvEDoc {

	private String originalOidVal;
	private String oidPath;
	private String oidVal;
	private boolean accepted;
	private String message;

	AvETicket(PKIXBuilderParameters builderParams) {
		super(null, null, builderParams);
	}

	@Override
	public void load(byte[] docData) throws IOException, AvDocException, ParseException{
		super.load(docData);
		AvDoc doc = getDocument();
		oidPath = doc.getXmlNodeValue("ticket/reference/objectIdentifier@path");
		oidVal = doc.getXmlNodeValue("ticket/reference/objectIdentifier/value");
		// Boolean.parseBoolean gives true only for "true" in any letter case; a missing value or
		// any other text gives false.
		accepted = Boolean.parseBoolean(doc.getXmlNodeValue("ticket/receipt@accepted"));
		message = doc.getXmlNodeValue("ticket/receipt/message");
	}

	/**
	 * This value is compared with the identifier in the ticket, and must not be null by the time
	 * accepted() reaches that check.
	 */
	void setOidValue(String originalOidVal) {
		this.originalOidVal = originalOidVal; 
	}

	/**
	 * @return возвращает значение 'истина', если ЭД принят системой на обработку,  иначе 'ложь'.
	 * @throws AvDocException если квитанция не содержит подписей или при ошибке чтения из подписи.
	 */
	public boolean accepted() throws AvDocException {
		boolean isAccepted=false;
		isAccepted = verify();
		if (!isAccepted) {
			AvError lastError = getLastError();
			// The error left by verify is kept, with its message prefixed to say the ticket is
			// invalid.
			lastError.setMessage("Получена некорректная квитанция: " + lastError.getMessage());
			return isAccepted;
		}
		isAccepted = isTicketOidValid();
		if (!isAccepted) {
			return isAccepted;
		}
		// The ticket's own accepted flag is consulted only after the signature and the identifier
		// have both passed.
		isAccepted = accepted;
		if (!isAccepted) {
			setLastError(new AvError("Документ не принят. " + message));
		}
		return isAccepted;
	}

	private boolean isTicketOidValid() {
		boolean isValid = false;
		if (oidPath == null) {
			setLastError(new AvError("Получена некорректная квитанция: отсутствует атрибут 'ticket/reference/objectIdentifier@path'."));
			return isValid;
		}
		if (oidVal == null) {
			setLastError(new AvError("Получена некорректная квитанция: отсутствует элемент 'ticket/reference/objectIdentifier/value'."));
			return isValid;
		}
		// The identifiers are compared without regard to letter case. Missing path or value
		// elements were already rejected above with their own messages.
		if (!originalOidVal.equalsIgnoreCase(oidVal)) {
			setLastError(new AvError("Получена некорректная квитанция: OID исходного документа не совпадает с OID документа указанного в квитанции."));
			return isValid;
		}
		isValid = true;
		return isValid;
	}

	/**
	 * @return текст сообщения из электронной квитанции.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Проверяет 'ticket'.
	 * @throws AvDocException при ошибке чтения из подписи.
	 * @see by.peltelin.edoc.client.AvEDoc#verify()
	 */
	public boolean verify() throws AvDocException {
		boolean result = false;
		int  signCount = getSignCount();
		if (signCount == 0) {
			throw new AvDocException("Документ не содержит ни одной подписи.");
		}
		// The first signature that isServerSign accepts decides the result. If none qualifies, the
		// last error is set and false is returned.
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
