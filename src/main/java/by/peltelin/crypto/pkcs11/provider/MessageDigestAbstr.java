package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.PeltelinExtensions;
import by.peltelin.crypto.provider.Pkcs11SlotIntf;

import iaik.pkcs.pkcs11.parameters.Parameters;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.MessageDigest;
import java.security.ProviderException;

import sun.security.util.Debug;

public abstract class MessageDigestAbstr extends MessageDigest
	implements Pkcs11SlotIntf, PKCS11Constants, PeltelinExtensions {

	private static final Debug dataDebug = Debug.getInstance("avp11data");

	/**
	 * @see Pkcs11Common
	 */
	private Pkcs11Common pkcs11Common;

	/**
	 * Referencing the pkcs11 parameter set by the application. This parameter
	 * is given to pkcs11 when initializing the digest operation.
	 */
	private Parameters parameter;

	/**
	 * Flag, indicating if the digest operation is initialized.
	 */
	private boolean digestInitialized;

	/**
	 * Constructor.
	 */
	protected MessageDigestAbstr(String algorithm) {
		super(algorithm);
		this.pkcs11Common = new Pkcs11Common();
	}

	/**
	 * @see Pkcs11Common#getCryptoki()
	 */
	PKCS11 getCryptoki() {
		return pkcs11Common.getCryptoki();
	}

	/**
	 * @see Pkcs11Common#getSession()
	 */
	Pkcs11Session getSession() {
		return pkcs11Common.getSession();
	}

	/**
	 * @see Pkcs11Common#getVirtualSlotCount()
	 */
	public long getVirtualSlotCount() {
		return pkcs11Common.getVirtualSlotCount();
	}

	/**
	 * @see Pkcs11Common#getVirtualSlotId()
	 */
	public long getVirtualSlotId() {
		return pkcs11Common.getVirtualSlotId();
	}

	/**
	 * @see Pkcs11Common#getVirtualToken()
	 */
	Pkcs11VirtualToken getVirtualToken() {
		return pkcs11Common.getVirtualToken();
	}

	/**
	 * @see Pkcs11Common#release()
	 */
	void release() {
		pkcs11Common.release();
	}

	/**
	 * @see Pkcs11Common#setVirtualSlotId(long)
	 */
	public void setVirtualSlotId(long virtualSlotId) {
		pkcs11Common.setVirtualSlotId(virtualSlotId);
	}

	/**
	 * @see Pkcs11Common#login(String)
	 */
	void login(String password) {
		pkcs11Common.login(password);
	}

	/**
	 * This method is only for use in other sub-classes!
	 *
	 * @param parameter
	 *          PKCS#11 pkcs11 parameters
	 */
	protected void setParameterInner(Parameters parameter) {
		this.parameter = parameter;
	}

	protected Parameters getParameterInner() {
		return this.parameter;
	}

	/**
	 * This method is only for use in other sub-classes!
	 *
	 * @param digestInitialized indicating whether this operation is
	 *          initialized
	 */
	void setDigestInitialized(boolean digestInitialized) {
		this.digestInitialized = digestInitialized;
	}

	boolean isDigestInitialized() {
		return this.digestInitialized;
	}

	/**
	 * Initialize the pkcs#11 digest operation.
	 *
	 * @throws ProviderException
	 *           on Cryptoki failure.
	 */
	private synchronized void initialize() throws ProviderException {
		LoginController.doUnreleasableAction(pkcs11Common, new LoginController.VoidAction() {
			@Override
			public void doAction() throws PKCS11Exception {
				initializeInner();
			}
		});
		setDigestInitialized(true);
	}

	private void initializeInner() throws PKCS11Exception {
		PeltelinProvider provider = (PeltelinProvider) getProvider();
		if (provider.isUsingSoftToken()) {
			pkcs11Common.setVirtualSlotId(provider.getSoftVirtualToken().getVirtualSlotId());
		} else {
			pkcs11Common.setVirtualSlotId(provider.getVirtualToken().getVirtualSlotId());
		}
		CK_MECHANISM mechanism = new CK_MECHANISM();
		mechanism.mechanism = getMechanism();
		mechanism.pParameter = getMechanismParameter();
		getCryptoki().C_DigestInit(getSession().getSessionId(), mechanism);
	}

	/**
	 * @return the pkcs#11 mechanism, which implements the digest algorithm
	 */
	public abstract long getMechanism();

	/**
	 * Returns the pkcs#11 mechanism's parameter if it has been set.
	 *
	 * @return the pkcs#11 mechanism parameter null if the mechanism has no
	 *         parameter or it has not been set.
	 */
	Object getMechanismParameter() {
		Object result = null;
		Parameters params = getParameterInner();
		if (params != null) {
			result = params.getPKCS11ParamsObject();
		}
		return result;
	}

	/**
	 * @see java.security.MessageDigest#engineReset() Resets the digest object.
	 *      Possible already-started digesting operations are finished.
	 */
	@Override
	protected synchronized void engineReset() {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineReset()");
		}
		if (!isDigestInitialized()) {
			return;
		}
		try {
			LoginController.doReleasableAction(pkcs11Common, new LoginController.VoidAction() {
				@Override
				public void doAction() throws PKCS11Exception {
					getCryptoki().C_DigestFinal(getSession().getSessionId());
				}

				@Override
				public boolean handleException(PKCS11Exception e) {
					return e.getErrorCode() != CKR_OPERATION_NOT_INITIALIZED;
				}
			});
		} finally {
			setDigestInitialized(false);
		}
	}

	/**
	 * @see java.security.MessageDigest#engineUpdate(byte)
	 */
	@Override
	protected void engineUpdate(byte b) {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineUpdate(byte)");
		}
		byte[] oneByte = new byte[] { b };
		this.engineUpdate(oneByte, 0, 1);
	}

	/**
	 * Updates the data to be digest.
	 *
	 * @param b
	 *          the data to be digested.
	 *
	 * @param offset
	 *          the data offset.
	 *
	 * @param length
	 *          the length of data, which should be digest.
	 */
	protected synchronized void engineUpdate(byte[] b, int offset, int length) {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineUpdate(data, " + offset + ", " + length + ")");
		}
		if (length == 0) {
			return;
		}
		ensureInitialized();

		final byte[] data4Update = getData4Update(b, offset, length);
		if (dataDebug != null) {
			Util.log(dataDebug, getClass().getName() + ".engineUpdate, input=" + ByteArrayUtil.toHexString(data4Update));
		}
		LoginController.doUnreleasableAction(pkcs11Common, new LoginController.VoidAction() {
			@Override
			public void doAction() throws PKCS11Exception {
				getCryptoki().C_DigestUpdate(getSession().getSessionId(), data4Update);
			}

			@Override
			public boolean handleException(PKCS11Exception e) {
				setDigestInitialized(false);
				return true;
			}
		});
	}

	private void ensureInitialized() {
		if (!isDigestInitialized()) {
			this.initialize();
		}
	}

	private byte[] getData4Update(byte[] b, int offset, int length) {
		byte[] result = null;
		if (b != null && (offset != 0 || b.length != length)) {
			result = new byte[length];
			System.arraycopy(b, offset, result, 0, length);
		} else {
			result = b;
		}
		return result;
	}

	/**
	 * @see java.security.MessageDigestSpi#engineDigest()
	 */
	@Override
	protected synchronized byte[] engineDigest() {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineDigest()");
		}
		try {
			ensureInitialized();
			return (byte[])LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() {
				@Override
				public Object doAction() throws PKCS11Exception {
					return digestFinalInner();
				}
			});
		} finally {
			setDigestInitialized(false);
		}
	}

	private byte[] digestFinalInner() throws PKCS11Exception {
		byte[] result = getCryptoki().C_DigestFinal(getSession().getSessionId());
		if (dataDebug != null) {
			Util.log(dataDebug, getClass().getName() + ".engineDigest, digest=" + ByteArrayUtil.toHexString(result));
		}
		return result;
	}
}
