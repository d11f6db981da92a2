// Stand-in for the IAIK PKCS#11 wrapper's iaik.pkcs.pkcs11.parameters.Parameters (not available from a registry).
package iaik.pkcs.pkcs11.parameters;

/**
 * Mechanism parameters that hand the low-level wrapper its structure.
 */
public interface Parameters extends Cloneable {

  Object clone();

  Object getPKCS11ParamsObject();
}
