/*
 * Declares integer codes used as object class, key type, attribute and mechanism identifiers, each
 * formed by OR-ing a small offset into CAV_DEF_BASE. Interface fields are implicitly public static
 * final, so each one is a compile-time constant that is inlined into the code that uses it. Codes
 * are unique only within one prefix group: CKO_AV_CRL, CKK_AV_GOST_28147_89, CKA_AV_GET_LOG_LEVEL
 * and CKM_AV_GOST_28147_89_KEY_GEN all equal CAV_DEF_BASE | 0. The meaning of a value therefore
 * depends on which group the caller passes it as.
 */
package by.peltelin.crypto;

/**
 * Quiets the tool warning on the "| 0" forms, which are kept so that every constant has the same
 * base-plus-offset shape.
 */
@SuppressWarnings("PointlessBitwiseExpression")
public interface PeltelinExtensions {

    /**
     * The low 24 bits are zero, so OR-ing any offset below 0x1000000 equals adding it:
     * CAV_DEF_BASE | 0xa is 0x8E00000A. The top bit is set, so as a Java int the value is negative
     * and sign-extends if widened to long.
     */
    public static final int CAV_DEF_BASE = 0x8E000000;

    public static final int CKO_AV_CRL = CAV_DEF_BASE | 0;

    /**
     * Key type offsets here are not contiguous (0, 1, 2, 4, 6, 9, 0xa), so a new key type must be
     * checked against every existing one.
     */
    public static final int CKK_AV_GOST_28147_89 = CAV_DEF_BASE | 0;
    public static final int CKK_AV_BDS = CAV_DEF_BASE | 1;
    public static final int CKK_AV_RDS = CAV_DEF_BASE | 2;
    public static final int CKK_AV_BDH = CAV_DEF_BASE | 4;
    public static final int CKK_AV_BDS_BDH = CAV_DEF_BASE | 6;
    public static final int CKK_AV_HASH_BDS = CAV_DEF_BASE | 9;
    public static final int CKK_AV_HASH_BDS_BDH = CAV_DEF_BASE | 0xa;

    /**
     * Attribute codes run from offset 0 to 0x12 here and continue from 0x13 to 0x19 in the later
     * CKA block, so the two blocks share one number space.
     */
    public static final int CKA_AV_GET_LOG_LEVEL = CAV_DEF_BASE | 0;
    public static final int CKA_AV_SET_LOG_LEVEL = CAV_DEF_BASE | 1;
    public static final int CKA_AV_KEY_GENERATION_DATE = CAV_DEF_BASE | 2;
    public static final int CKA_AV_GOST_SBLOCK = CAV_DEF_BASE | 3;
    public static final int CKA_AV_BDS_PRM_L = CAV_DEF_BASE | 4;
    public static final int CKA_AV_BDS_PRM_R = CAV_DEF_BASE | 5;
    public static final int CKA_AV_BDS_PRM_P = CAV_DEF_BASE | 6;
    public static final int CKA_AV_BDS_PRM_Q = CAV_DEF_BASE | 7;
    public static final int CKA_AV_BDS_PRM_A = CAV_DEF_BASE | 8;
    public static final int CKA_AV_BDS_PRM_Z = CAV_DEF_BASE | 9;
    public static final int CKA_AV_BDS_PRM_HASH_H = CAV_DEF_BASE | 0xa;
    public static final int CKA_AV_RDS_PRM_P = CAV_DEF_BASE | 0xb;
    public static final int CKA_AV_RDS_PRM_A = CAV_DEF_BASE | 0xc;
    public static final int CKA_AV_RDS_PRM_B = CAV_DEF_BASE | 0xd;
    public static final int CKA_AV_RDS_PRM_Q = CAV_DEF_BASE | 0xe;
    public static final int CKA_AV_RDS_PRM_X = CAV_DEF_BASE | 0xf;
    public static final int CKA_AV_RDS_PRM_Y = CAV_DEF_BASE | 0x10;
    public static final int CKA_AV_PRM_OID = CAV_DEF_BASE | 0x11;
    public static final int CKA_AV_PRM_OID_STR = CAV_DEF_BASE | 0x12;

    /**
     * Mechanism offsets in this block are not listed in numeric order: 0x12–0x17 come before
     * 0xa–0xe, and 0x25 and 0x27 come before 0x23. None of them repeat, so a new mechanism must be
     * checked against the whole block and not only the last line.
     */
    public static final int CKM_AV_GOST_28147_89_KEY_GEN = CAV_DEF_BASE | 0;
    public static final int CKM_AV_GOST_28147_89_ECB = CAV_DEF_BASE | 1;
    public static final int CKM_AV_GOST_28147_89_OFB = CAV_DEF_BASE | 2;
    public static final int CKM_AV_GOST_28147_89_CFB = CAV_DEF_BASE | 3;
    public static final int CKM_AV_GOST_28147_89_MAC = CAV_DEF_BASE | 4;
    public static final int CKM_AV_BHF = CAV_DEF_BASE | 5;
    public static final int CKM_AV_BDS_PARAMETER_GEN = CAV_DEF_BASE | 6;
    public static final int CKM_AV_BDS_PARAMETER_CHECK = CAV_DEF_BASE | 7;
    public static final int CKM_AV_BDS_KEY_PAIR_GEN = CAV_DEF_BASE | 8;
    public static final int CKM_AV_BDS = CAV_DEF_BASE | 9;
    public static final int CKM_AV_BDH_PARAMETER_GEN = CAV_DEF_BASE | 0x12;
    public static final int CKM_AV_BDH_PARAMETER_CHECK = CAV_DEF_BASE | 0x13;
    public static final int CKM_AV_BDH_KEY_PAIR_GEN = CAV_DEF_BASE | 0x14;
    public static final int CKM_AV_BDH_NO_AUTH_DERIVE = CAV_DEF_BASE | 0x15;
    public static final int CKM_AV_BDH_AUTH_DERIVE = CAV_DEF_BASE | 0x16;
    public static final int CKM_AV_BDH_ONEWAY_DERIVE = CAV_DEF_BASE | 0x17;
    public static final int CKM_AV_GOSTR3411 = CAV_DEF_BASE | 0xa;
    public static final int CKM_AV_GOSTR3410_2001_KEY_PAIR_GEN = CAV_DEF_BASE | 0xb;
    public static final int CKM_AV_GOSTR3410_2001 = CAV_DEF_BASE | 0xc;
    public static final int CKM_AV_GOSTR3411_94_GOSTR3410_2001 = CAV_DEF_BASE | 0xd;
    public static final int CKM_AV_BHF_BDS = CAV_DEF_BASE | 0xe;
    public static final int CKM_AV_BHF_BDS_BDH = CAV_DEF_BASE | 0x18;
    public static final int CKM_AV_BDS_BDH = CAV_DEF_BASE | 0x1d;
    public static final int CKM_AV_BDS_BDH_KEY_PAIR_GEN = CAV_DEF_BASE | 0x1e;
    public static final int CKM_AV_BDS_BDH_NO_AUTH_DERIVE = CAV_DEF_BASE | 0x1f;
    public static final int CKM_AV_BDS_BDH_AUTH_DERIVE = CAV_DEF_BASE | 0x20;
    public static final int CKM_AV_BDS_BDH_ONEWAY_DERIVE = CAV_DEF_BASE | 0x21;
    public static final int CKM_AV_BELT_HASH = CAV_DEF_BASE | 0x22;
    public static final int CKM_AV_BELT_HASH_BDS = CAV_DEF_BASE | 0x25;
    public static final int CKM_AV_BELT_HASH_BDS_BDH = CAV_DEF_BASE | 0x27;
    public static final int CKM_AV_HASH_BDS_PARAMETER_GEN = CAV_DEF_BASE | 0x23;
    public static final int CKM_AV_HASH_BDS_KEY_PAIR_GEN = CAV_DEF_BASE | 0x24;
    public static final int CKM_AV_HASH_BDS_BDH_KEY_PAIR_GEN = CAV_DEF_BASE | 0x26;
    public static final int CKM_AV_HASH_BDS_BDH_NO_AUTH_DERIVE = CAV_DEF_BASE | 0x28;
    public static final int CKM_AV_HASH_BDS_BDH_AUTH_DERIVE = CAV_DEF_BASE | 0x29;
    public static final int CKM_AV_HASH_BDS_BDH_ONEWAY_DERIVE = CAV_DEF_BASE | 0x2a;
    public static final int CKM_AV_PKCS8 = CAV_DEF_BASE | 0x2b;

    /**
     * Continues the attribute numbering directly after CKA_AV_PRM_OID_STR at 0x12, with no gap and
     * no overlap.
     */
    public static final int CKA_AV_BDH_PRM_L = CAV_DEF_BASE | 0x13;
    public static final int CKA_AV_BDH_PRM_R = CAV_DEF_BASE | 0x14;
    public static final int CKA_AV_BDH_PRM_P = CAV_DEF_BASE | 0x15;
    public static final int CKA_AV_BDH_PRM_G = CAV_DEF_BASE | 0x16;
    public static final int CKA_AV_BDH_PRM_Z = CAV_DEF_BASE | 0x17;
    public static final int CKA_AV_BDS_VALUE = CAV_DEF_BASE | 0x18;
    public static final int CKA_AV_BDH_VALUE = CAV_DEF_BASE | 0x19;

    /**
     * These mechanism offsets start at 0x32, above the highest one in the earlier mechanism block
     * (0x2b), so they do not collide with it.
     */
    public static final int CKM_AV_BDS_PUBLIC_DERIVE = CAV_DEF_BASE | 0x32;
    public static final int CKM_AV_HASH_BDS_PUBLIC_DERIVE = CAV_DEF_BASE | 0x33;
    public static final int CKM_AV_BDH_PUBLIC_DERIVE = CAV_DEF_BASE | 0x34;
    public static final int CKM_AV_BDS_BDH_PUBLIC_DERIVE = CAV_DEF_BASE | 0x35;
    public static final int CKM_AV_HASH_BDS_BDH_PUBLIC_DERIVE = CAV_DEF_BASE | 0x36;
}
