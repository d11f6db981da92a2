/*
 * Finds a private key on AvBign hardware tokens by its label and wraps it in a provider key
 * object. load() loads the native libraries and registers the PKCS#11 library with Pkcs11Factory,
 * which sets the cryptoki handle and library path that getKey uses, so load must run first. getKey
 * walks every slot that has a token, looks for a public key with the alias, logs in with the
 * password, then reads the matching private key's type, id and subject and hands them to
 * createPrivateKey. A failure on one slot is recorded and the search moves on to the next slot;
 * only the last recorded failure reaches the caller.
 */
package by.peltelin.crypto.pkcs11.provider.universal;

import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Common;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Factory;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.Pkcs11VirtualToken;
import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.pkcs11.provider.bign.BignExtensions;
import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyAvBds;
import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyAvBdsHash;
import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyAvCompoundBds;
import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyAvCompoundBdsHash;
import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyBign;
import by.peltelin.crypto.util.NativeLibraryLoader;

import iaik.pkcs.pkcs11.wrapper.CK_TOKEN_INFO;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;

import sun.security.x509.X500Name;

class AvBignKeyStoreImpl extends AbstractTokenKeyStore implements PKCS11Constants, BignExtensions {

	/**
	 * Cryptoki handle returned by registerLibrary; it stays null until load() runs, so calling
	 * getKey before load fails on C_GetSlotList.
	 */
	private PKCS11 pkcs11;
	/**
	 * Library path returned by loadLibrary; getKey passes it to registerVirtualToken so each slot
	 * is tied to this library.
	 */
	private String pkcs11Lib;

	public AvBignKeyStoreImpl() throws PKCS11Exception, IOException {
	}
	
	@Override
	public void load() throws IOException, PKCS11Exception {
		// load library
		NativeLibraryLoader libraryLoader = NativeLibraryLoader.getInstance("avjceprov");
		// get path
		NativeLibraryLoader nll = NativeLibraryLoader.getInstance(libraryLoader.getGeneratedName());
		// get real PKCS#11 path
		pkcs11Lib = nll.loadLibrary("avcryptokibign");
		// register library
		pkcs11 = Pkcs11Factory.getInstance().registerLibrary(pkcs11Lib, getInitParameter());
	}
	
	/**
	 * Returns null outside debug mode; in debug mode it returns the bytes of "LogMode=1" plus a
	 * terminating 0, which load passes to registerLibrary as the library's init argument.
	 */
	private Object getInitParameter() throws IOException{
		if (!Util.isDebug()) {
			return null;
		}
		// define pkcs#11 library AvBign debug mode
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// log mode, zero-terminated
		baos.write("LogMode=1".getBytes());
		baos.write(0);
		byte[] paramBytes = baos.toByteArray();
		if (Util.isDebug()) {
			Util.log("init parameter value: " + ByteArrayUtil.toHexString(paramBytes));
		}
		return paramBytes;
	}

	/**
	 * Returns null only when no slot produced a key and no error was recorded, for example when no
	 * token holds a public key with this alias.
	 */
	@Override
	public PrivateKey getKey(String alias, char[] password) throws UnrecoverableKeyException {
		// Overwritten by each failing slot, so after the loop only the latest failure is reported.
		Throwable lastError = null;
		try {
			if (Util.isDebug()) {
				Util.log(getClass().getName() + ".getKey(): looking for slots with token present");
			}
			// The true argument limits the list to slots that have a token present.
			long[] slots = pkcs11.C_GetSlotList(true);
			if (Util.isDebug()) {
				Util.log(getClass().getName() + ".getKey(): slots with token present count: " + slots.length);
			}
			// An empty slot list fails at once instead of returning null.
			if (slots.length == 0) {
				throw new UnrecoverableKeyException("No AvBign devices found");
			}
			for (long slotId: slots) {
				try {
					if (Util.isDebug()) {
						Util.log(getClass().getName() + ".getKey(): trying slot id: " + slotId);
					}
					CK_TOKEN_INFO info = pkcs11.C_GetTokenInfo(slotId);
					if (Util.isDebug()) {
						Util.log(getClass().getName() + ".getKey(): slot recognized, device serial number: " + new String(info.serialNumber).trim());
					}
					Pkcs11VirtualToken virtualToken = Pkcs11Factory.getInstance().registerVirtualToken(
							pkcs11Lib, slotId, null, false);
					virtualToken.checkSessions();
					// Bound to the virtual slot below; the finally block releases it on every
					// path, including each continue.
					Pkcs11Common common = new Pkcs11Common(true);
					try {
						common.setVirtualSlotId(virtualToken.getVirtualSlotId());
						if (Util.isDebug()) {
							Util.log(getClass().getName() + ".getKey(): looking for public key with alias: " + alias);
						}
						// The public key is looked up before login, so the password is only tried
						// on tokens that actually hold this alias; a handle of 0 means not found.
						long certHandle = findPublicKey(common, alias);
						if (certHandle == 0) {
							if (Util.isDebug()) {
								Util.log(getClass().getName() + ".getKey(): public key not found");
							}
							continue;
						}
						if (Util.isDebug()) {
							Util.log(getClass().getName() + ".getKey(): public key found, logging in to get private key");
						}
						try {
							// reset login state before logging in with the given password
							virtualToken.logout();
							virtualToken.login(password);
						} catch (PKCS11Exception e) {
							if (Util.isDebug()) {
								Util.log(getClass().getName() + ".getKey(): login error");
								e.printStackTrace();
							}
							// A wrong PIN becomes "Invalid container password" and the loop goes
							// on, so other tokens can still match; any other login error is kept
							// as it is.
							if (e.getErrorCode() == CKR_PIN_INCORRECT) {
								lastError = new UnrecoverableKeyException("Invalid container password");
								lastError.initCause(e);
								continue;
							} else {
								lastError = e;
								continue;
							}
						}
						if (Util.isDebug()) {
							Util.log(getClass().getName() + ".getKey(): looking for private key with alias: " + alias);
						}
						// The template asks for CKA_PRIVATE true, and PKCS#11 only exposes private
						// objects after login, so this search must follow the login above.
						long keyHandle = findPrivateKey(common, alias);
						if (keyHandle == 0) {
							if (Util.isDebug()) {
								Util.log("private key not found");
							}
							continue;
						}
						long keyTypeLong = Pkcs11Tool.getAttributeValueLong(common.getCryptoki(), common.getSession(), keyHandle, CKA_KEY_TYPE);
						// Narrowed so it can be compared with the int cases of createPrivateKey;
						// intValue keeps only the low 32 bits.
						int keyType = new Long(keyTypeLong).intValue();
						byte[] keyId = Pkcs11Tool.getAttributeValueBLOB(common.getCryptoki(), common.getSession(), keyHandle, CKA_ID);
						byte[] subject = Pkcs11Tool.getAttributeValueBLOB(common.getCryptoki(), common.getSession(), keyHandle, CKA_SUBJECT);
						try {
							PrivateKey privateKey = createPrivateKey(virtualToken.getVirtualSlotId(), keyId, keyType);
							if (privateKey == null) {
								if (Util.isDebug()) {
									Util.log(getClass().getName() + ".getKey(): private key unsupported");
								}
								continue;
							}
							// A subject that fails to decode is dropped, and the key is still
							// returned with its label set to the alias.
							if (privateKey instanceof PrivateKeyAbstr) {
								if (subject != null) {
									try {
										((PrivateKeyAbstr) privateKey).setSubject(new X500Name(subject));
									} catch (IOException e) {
										// incorrect subject decoding - ignore error
									}
								}
								((PrivateKeyAbstr) privateKey).setLabel(alias.toCharArray());
							}
							return privateKey;
						} catch (KeyStoreException e) {
							if (Util.isDebug()) {
								Util.log(getClass().getName() + ".getKey(): private key unknown error");
								e.printStackTrace();
							}
							lastError = e;
						}
					} finally {
						common.release();
					}
				} catch (PKCS11Exception e) {
					// An unrecognized token is skipped without recording an error; any other token
					// error is kept in lastError.
					if (e.getErrorCode() == CKR_TOKEN_NOT_RECOGNIZED) {
						if (Util.isDebug()) {
							Util.log(getClass().getName() + ".getKey(): token not recognized error");
							e.printStackTrace();
						}
						continue;
					} else {
						if (Util.isDebug()) {
							Util.log(getClass().getName() + ".getKey(): token error");
							e.printStackTrace();
						}
						lastError = e;
					}
				}
			}
			// An UnrecoverableKeyException is rethrown as it is; any other error is wrapped,
			// keeping it as the cause.
			if (lastError != null) {
				if (lastError instanceof UnrecoverableKeyException) {
					throw (UnrecoverableKeyException) lastError;
				} else {
					UnrecoverableKeyException uke = new UnrecoverableKeyException(lastError.getMessage());
					uke.initCause(lastError);
					throw uke;
				}
			}
			return null;
		} catch (IOException e) {
			UnrecoverableKeyException uke = new UnrecoverableKeyException(e.getMessage());
			uke.initCause(e);
			throw uke;
		} catch (PKCS11Exception e) {
			UnrecoverableKeyException uke = new UnrecoverableKeyException(e.getMessage());
			uke.initCause(e);
			throw uke;
		}
	}
	
	/**
	 * Known but unsupported types (0, 1, -1911554042) return null, which getKey treats as "skip
	 * this slot"; any other unlisted type throws KeyStoreException, which getKey records as the
	 * slot's error.
	 */
	private PrivateKey createPrivateKey(long virtualSlotId, byte[] keyId, int keyType) throws PKCS11Exception, KeyStoreException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".createPrivateKey(): private key factory, virtualSlotId: " + virtualSlotId + ", keyId: " + ByteArrayUtil.toHexString(keyId) + ", keyType: " + keyType);
		}
		// known but unsupported key types yield null
		switch (keyType) {
			case 0:
				return null;
			case 1:
				return null;
			case -1911554045:
				return new PrivateKeyBign(virtualSlotId, keyId);
			case -1911554044:
				return new PrivateKeyAvBds(virtualSlotId, keyId);
			case -1911554043:
				return new PrivateKeyAvBdsHash(virtualSlotId, keyId);
			case -1911554042:
				return null;
			case -1911554040:
				return new PrivateKeyAvCompoundBdsHash(virtualSlotId, keyId);
			case -1911554039:
				return new PrivateKeyAvCompoundBds(virtualSlotId, keyId);
		}
		throw new KeyStoreException("Unknown key type.");
	}

	/**
	 * Matches a non-private public-key object whose label equals the alias; getKey reads a result
	 * of 0 as not found.
	 */
	private long findPublicKey(Pkcs11Common common, String alias) throws PKCS11Exception {
		TemplateBuilder tb = new TemplateBuilder();
		tb.append(CKA_CLASS, CKO_PUBLIC_KEY);
		tb.append(CKA_PRIVATE, false);
		tb.append(CKA_LABEL, alias);
		return Pkcs11Tool.findObject(common.getCryptoki(), common.getSession(), tb.toCkAttributeArray());
	}

	/**
	 * Same label search as findPublicKey, but for private-key objects marked CKA_PRIVATE true.
	 */
	private long findPrivateKey(Pkcs11Common common, String alias) throws PKCS11Exception {
		TemplateBuilder tb = new TemplateBuilder();
		tb.append(CKA_CLASS, CKO_PRIVATE_KEY);
		tb.append(CKA_PRIVATE, true);
		tb.append(CKA_LABEL, alias);
		return Pkcs11Tool.findObject(common.getCryptoki(), common.getSession(), tb.toCkAttributeArray());
	}

}
