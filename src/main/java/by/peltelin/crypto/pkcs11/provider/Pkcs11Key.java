/*
 * Contract for keys that report their PKCS#11 object class, key type and attribute template.
 */
package by.peltelin.crypto.pkcs11.provider;

interface Pkcs11Key
{

	long getCkClass();

	TemplateBuilder getCkTemplate();

	long getCkKeyType();
}
