/*
 * Turns KeyBdhSpec objects into PKCS#11 session key objects and reads such objects back into
 * specs, as a JCA KeyFactorySpi. Each engine method first picks a virtual slot. It takes the
 * provider's virtual token slot unless one is already set, and a positive slot ID in the spec
 * overrides it. The token work then runs inside LoginController.doReleasableAction on the shared
 * pkcs11Common. Loading a private key creates the object, derives its public key on the token, and
 * stamps both with one CKA_ID computed from the public value. The result is an ephemeral key that
 * holds only the object handle.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.PeltelinExtensions;
import by.peltelin.crypto.provider.KeyBdhSpec;

import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

public abstract class KeyFactoryBDH extends KeyFactorySpi implements
		ProviderDependent, PeltelinExtensions, PKCS11Constants {

	/**
	 * Holds the cryptoki, session and virtual slot used by every engine method of this instance;
	 * the accessors below only forward to it.
	 */
	private Pkcs11Common pkcs11Common = new Pkcs11Common();

	PKCS11 getCryptoki() {
		return pkcs11Common.getCryptoki();
	}

	Pkcs11Session getSession() {
		return pkcs11Common.getSession();
	}

	Pkcs11VirtualToken getVirtualToken() {
		return pkcs11Common.getVirtualToken();
	}

	long getTheVirtualSlotId() {
		return pkcs11Common.getTheVirtualSlotId();
	}

	long getVirtualSlotId() {
		return pkcs11Common.getVirtualSlotId();
	}

	void setVirtualSlotId(long virtualSlotId) {
		pkcs11Common.setVirtualSlotId(virtualSlotId);
	}

	void release() {
		pkcs11Common.release();
	}

	@Override
	protected PrivateKey engineGeneratePrivate(KeySpec keyspec) throws InvalidKeySpecException {
		if (Util.isDebug()) Util.log(getClass().getName() + ".engineGeneratePrivate(" + keyspec + ")");

		// Sets the provider's slot only when none is set yet; a spec with a positive slot ID
		// replaces it below, while zero or a negative ID keeps the current one.
		initVirtualSlot();

		// A null spec also fails the instanceof test, so every non-KeyBdhSpec input is rejected
		// here before any token work.
		if (keyspec == null || !(keyspec instanceof KeyBdhSpec)) {
			throw new InvalidKeySpecException("Unsupported key specification.");
		}

		final KeyBdhSpec bdhspec = (KeyBdhSpec) keyspec;
		if (bdhspec.getVirtualSlotId() > 0) {
			pkcs11Common.setVirtualSlotId(bdhspec.getVirtualSlotId());
		}

		// The anonymous Action reads the final local bdhspec; a PKCS11Exception from loadPrivate
		// propagates out of doAction into LoginController.doReleasableAction.
		return (PrivateKey) LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() {
			public Object doAction() throws PKCS11Exception {
				return loadPrivate(bdhspec);
			}
		});
	}

	/**
	 * Order matters: the key ID is computed from the public value, which exists only after the
	 * public key has been derived from the newly created private object. Only then can CKA_ID be
	 * written to both objects so they share one identifier.
	 */
	private PrivateKey loadPrivate(KeyBdhSpec bdhspec) throws PKCS11Exception {
		// create private key on session
		long privKeyHandle = loadPrivateInner(bdhspec);

		// create public key on session
		long pubKeyHandle = derivePublicKey(privKeyHandle);

		// get key value
		byte[] pubKeyValue = Pkcs11Tool.getAttributeValueBLOB(pkcs11Common.getCryptoki(),
				pkcs11Common.getSession(), pubKeyHandle, CKA_VALUE);

		// Copies the domain parameters from the spec so the identifier is computed from the same
		// L, R, P and G that were written to the token.
		KeyParamsListBdh params = new KeyParamsListBdh();
		params.setPrmL(bdhspec.getL());
		params.setPrmR(bdhspec.getR());
		params.setPrmP(bdhspec.getP());
		params.setPrmG(bdhspec.getG());

		// This PublicKeyBdh serves only as input to generateKeyIdentifier and is not returned.
		PublicKeyBdh pubKey = new PublicKeyBdh(pkcs11Common.getVirtualSlotId(),
				params, pubKeyValue, null);
		byte[] keyId = KeyPairGeneratorAbstr.generateKeyIdentifier(pubKey);

		Pkcs11Tool.setAttributeValue(pkcs11Common.getCryptoki(), pkcs11Common.getSession(),
				pubKeyHandle, CKA_ID, keyId);
		Pkcs11Tool.setAttributeValue(pkcs11Common.getCryptoki(), pkcs11Common.getSession(),
				privKeyHandle, CKA_ID, keyId);

		// The returned key refers to the token object by slot and handle rather than holding the
		// key value.
		PrivateKeyBdhEphemer result = new PrivateKeyBdhEphemer();
		result.setVirtualSlotId(pkcs11Common.getVirtualSlotId());
		result.setHandle(privKeyHandle);

		return result;
	}

	private long loadPrivateInner(KeyBdhSpec bdhspec) throws PKCS11Exception {
		TemplateBuilder privKeyTpl = buildPrivateKeyTemplate(bdhspec);
		long result = Pkcs11Tool.createObject(pkcs11Common.getCryptoki(),
				pkcs11Common.getSession(), privKeyTpl.toCkAttributeArray());
		return result;
	}

	/**
	 * Builds a session object (CKA_TOKEN false) marked private, derivable and extractable. The
	 * key-type code and the four numeric attribute codes carrying L, R, P and G match those in the
	 * public template and getKeyBdhSpec, so changing one means changing all.
	 */
	protected TemplateBuilder buildPrivateKeyTemplate(KeyBdhSpec bdhspec) {
		TemplateBuilder tb = new TemplateBuilder();
		tb.append(CKA_CLASS, CKO_PRIVATE_KEY);
		tb.append(CKA_KEY_TYPE, -1912602620);
		tb.append(CKA_TOKEN, false);
		tb.append(CKA_PRIVATE, true);
		tb.append(CKA_DERIVE, true);
		tb.append(CKA_EXTRACTABLE, true);
		tb.append(-1912602605L, bdhspec.getL());
		tb.append(-1912602604L, bdhspec.getR());
		tb.append(-1912602603L, bdhspec.getP());
		tb.append(-1912602602L, bdhspec.getG());
		tb.append(CKA_VALUE, bdhspec.getValue());
		return tb;
	}

	/**
	 * Derives the matching public key from the private object's handle with the numeric mechanism;
	 * the returned handle names a new session object shaped by buildPublicKeyDeriveTemplate.
	 */
	private long derivePublicKey(long privKeyHandle) throws PKCS11Exception {
		TemplateBuilder pubKeyTpl = buildPublicKeyDeriveTemplate();
		CK_MECHANISM mechanism = new CK_MECHANISM();
		mechanism.mechanism = -1912602572L;
		
		long result = pkcs11Common.getCryptoki()
			.C_DeriveKey(
					pkcs11Common.getSession().getSessionId(),
					mechanism,
					privKeyHandle,
					pubKeyTpl.toCkAttributeArray());
		return result;
	}

	/**
	 * Carries no value or domain parameters, only class, key type, session scope and the verify
	 * and derive flags.
	 */
	protected TemplateBuilder buildPublicKeyDeriveTemplate() {
		TemplateBuilder tb = new TemplateBuilder();
		tb.append(CKA_CLASS, CKO_PUBLIC_KEY);
		tb.append(CKA_KEY_TYPE, -1912602620);
		tb.append(CKA_TOKEN, false);
		tb.append(CKA_VERIFY, true);
		tb.append(CKA_DERIVE, true);
		return tb;
	}

	@Override
	protected PublicKey engineGeneratePublic(KeySpec keyspec) throws InvalidKeySpecException {
		if (Util.isDebug()) Util.log(getClass().getName() + ".engineGeneratePublic(" + keyspec + ")");

		// Uses the same slot selection and spec check as engineGeneratePrivate.
		initVirtualSlot();

		if (keyspec == null || !(keyspec instanceof KeyBdhSpec)) {
			throw new InvalidKeySpecException("Unsupported key specification.");
		}

		final KeyBdhSpec bdhspec = (KeyBdhSpec) keyspec;
		if (bdhspec.getVirtualSlotId() > 0) {
			pkcs11Common.setVirtualSlotId(bdhspec.getVirtualSlotId());
		}

		return (PublicKey) LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() {
			public Object doAction() throws PKCS11Exception {
				return loadPublic(bdhspec);
			}
		});
	}

	/**
	 * Unlike loadPrivate, nothing is derived: the identifier is computed from the value in the
	 * spec rather than read from the token, and CKA_ID is set only on the new public object.
	 */
	private PublicKey loadPublic(KeyBdhSpec bdhspec) throws PKCS11Exception {
		// create public key on session
		long pubKeyHandle = loadPublicInner(bdhspec);

		KeyParamsListBdh params = new KeyParamsListBdh();
		params.setPrmL(bdhspec.getL());
		params.setPrmR(bdhspec.getR());
		params.setPrmP(bdhspec.getP());
		params.setPrmG(bdhspec.getG());

		PublicKeyBdh pubKey = new PublicKeyBdh(pkcs11Common.getVirtualSlotId(),
				params, bdhspec.getValue(), null);
		byte[] keyId = KeyPairGeneratorAbstr.generateKeyIdentifier(pubKey);

		Pkcs11Tool.setAttributeValue(pkcs11Common.getCryptoki(), pkcs11Common.getSession(),
				pubKeyHandle, CKA_ID, keyId);

		PublicKeyBdhEphemer result = new PublicKeyBdhEphemer();
		result.setVirtualSlotId(pkcs11Common.getVirtualSlotId());
		result.setHandle(pubKeyHandle);
		return result;
	}

	private long loadPublicInner(KeyBdhSpec bdhspec) throws PKCS11Exception {
		TemplateBuilder publicKeyTpl = buildPublicKeyTemplate(bdhspec);
		long result = Pkcs11Tool.createObject(pkcs11Common.getCryptoki(),
				pkcs11Common.getSession(), publicKeyTpl.toCkAttributeArray());
		return result;
	}

	/**
	 * Mirrors the private template except that CKA_PRIVATE is false; the spec's value becomes
	 * CKA_VALUE as given.
	 */
	protected TemplateBuilder buildPublicKeyTemplate(
			KeyBdhSpec bdhspec) {
		TemplateBuilder tb = new TemplateBuilder();
		tb.append(CKA_CLASS, CKO_PUBLIC_KEY);
		tb.append(CKA_KEY_TYPE, -1912602620);
		tb.append(CKA_TOKEN, false);
		tb.append(CKA_PRIVATE, false);
		tb.append(CKA_DERIVE, true);
		tb.append(CKA_EXTRACTABLE, true);
		tb.append(-1912602605L, bdhspec.getL());
		tb.append(-1912602604L, bdhspec.getR());
		tb.append(-1912602603L, bdhspec.getP());
		tb.append(-1912602602L, bdhspec.getG());
		tb.append(CKA_VALUE, bdhspec.getValue());
		
		return tb;
	}

	@Override
	protected KeySpec engineGetKeySpec(Key key, Class keySpecClass) throws InvalidKeySpecException {
		if (Util.isDebug()) Util.log(getClass().getName() + ".engineGetKeySpec("
				+ Util.getClassName(key) + ", " + keySpecClass + ")");

		initVirtualSlot();

		KeyBdhSpec result = null;

		// Accepts only KeyBdhSpec or a subclass as the target class, and rejects null.
		if (keySpecClass == null || !KeyBdhSpec.class.isAssignableFrom(keySpecClass)) {
			throw new InvalidKeySpecException("Unsupported key specification.");
		}
		// A PublicKeyBdh already holds its value and parameters, so no token access is needed; the
		// slot put in the spec is the factory's current slot, not one taken from the key.
		if (key instanceof PublicKeyBdh) {
			PublicKeyBdh publicKey = (PublicKeyBdh) key;
			byte[] keyValue = publicKey.getKeyValue();
			KeyParamsListBdh params = publicKey.getParameters();

			result = new KeyBdhSpec(params.getPrmL(), params.getPrmR(),
					params.getPrmP(), params.getPrmG(), keyValue);
			result.setVirtualSlotId(pkcs11Common.getVirtualSlotId());
			
		} else if (key instanceof PrivateKeyBdh) {
			// Locates a persistent private key by searching with its own attribute template, then
			// reads it like the ephemeral kinds below.
			final PrivateKeyBdh privateKey = (PrivateKeyBdh) key;
			long handle = 0; 
			result = (KeyBdhSpec) LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() {
				public Object doAction() throws PKCS11Exception {
					long handle = Pkcs11Tool.findObject(pkcs11Common.getCryptoki(),
							pkcs11Common.getSession(),
							privateKey.getCkTemplate().toCkAttributeArray());
					return getKeyBdhSpec(handle);
				}
			});

		} else if (key instanceof PrivateKeyBdhEphemer) {
			// Ephemeral keys already carry their object handle, so they are read directly without
			// a search.
			final PrivateKeyBdhEphemer privateKey = (PrivateKeyBdhEphemer) key;
			final long handle = privateKey.getHandle();
			
			result = (KeyBdhSpec) LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() {
				public Object doAction() throws PKCS11Exception {
					return getKeyBdhSpec(handle);
				}
			});

		} else if (key instanceof PublicKeyBdhEphemer) {
			final PublicKeyBdhEphemer publicKey = (PublicKeyBdhEphemer) key;
			final long handle = publicKey.getHandle();
			
			result = (KeyBdhSpec) LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() {
				public Object doAction() throws PKCS11Exception {
					return getKeyBdhSpec(handle);
				}
			});

		} else {
			// Any other key type, including null, ends here.
			throw new InvalidKeySpecException("Invalid key instance.");
		}

		return result;
	}

	/**
	 * Reads value and parameters back from the object: L and R as integers, P and G as byte
	 * arrays, through the same numeric attribute codes the templates write. For a private object
	 * the spec therefore contains its private value.
	 */
	private KeyBdhSpec getKeyBdhSpec(long handle) throws PKCS11Exception {
		byte[] keyValue = Pkcs11Tool.getAttributeValueBLOB(pkcs11Common.getCryptoki(),
				pkcs11Common.getSession(), handle, CKA_VALUE);
		int paramL = Pkcs11Tool.getAttributeValueInt(pkcs11Common.getCryptoki(),
				pkcs11Common.getSession(), handle, -1912602605L);
		int paramR = Pkcs11Tool.getAttributeValueInt(pkcs11Common.getCryptoki(),
				pkcs11Common.getSession(), handle, -1912602604L);
		byte[] paramP = Pkcs11Tool.getAttributeValueBLOB(pkcs11Common.getCryptoki(),
				pkcs11Common.getSession(), handle, -1912602603L);
		byte[] paramG = Pkcs11Tool.getAttributeValueBLOB(pkcs11Common.getCryptoki(),
				pkcs11Common.getSession(), handle, -1912602602L);
		
		KeyBdhSpec result = new KeyBdhSpec(paramL, paramR, paramP, paramG, keyValue);
		result.setVirtualSlotId(pkcs11Common.getVirtualSlotId());
		return result;
	}

	@Override
	protected Key engineTranslateKey(Key key) throws InvalidKeyException {
		if (Util.isDebug()) Util.log(getClass().getName() + ".engineTranslateKey("
				+ Util.getClassName(key) + ")");
		// Key translation is not supported; callers get an unchecked UnsupportedOperationException
		// rather than InvalidKeyException.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Supplied by each concrete subclass; used here only to find the default slot.
	 */
	public abstract PeltelinProvider getProvider();

	/**
	 * Consults the provider only while getTheVirtualSlotId returns zero, so a slot chosen earlier,
	 * by a spec or otherwise, is kept on later calls.
	 */
	public void initVirtualSlot() {
		if (getTheVirtualSlotId() == 0) {
			setVirtualSlotId(getProvider().getVirtualToken().getVirtualSlotId());
		}
	}

}
