/*
 * Turns a KeyBdhSpec (parameters L, R, P, G and a value) into a bdh key object in the PKCS#11
 * session, and reads such objects back into a spec. Both generate methods first run initSpec to
 * settle the virtual slot. Inside LoginController.doReleasableAction they then create the object,
 * set a CKA_ID computed from the public value, and wrap the handle in an ephemeral key class.
 * engineGetKeySpec goes the other way: it reads the attributes from a public key object, or from
 * the token object behind an ephemeral or persistent key. Every method shares one Pkcs11Common,
 * and its slot id persists across calls once set.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.KeyPairGeneratorAbstr;
import by.peltelin.crypto.pkcs11.provider.KeyParamsListBdh;
import by.peltelin.crypto.pkcs11.provider.LoginController;
import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Common;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.ProviderDependent;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.provider.KeyBdhSpec;

import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * Bdh key factory of the bign family: a {@link KeyBdhSpec} (parameters L, R, P, G and the value) to an ephemeral key on
 * the token and back.
 */
public abstract class KeyFactoryBDH extends KeyFactorySpi implements
		ProviderDependent, BignExtensions, PKCS11Constants {

	/**
	 * Supplies the cryptoki and session for every call; its slot is set lazily by initVirtualSlot
	 * or taken from a spec.
	 */
	private final Pkcs11Common pkcs11Common = new Pkcs11Common();

	@Override
	protected PrivateKey engineGeneratePrivate(KeySpec keyspec) throws InvalidKeySpecException {
		if (Util.isDebug()) Util.log(getClass().getName() + ".engineGeneratePrivate(" + keyspec + ")");

		final KeyBdhSpec bdhspec = initSpec(keyspec);
		return (PrivateKey) LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() {
			public Object doAction() throws PKCS11Exception {
				// The private object must exist before the public key can be derived from it, and
				// the derived value feeds the CKA_ID, so these steps cannot be reordered.
				long privKeyHandle = createObject(buildKeyTemplate(CKO_PRIVATE_KEY, bdhspec));

				CK_MECHANISM mechanism = new CK_MECHANISM();
				// The token derives the matching public key as a new session object, built from
				// the derive template.
				mechanism.mechanism = CKM_BIGN_BDH_PUBLIC_DERIVE;
				long pubKeyHandle = pkcs11Common.getCryptoki().C_DeriveKey(pkcs11Common.getSession().getSessionId(),
						mechanism, privKeyHandle, buildPublicKeyDeriveTemplate().toCkAttributeArray());
				byte[] pubKeyValue = Pkcs11Tool.getAttributeValueBLOB(pkcs11Common.getCryptoki(),
						pkcs11Common.getSession(), pubKeyHandle, CKA_VALUE);
				// The private and the derived public object get the same identifier, so the pair
				// can be matched by CKA_ID.
				setKeyId(bdhspec, pubKeyValue, pubKeyHandle, privKeyHandle);

				PrivateKeyBdhEphemer result = new PrivateKeyBdhEphemer();
				result.setVirtualSlotId(pkcs11Common.getVirtualSlotId());
				result.setHandle(privKeyHandle);
				return result;
			}
		});
	}

	@Override
	protected PublicKey engineGeneratePublic(KeySpec keyspec) throws InvalidKeySpecException {
		if (Util.isDebug()) Util.log(getClass().getName() + ".engineGeneratePublic(" + keyspec + ")");

		final KeyBdhSpec bdhspec = initSpec(keyspec);
		return (PublicKey) LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() {
			public Object doAction() throws PKCS11Exception {
				long pubKeyHandle = createObject(buildKeyTemplate(CKO_PUBLIC_KEY, bdhspec));
				// No derivation is needed here: the public value comes straight from the spec.
				setKeyId(bdhspec, bdhspec.getValue(), pubKeyHandle);

				PublicKeyBdhEphemer result = new PublicKeyBdhEphemer();
				result.setVirtualSlotId(pkcs11Common.getVirtualSlotId());
				result.setHandle(pubKeyHandle);
				return result;
			}
		});
	}

	private KeyBdhSpec initSpec(KeySpec keyspec) throws InvalidKeySpecException {
		// Runs before the spec check, so the default slot is filled in even when the spec is then
		// rejected.
		initVirtualSlot();

		if (!(keyspec instanceof KeyBdhSpec)) {
			throw new InvalidKeySpecException("Unsupported key specification.");
		}
		KeyBdhSpec bdhspec = (KeyBdhSpec) keyspec;
		// A positive slot id overrides the current one. Because initVirtualSlot only sets the slot
		// while it is zero, the override stays in effect for later calls whose spec carries slot
		// 0.
		if (bdhspec.getVirtualSlotId() > 0) {
			pkcs11Common.setVirtualSlotId(bdhspec.getVirtualSlotId());
		}
		return bdhspec;
	}

	private long createObject(TemplateBuilder tb) throws PKCS11Exception {
		return Pkcs11Tool.createObject(pkcs11Common.getCryptoki(), pkcs11Common.getSession(), tb.toCkAttributeArray());
	}

	/** Gives the key objects the identifier of the public key built from the value and the parameters. */
	private void setKeyId(KeyBdhSpec bdhspec, byte[] publicValue, long... handles) throws PKCS11Exception {
		// Builds a PublicKeyBdh from the spec's parameters and the given value only to compute its
		// identifier. That value is the derived CKA_VALUE for private keys and the spec's value
		// for public keys.
		KeyParamsListBdh params = new KeyParamsListBdh();
		params.setPrmL(bdhspec.getL());
		params.setPrmR(bdhspec.getR());
		params.setPrmP(bdhspec.getP());
		params.setPrmG(bdhspec.getG());
		byte[] keyId = KeyPairGeneratorAbstr.generateKeyIdentifier(
				new PublicKeyBdh(pkcs11Common.getVirtualSlotId(), params, publicValue, null));
		for (long handle : handles) {
			Pkcs11Tool.setAttributeValue(pkcs11Common.getCryptoki(), pkcs11Common.getSession(), handle, CKA_ID, keyId);
		}
	}

	protected TemplateBuilder buildKeyTemplate(long objectClass, KeyBdhSpec bdhspec) {
		TemplateBuilder tb = new TemplateBuilder();
		tb.append(CKA_CLASS, objectClass);
		tb.append(CKA_KEY_TYPE, PublicKeyBdh.keyType);
		tb.append(CKA_TOKEN, false);
		// CKA_PRIVATE is true only for a CKO_PRIVATE_KEY object, and CKA_TOKEN false keeps either
		// object out of persistent storage.
		tb.append(CKA_PRIVATE, objectClass == CKO_PRIVATE_KEY);
		tb.append(CKA_DERIVE, true);
		tb.append(CKA_EXTRACTABLE, true);
		tb.append(CKA_AV_WBIT_L, bdhspec.getL());
		tb.append(CKA_AV_WBIT_R, bdhspec.getR());
		tb.append(CKA_AV_MSP_P, bdhspec.getP());
		tb.append(CKA_AV_MSP_G, bdhspec.getG());
		tb.append(CKA_VALUE, bdhspec.getValue());
		return tb;
	}

	/**
	 * Template for the object produced by CKM_BIGN_BDH_PUBLIC_DERIVE; it carries no value, since
	 * the token computes it.
	 */
	protected TemplateBuilder buildPublicKeyDeriveTemplate() {
		TemplateBuilder tb = new TemplateBuilder();
		tb.append(CKA_CLASS, CKO_PUBLIC_KEY);
		tb.append(CKA_KEY_TYPE, PublicKeyBdh.keyType);
		tb.append(CKA_TOKEN, false);
		tb.append(CKA_VERIFY, true);
		tb.append(CKA_DERIVE, true);
		return tb;
	}

	@Override
	protected KeySpec engineGetKeySpec(Key key, Class keySpecClass) throws InvalidKeySpecException {
		if (Util.isDebug()) Util.log(getClass().getName() + ".engineGetKeySpec("
				+ Util.getClassName(key) + ", " + keySpecClass + ")");

		initVirtualSlot();

		// A null class, or one not assignable to KeyBdhSpec, is rejected before any session is
		// opened.
		if (keySpecClass == null || !KeyBdhSpec.class.isAssignableFrom(keySpecClass)) {
			throw new InvalidKeySpecException("Unsupported key specification.");
		}
		// A public key object already holds its parameters and value, so this path needs no token
		// access.
		if (key instanceof PublicKeyBdh) {
			PublicKeyBdh publicKey = (PublicKeyBdh) key;
			KeyParamsListBdh params = publicKey.getParameters();
			KeyBdhSpec result = new KeyBdhSpec(params.getPrmL(), params.getPrmR(),
					params.getPrmP(), params.getPrmG(), publicKey.getKeyValue());
			result.setVirtualSlotId(pkcs11Common.getVirtualSlotId());
			return result;
		}

		final long handle;
		final PrivateKeyBdh persistent = key instanceof PrivateKeyBdh ? (PrivateKeyBdh) key : null;
		if (key instanceof PrivateKeyBdhEphemer) {
			handle = ((PrivateKeyBdhEphemer) key).getHandle();
		} else if (key instanceof PublicKeyBdhEphemer) {
			handle = ((PublicKeyBdhEphemer) key).getHandle();
		} else if (persistent != null) {
			// The 0 only gives the final variable a value; the real handle of a persistent key is
			// found inside the action, where a session exists.
			handle = 0;
		} else {
			throw new InvalidKeySpecException("Invalid key instance.");
		}
		return (KeyBdhSpec) LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() {
			public Object doAction() throws PKCS11Exception {
				// A persistent private key is located by its template, while ephemeral keys use
				// their stored handle directly.
				return getKeyBdhSpec(persistent == null ? handle : Pkcs11Tool.findObject(pkcs11Common.getCryptoki(),
						pkcs11Common.getSession(), persistent.getCkTemplate().toCkAttributeArray()));
			}
		});
	}

	private KeyBdhSpec getKeyBdhSpec(long handle) throws PKCS11Exception {
		// L and R are read as integers, and P, G and the value as byte blobs, in the constructor's
		// order.
		KeyBdhSpec result = new KeyBdhSpec(
				Pkcs11Tool.getAttributeValueInt(pkcs11Common.getCryptoki(), pkcs11Common.getSession(), handle, CKA_AV_WBIT_L),
				Pkcs11Tool.getAttributeValueInt(pkcs11Common.getCryptoki(), pkcs11Common.getSession(), handle, CKA_AV_WBIT_R),
				Pkcs11Tool.getAttributeValueBLOB(pkcs11Common.getCryptoki(), pkcs11Common.getSession(), handle, CKA_AV_MSP_P),
				Pkcs11Tool.getAttributeValueBLOB(pkcs11Common.getCryptoki(), pkcs11Common.getSession(), handle, CKA_AV_MSP_G),
				Pkcs11Tool.getAttributeValueBLOB(pkcs11Common.getCryptoki(), pkcs11Common.getSession(), handle, CKA_VALUE));
		result.setVirtualSlotId(pkcs11Common.getVirtualSlotId());
		return result;
	}

	@Override
	protected Key engineTranslateKey(Key key) throws InvalidKeyException {
		if (Util.isDebug()) Util.log(getClass().getName() + ".engineTranslateKey("
				+ Util.getClassName(key) + ")");
		throw new UnsupportedOperationException();
	}

	public abstract PeltelinProvider getProvider();

	public void initVirtualSlot() {
		// Fills the slot only while none is set: the soft token's slot when the provider uses it,
		// otherwise the virtual token's slot.
		if (pkcs11Common.getTheVirtualSlotId() == 0) {
			PeltelinProvider provider = getProvider();
			if (provider.isUsingSoftToken()) {
				pkcs11Common.setVirtualSlotId(provider.getSoftVirtualToken().getVirtualSlotId());
			} else {
				pkcs11Common.setVirtualSlotId(provider.getVirtualToken().getVirtualSlotId());
			}
		}
	}
}
