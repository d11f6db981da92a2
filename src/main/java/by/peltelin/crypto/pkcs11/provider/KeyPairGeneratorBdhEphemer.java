/*
 * Generates an ephemeral BDH key pair on a PKCS#11 token. initialize takes the virtual slot from
 * the provider's virtual token and stores the parameter spec. generateKeyPair then runs
 * generateKeyPairInner through LoginController, using the shared Pkcs11Common. That method builds
 * a public template from the provider's template factory, adding either a parameter-set OID or
 * explicit parameters, and builds a non-sensitive private template. It calls C_GenerateKeyPair and
 * wraps the two returned handles in key objects bound to the slot. initialize must run before
 * generateKeyPair, because only initialize sets the parameter spec.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.PeltelinExtensions;
import by.peltelin.crypto.provider.KeyPairGenParameterBdhImpl;
import by.peltelin.crypto.provider.KeyPairGenParameterImpl;
import by.peltelin.crypto.provider.KeyPairGenParameterSpec;
import by.peltelin.crypto.provider.Pkcs11SlotIntf;

import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import sun.security.util.ObjectIdentifier;
import sun.security.x509.X500Name;

public class KeyPairGeneratorBdhEphemer extends KeyPairGenerator implements Pkcs11SlotIntf, PKCS11Constants, PeltelinExtensions {
    private static final ObjectIdentifier PARAM_BDH_7_2_2 = AvPKIExtensions.AvCAOidBaseParamsCsk;
    /**
     * Holds the virtual slot id that initialize sets, and supplies the cryptoki and session that
     * generateKeyPairInner uses, so every call on this generator works against the same slot.
     */
    private Pkcs11Common pkcs11Common = new Pkcs11Common();
    /**
     * Stays null until initialize succeeds; if generateKeyPair runs before that,
     * getPublicParamsTpl falls through to its last branch and throws a ProviderException without a
     * message.
     */
    private KeyPairGenParameterSpec paramSpec;

    public KeyPairGeneratorBdhEphemer() {
        super("BDHEphemer");
    }

    /**
     * Generates an ephemeral {@code BDH} key pair on the token, using the
     * parameters given to {@code initialize}.
     *
     * @return the generated key pair
     */
    @Override
    public KeyPair generateKeyPair() {
        // The token work runs inside LoginController.doReleasableAction with this generator's
        // pkcs11Common, and the untyped result of the action is cast back to KeyPair.
        return (KeyPair)LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() {
            public Object doAction() throws PKCS11Exception {
                return generateKeyPairInner();
            }
        });
    }

    private KeyPair generateKeyPairInner() throws PKCS11Exception {
        TemplateBuilder pubKeyAttr = createPublicKeyTpl();
        TemplateBuilder privKeyAttr = createPrivateKeyTpl();

        CK_MECHANISM mechanism = new CK_MECHANISM();
        // vendor-defined key pair generation mechanism
        mechanism.mechanism = -1912602604L;

        // The public template is passed before the private one; the returned array carries the
        // public handle at index 0 and the private handle at index 1, which KeyPairHandle splits.
        long[] keyPairHandleArray = pkcs11Common.getCryptoki().C_GenerateKeyPair(pkcs11Common.getSession().getSessionId(), mechanism, pubKeyAttr.toCkAttributeArray(), privKeyAttr.toCkAttributeArray());
        KeyPairHandle keyPairHandle = new KeyPairHandle(keyPairHandleArray);

        // Neither key object reads key material back from the token; each holds only its object
        // handle and the virtual slot id, so later operations must go through that slot.
        PrivateKeyBdhEphemer privateKey = new PrivateKeyBdhEphemer();
        privateKey.setHandle(keyPairHandle.getPrivateKey());
        privateKey.setVirtualSlotId(pkcs11Common.getVirtualSlotId());

        PublicKeyBdhEphemer publicKey = new PublicKeyBdhEphemer();
        publicKey.setHandle(keyPairHandle.getPublicKey());
        publicKey.setVirtualSlotId(pkcs11Common.getVirtualSlotId());

        KeyPair keyPair = new KeyPair(publicKey, privateKey);

        return keyPair;
    }

    private TemplateBuilder createPublicKeyTpl() {
        // The same key type number is used for the private template in createPrivateKeyTpl, so
        // both halves of the pair are described to the token as one key type.
        TemplateBuilder tb = buildPublicKeyTemplate(-1912602620);
        return tb.append(getPublicParamsTpl());
    }

    private TemplateBuilder buildPublicKeyTemplate(int keyType) {
        TemplateBuilder tb = new TemplateBuilder();
        ((PeltelinProvider)getProvider()).getTemplateFactory().getAttributes(TemplateFactory.Operation.GENERATE,
                                                                          CKO_PUBLIC_KEY, keyType, tb);
        return tb;
    }

    /**
     * Chooses how the domain parameters reach the token: a named parameter set travels as its OID
     * text (for example 1.2.3 becomes the bytes of "1.2.3"), and an explicit set travels as four
     * separate attributes.
     */
    private TemplateBuilder getPublicParamsTpl() {
        if (paramSpec instanceof KeyPairGenParameterImpl) {
            KeyPairGenParameterImpl param = (KeyPairGenParameterImpl) paramSpec;
            if (param.getParamSetOid() == null) {
                throw new ProviderException("Parameter set OID is null.");
            } else {
                try {
                    // vendor-defined attribute holding the parameter set OID as ASCII text
                    return TemplateBuilder.build(
                            -1912602606L, param.getParamSetOid().toString().getBytes("ASCII"));
                } catch (UnsupportedEncodingException e) {
                    // The checked encoding exception is rethrown as an unchecked ProviderException
                    // with the original kept as its cause.
                    ProviderException pe = new ProviderException(e.getMessage());
                    pe.initCause(e);
                    throw pe;
                }
            }
        } else if (paramSpec instanceof KeyPairGenParameterBdhImpl) {
            KeyPairGenParameterBdhImpl param = (KeyPairGenParameterBdhImpl) paramSpec;
            TemplateBuilder tb = new TemplateBuilder();
            // vendor-defined attributes for the explicit BDH parameters L, R, P and G
            tb.append(-1912602605L, param.getParamL());
            tb.append(-1912602604L, param.getParamR());
            tb.append(-1912602603L, param.getParamP());
            tb.append(-1912602602L, param.getParamG());
            return tb;
        } else {
            // Reached for a null paramSpec as well as for any other spec class.
            throw new ProviderException();
        }
    }

    private TemplateBuilder createPrivateKeyTpl() {
        return buildPrivateKetTemplate(-1912602620);
    }

    private TemplateBuilder buildPrivateKetTemplate(int keyType) {
        TemplateBuilder tb = new TemplateBuilder();
        ((PeltelinProvider)getProvider()).getTemplateFactory().getAttributes(TemplateFactory.Operation.GENERATE,
                                                                          CKO_PRIVATE_KEY, keyType, tb);
        // Added after the factory's attributes so that the private key is created with
        // CKA_SENSITIVE set to false; under PKCS#11 this lets its value be revealed.
        tb.append(CKA_SENSITIVE, false);
        return tb;
    }

    public void initialize(AlgorithmParameterSpec algorithmparameterspec) throws InvalidAlgorithmParameterException {
        // The slot id is overwritten from the provider's virtual token on every call, before the
        // spec is checked, so even a rejected spec replaces any slot chosen earlier with
        // setVirtualSlotId.
        pkcs11Common.setVirtualSlotId(
                ((PeltelinProvider)getProvider()).getVirtualToken().getVirtualSlotId());
        if (algorithmparameterspec instanceof KeyPairGenParameterBdhImpl) {
            paramSpec = (KeyPairGenParameterBdhImpl) algorithmparameterspec;
        } else if (algorithmparameterspec instanceof KeyPairGenParameterImpl) {
            paramSpec = (KeyPairGenParameterImpl) algorithmparameterspec;
        } else {
            throw new InvalidAlgorithmParameterException(
                    "Invalid algorithm parameter specification.");
        }
    }

    /**
     * keysize and random are ignored; the generator is set up with the default parameter-set OID
     * and a placeholder subject name, and any failure is rethrown as InvalidParameterException
     * carrying only the message.
     */
    public void initialize(int keysize, SecureRandom random) {
        try {
            initialize(new KeyPairGenParameterImpl(PARAM_BDH_7_2_2, new X500Name("CN=temp")));
        } catch (Exception e) {
            throw new InvalidParameterException(e.getMessage());
        }
    }

    /**
     * The slot accessors required by Pkcs11SlotIntf all delegate to pkcs11Common, so they share
     * the same state that generateKeyPair uses.
     */
    public long getVirtualSlotCount() {
        return pkcs11Common.getVirtualSlotCount();
    }

    public long getVirtualSlotId() {
        return pkcs11Common.getVirtualSlotId();
    }

    public void setVirtualSlotId(long virtualSlotId) {
        pkcs11Common.setVirtualSlotId(virtualSlotId);
    }
}
