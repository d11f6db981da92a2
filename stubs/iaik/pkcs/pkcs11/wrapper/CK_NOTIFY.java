// Stand-in for the IAIK PKCS#11 wrapper's CK_NOTIFY callback type (not available from a registry).
package iaik.pkcs.pkcs11.wrapper;

/**
 * Session notification callback; the callers pass none.
 */
public interface CK_NOTIFY {
}
