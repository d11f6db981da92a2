/*
 * Contract for adding key attributes for generation or import to a builder.
 */
package by.peltelin.crypto.pkcs11.provider;

public interface TemplateFactory {
	public enum Operation {GENERATE, IMPORT};
	public void getAttributes(Operation op, long keyType, int keySize, TemplateBuilder builder);
}
