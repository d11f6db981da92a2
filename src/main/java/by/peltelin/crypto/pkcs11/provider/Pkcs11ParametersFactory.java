/*
 * Turns JCA algorithm parameter specs into PKCS#11 GOST mechanism parameters and key-generation
 * attribute templates. Each overload taking a plain AlgorithmParameterSpec checks the runtime type
 * and forwards to a typed overload. The typed overload chooses which constructor slot to fill:
 * DER-encoded OID bytes, ASCII OID bytes or a raw S-block, and in the IV variants also an IV. A
 * null spec, or a spec whose relevant values are all null, yields null; a spec of any other type
 * raises InvalidAlgorithmParameterException. The class holds no state, and encoding failures
 * surface as unchecked ProviderException with the original cause attached.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.PeltelinExtensions;
import by.peltelin.crypto.provider.CipherParameterGostSBlock;
import by.peltelin.crypto.provider.CipherParameterOID;
import by.peltelin.crypto.provider.CipherParameterOIDStr;
import by.peltelin.crypto.provider.KeyGenParameterGostSBlock;
import by.peltelin.crypto.provider.KeyGenParameterOID;
import by.peltelin.crypto.provider.KeyGenParameterOIDStr;

import iaik.pkcs.pkcs11.parameters.AvGostIVParameter;
import iaik.pkcs.pkcs11.parameters.AvGostParameter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;

import sun.security.util.DerOutputStream;
import sun.security.util.ObjectIdentifier;

public class Pkcs11ParametersFactory implements PeltelinExtensions {
    /**
     * The private constructor means this static-only helper cannot be instantiated from outside.
     */
    private Pkcs11ParametersFactory() {
    }

    /**
     * Refuses cloning by always throwing, instead of making the default Object copy.
     */
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public static AvGostParameter createAvGostParameter(AlgorithmParameterSpec p) throws InvalidAlgorithmParameterException {
        AvGostParameter result = null;
        // A null spec is not an error: the method returns null, meaning no parameters.
        if (p != null) {
            // Checks run in this order, so a spec implementing several of these types is handled
            // as the first one that matches.
            if (p instanceof CipherParameterOID) {
                result = createAvGostParameter((CipherParameterOID) p);
            } else if (p instanceof CipherParameterOIDStr) {
                result = createAvGostParameter((CipherParameterOIDStr) p);
            } else if (p instanceof CipherParameterGostSBlock) {
                result = createAvGostParameter((CipherParameterGostSBlock) p);
            } else {
                throw new InvalidAlgorithmParameterException("Invalid algorithm parameter specification.");
            }
        }
        return result;
    }

    public static AvGostParameter createAvGostParameter(CipherParameterOID p) {
        AvGostParameter result = null;
        // Yields null when the OID is absent, so the caller gets no parameter object rather than
        // an empty one.
        if (p != null && p.getParamSetOID() != null) {
            try {
                // Only the first slot is filled, with the DER form of the OID (tag, length,
                // encoded arcs); the string and S-block slots stay null.
                result = new AvGostParameter(derEncodeOID(p.getParamSetOID()), null, null);
            } catch (IOException e) {
                // The checked IOException is rethrown as unchecked ProviderException, with the
                // original kept as cause, so this overload declares no checked exception.
                ProviderException e1 = new ProviderException(e.getMessage());
                e1.initCause(e);
                throw e1;
            }
        }
        return result;
    }

    public static AvGostParameter createAvGostParameter(CipherParameterOIDStr p) {
        AvGostParameter result = null;
        if (p != null && p.getParamSetOID() != null) {
            // The second slot receives the OID text as ASCII bytes, e.g. "1.2.3" becomes the five
            // bytes 0x31 0x2E 0x32 0x2E 0x33.
            result = new AvGostParameter(null, encodeStr(p.getParamSetOID()), null);
        }
        return result;
    }

    public static AvGostParameter createAvGostParameter(CipherParameterGostSBlock p) {
        AvGostParameter result = null;
        if (p != null && p.getSBlock() != null) {
            // The third slot takes the S-block array as given, with no length or content check
            // here.
            result = new AvGostParameter(null, null, p.getSBlock());
        }
        return result;
    }

    /**
     * Null input returns null, which lets IV-only callers pass an absent OID straight through.
     */
    private static byte[] derEncodeOID(ObjectIdentifier oid) throws IOException {
        byte[] result = null;
        if (oid == null) {
            return result;
        }

        DerOutputStream out = null;
        try {
            out = new DerOutputStream();
            out.putOID(oid);
            result = out.toByteArray();
        } finally {
            try {
                // Errors from close are swallowed so that they cannot replace the encoded result
                // or an exception from putOID.
                out.close();
            } catch (Exception e) {
                // ok
            }
        }
        return result;
    }

    private static byte[] encodeStr(String str) {
        byte[] result = null;
        if (str == null) {
            return result;
        }

        try {
            // The charset is named by a string, so an unrecognised name throws the checked
            // exception handled below.
            result = str.getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset instead of failing.
            result = str.getBytes();
        }
        return result;
    }

    public static AvGostIVParameter createAvGostIVParameter(AlgorithmParameterSpec p) throws InvalidAlgorithmParameterException {
        AvGostIVParameter result = null;
        if (p != null) {
            // IvParameterSpec is tested first, so a plain IV takes the IV-only path before any
            // parameter-set type is considered.
            if (p instanceof IvParameterSpec) {
                result = createAvGostIVParameter((IvParameterSpec) p);
            } else if (p instanceof CipherParameterOID) {
                result = createAvGostIVParameter((CipherParameterOID) p);
            } else if (p instanceof CipherParameterOIDStr) {
                result = createAvGostIVParameter((CipherParameterOIDStr) p);
            } else if (p instanceof CipherParameterGostSBlock) {
                result = createAvGostIVParameter((CipherParameterGostSBlock) p);
            } else {
                throw new InvalidAlgorithmParameterException("Invalid algorithm parameter specification.");
            }
        }
        return result;
    }

    public static AvGostIVParameter createAvGostIVParameter(IvParameterSpec p) {
        AvGostIVParameter result = null;
        if (p != null && p.getIV() != null) {
            // Only the fourth slot, the IV, is set; all parameter-set slots remain null.
            result = new AvGostIVParameter(null, null, null, p.getIV());
        }
        return result;
    }

    public static AvGostIVParameter createAvGostIVParameter(CipherParameterOID p) {
        AvGostIVParameter result = null;
        // Accepts a spec carrying either value; if only the IV is present, derEncodeOID returns
        // null and the first slot stays empty.
        if (p != null && (p.getParamSetOID() != null || p.getIV() != null)) {
            try {
                result = new AvGostIVParameter(derEncodeOID(p.getParamSetOID()), null, null, p.getIV());
            } catch (IOException e) {
                ProviderException e1 = new ProviderException(e.getMessage());
                e1.initCause(e);
                throw e1;
            }
        }
        return result;
    }

    public static AvGostIVParameter createAvGostIVParameter(CipherParameterOIDStr p) {
        AvGostIVParameter result = null;
        if (p != null && (p.getParamSetOID() != null || p.getIV() != null)) {
            // If only the IV is present, encodeStr returns null and the string slot stays empty.
            result = new AvGostIVParameter(null, encodeStr(p.getParamSetOID()), null, p.getIV());
        }
        return result;
    }

    public static AvGostIVParameter createAvGostIVParameter(CipherParameterGostSBlock p) {
        AvGostIVParameter result = null;
        // Either the S-block or the IV alone is enough; the missing one is passed as null.
        if (p != null && (p.getSBlock() != null || p.getIV() != null)) {
            result = new AvGostIVParameter(null, null, p.getSBlock(), p.getIV());
        }
        return result;
    }

    /**
     * Uses the same dispatch as the cipher factories, but produces an attribute template for key
     * generation instead of a mechanism parameter.
     */
    public static TemplateBuilder createKeyGenParameterCkTemplate(AlgorithmParameterSpec p) throws InvalidAlgorithmParameterException {
        TemplateBuilder result = null;
        if (p != null) {
            if (p instanceof KeyGenParameterOID) {
                result = createKeyGenParameterCkTemplate((KeyGenParameterOID) p);
            } else if (p instanceof KeyGenParameterOIDStr) {
                result = createKeyGenParameterCkTemplate((KeyGenParameterOIDStr) p);
            } else if (p instanceof KeyGenParameterGostSBlock) {
                result = createKeyGenParameterCkTemplate((KeyGenParameterGostSBlock) p);
            } else {
                throw new InvalidAlgorithmParameterException("Invalid algorithm parameter specification.");
            }
        }
        return result;
    }

    public static TemplateBuilder createKeyGenParameterCkTemplate(KeyGenParameterOID p) {
        // Each typed overload returns a template holding one attribute built from the spec, or
        // null when the spec or its value is missing.
        if (p != null && p.getParamSetOID() != null) {
            try {
                // vendor attribute: DER-encoded parameter set OID
                return TemplateBuilder.build(-1912602607L, derEncodeOID(p.getParamSetOID()));
            } catch (IOException e) {
                ProviderException pe = new ProviderException(e.getMessage());
                pe.initCause(e);
                throw pe;
            }
        } else {
            return null;
        }
    }

    public static TemplateBuilder createKeyGenParameterCkTemplate(KeyGenParameterOIDStr p) {
        if (p != null && p.getParamSetOID() != null) {
            try {
                // vendor attribute: parameter set OID as ASCII string
                return TemplateBuilder.build(-1912602606L, p.getParamSetOID().getBytes("ASCII"));
            } catch (UnsupportedEncodingException e) {
                // Unlike encodeStr, which falls back to the default charset, an encoding failure
                // here ends the call with ProviderException.
                ProviderException e1 = new ProviderException(e.getMessage());
                e1.initCause(e);
                throw e1;
            }
        } else {
            return null;
        }
    }

    public static TemplateBuilder createKeyGenParameterCkTemplate(KeyGenParameterGostSBlock p) {
        // The S-block array goes into the template unchanged.
        if (p != null && p.getSBlock() != null) {
            // vendor attribute: GOST S-block
            return TemplateBuilder.build(-1912602621L, p.getSBlock());
        } else {
            return null;
        }
    }
}
