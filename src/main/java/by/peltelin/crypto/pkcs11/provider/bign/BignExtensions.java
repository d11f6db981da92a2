package by.peltelin.crypto.pkcs11.provider.bign;

/**
 * Vendor PKCS#11 extensions of the bign family (base 0x8E100000). The classes of this package write the values as
 * literals; the interface marks them and names the values the newer classes use.
 */
public interface BignExtensions {

    public static final int CAV_BIGN_BASE = 0x8E100000;

    /** Bign parameter set: [n] EXPLICIT OID. */
    public static final int CKA_BIGN_PUBLIC_PARAMETERS = CAV_BIGN_BASE | 0x02;
    /** GOST 28147-89 S-block: its OID or its packed value. */
    public static final int CKA_AV_MSP_SBLOCK = CAV_BIGN_BASE | 0x03;
    /** Explicit Bdh parameters, shared with the old family: L, R, P, G. */
    public static final int CKA_AV_WBIT_L = 0x8E000013;
    public static final int CKA_AV_WBIT_R = 0x8E000014;
    public static final int CKA_AV_MSP_P = 0x8E000015;
    public static final int CKA_AV_MSP_G = 0x8E000016;

    public static final int CKK_BIGN_GOST_28147_89 = CAV_BIGN_BASE | 0x02;

    public static final int CKM_BIGN_BHF = CAV_BIGN_BASE | 0x10;
    /** AvTLS key material from the master secret (CK_AVTLS_KEY_MAT_PARAMS). */
    public static final int CKM_BIGN_AVTLS_KEY_MAT_DERIVE = CAV_BIGN_BASE | 0x24;
    /** The public key of a Bdh private key. */
    public static final int CKM_BIGN_BDH_PUBLIC_DERIVE = CAV_BIGN_BASE | 0x34;
}
