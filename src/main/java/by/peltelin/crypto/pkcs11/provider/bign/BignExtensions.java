package by.peltelin.crypto.pkcs11.provider.bign;

/**
 * Vendor PKCS#11 extensions of the bign family (base 0x8E100000). The classes of this package write the values as
 * literals; the interface marks them.
 */
public interface BignExtensions {
}
