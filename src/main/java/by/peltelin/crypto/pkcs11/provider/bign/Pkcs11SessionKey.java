/*
 * Lets a key expose the PKCS#11 session object that backs it.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.Pkcs11SessionObject;

public interface Pkcs11SessionKey {

	Pkcs11SessionObject getPkcs11SessionObject ();

}
