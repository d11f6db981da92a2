package by.peltelin.crypto.pkcs11.provider;

import java.security.NoSuchAlgorithmException;

import sun.security.util.ObjectIdentifier;

/**
 * Интерфейс создания объектов открытых ключей.
 */
public interface PublicKeyFactory {
	/**
	 * @return Созданный объект открытого ключа.
	 * @throws NoSuchAlgorithmException Не удалось определить тип алгоритма создаваемого ключа из параметра.
	 */
	public PublicKeyAbstr create(ObjectIdentifier paramsOid) throws NoSuchAlgorithmException;
}
