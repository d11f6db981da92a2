package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.PeltelinExtensions;
import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.pkcs11.provider.KeyParamsListBdh;
import by.peltelin.crypto.pkcs11.provider.KeyParamsListBds;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Session;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.Pkcs11VirtualToken;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sun.security.util.DerInputStream;
import sun.security.util.DerValue;

public class Pkcs11KeyStore
implements PKCS11Constants, PeltelinExtensions {

	// Access to domain parameters
	private DomainParamsAccess domainParamsEngine;

	private Pkcs11VirtualToken token;


	public Pkcs11KeyStore (Pkcs11VirtualToken token) throws PKCS11Exception {
		this.token = token;
		this.domainParamsEngine = new DomainParamsAccess(this.token);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Gets list of parameters
	 * @param keyType
	 * @param paramOidEncoded
	 * @return
	 * @throws IOException
	 * @throws TokenException
	 */
	public Map<Integer, Object> getParamSet (
			long keyType,
			byte[] paramOidEncoded)
	throws IOException, TokenException {
		if (paramOidEncoded == null) {
			throw new NullPointerException("Parameters set OID is null.");
		}

		return this.domainParamsEngine.getParameter(keyType, paramOidEncoded);
	}

	/**
	 * Gets encoded list of parameters
	 * @param keyType
	 * @param paramOidEncoded
	 * @return
	 * @throws IOException
	 * @throws TokenException
	 */
	public byte[] getParamSetEncoded (
			long keyType,
			byte[] paramOidEncoded)
	throws IOException, TokenException {
		if (paramOidEncoded == null) {
			throw new NullPointerException("Parameters set OID is null.");
		}

		return this.domainParamsEngine.getParameterEncoded(keyType, paramOidEncoded);
	}


	public List<String> getParamSetOidList ()
	throws PKCS11Exception, IOException {
		final PKCS11 pkcs11 = token.getPkcs11();
		final Pkcs11Session session = token.getObjectSession();

		try {
			// List of parameters
			List<String> result = new ArrayList<>();

			// Find all parameters
			final TemplateBuilder tb = new TemplateBuilder();
			tb.append(CKA_CLASS, CKO_DOMAIN_PARAMETERS);

			final long [] paramsFound = Pkcs11Tool.findObjects(pkcs11, session, tb.toCkAttributeArray());

			// Set the list
			for (long element : paramsFound) {
				String keyType = Long.toHexString(
						Pkcs11Tool.getAttributeValueLong(pkcs11, session, element, CKA_KEY_TYPE));

				String paramSetOid = Pkcs11Tool.getAttributeValueString(pkcs11, session, element, CKA_LABEL);

				result.add(keyType + " " + paramSetOid);
			}

			return result;
		} finally {
			// Release session
			token.releaseSession(session);
		}
	}


	/**
	 * Access to domain parameters
	 */
	private class DomainParamsAccess
	implements BignExtensions {

		// Parent token
		private Pkcs11VirtualToken token;

		/**
		 * Constructor
		 * @throws PKCS11Exception
		 */
		DomainParamsAccess (Pkcs11VirtualToken token) throws PKCS11Exception {
			this.token = token;
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			throw new CloneNotSupportedException();
		}

		/**
		 * Gets specified parameters set
		 * @param keyType
		 * @param paramsOidEncoded Parameters set OID
		 * @return
		 * @throws TokenException
		 * @throws IOException
		 */
		public Map<Integer, Object> getParameter (
				long keyType,
				byte[] paramsOidEncoded)
		throws TokenException, IOException {
			final PKCS11 pkcs11 = token.getPkcs11();
			final Pkcs11Session session = token.getObjectSession();

			try {
				long paramsHandle = getDomainParamHandle(pkcs11, session, keyType, paramsOidEncoded);

				// Ключ параметров
				int paramsKeyType = getParamsKeyType(pkcs11, session, paramsHandle);

				// Получить значения параметров
				Map<Integer, Object> paramsMap = loadParameters(pkcs11, session, paramsHandle, paramsKeyType, paramsOidEncoded);

				return paramsMap;
			} finally {
				// Release session
				token.releaseSession(session);
			}
		}

		/**
		 * Gets specified parameters set
		 * @param keyType
		 * @param paramsOidEncoded Parameters set OID
		 * @return
		 * @throws TokenException
		 * @throws IOException
		 */
		public byte[] getParameterEncoded (
				long keyType,
				byte[] paramsOidEncoded)
		throws TokenException, IOException {
			final PKCS11 pkcs11 = token.getPkcs11();
			final Pkcs11Session session = token.getObjectSession();

			try {
				long paramsHandle = getDomainParamHandle(pkcs11, session, keyType, paramsOidEncoded);

				// Значение параметров
				return Pkcs11Tool.getAttributeValueBLOB(pkcs11, session, paramsHandle, CKA_VALUE);
			} finally {
				// Release session
				token.releaseSession(session);
			}
		}

		/**
		 * Gets domain parameter handle
		 * @param pkcs11
		 * @param session
		 * @param keyType
		 * @param paramsOidEncoded
		 * @return
		 * @throws TokenException
		 */
		private long getDomainParamHandle (
				PKCS11 pkcs11,
				Pkcs11Session session,
				long keyType,
				byte[] paramsOidEncoded)
		throws TokenException {
			// Найти параметры
			final long [] params = findDomainParameters(pkcs11, session, keyType, paramsOidEncoded);

			if (params == null || params.length == 0) {
				throw new TokenException(
						MessageFormat.format("No parameters set with OID {0} found.",
								ByteArrayUtil.toHexString(paramsOidEncoded)));
			} else if (params.length > 1) {
				throw new TokenException(
						MessageFormat.format("Too many ({0}) parameters sets found with OID {1}.",
								params.length, ByteArrayUtil.toHexString(paramsOidEncoded)));
			}

			return params[0];
		}

		/**
		 * Find all parameter sets with the same OID
		 * @param pkcs11
		 * @param session
		 * @param keyType
		 * @param paramsOidEncoded
		 * @return
		 * @throws PKCS11Exception
		 */
		public long [] findDomainParameters (
				PKCS11 pkcs11,
				Pkcs11Session session,
				long keyType, byte [] paramsOidEncoded)
		throws PKCS11Exception {
			// Описание поиска
			final TemplateBuilder tb = new TemplateBuilder();

			tb.append(CKA_CLASS, CKO_DOMAIN_PARAMETERS);
			tb.append(CKA_OBJECT_ID, paramsOidEncoded);
			tb.append(CKA_KEY_TYPE, keyType);

			// Search
			final long [] paramsFound = Pkcs11Tool.findObjects(pkcs11, session, tb.toCkAttributeArray());

			return paramsFound;
		}

		/**
		 * Ключ параметров
		 * @param pkcs11
		 * @param session
		 * @param paramsHnadle
		 * @return
		 * @throws PKCS11Exception
		 */
		private int getParamsKeyType (
				PKCS11 pkcs11,
				Pkcs11Session session,
				long paramsHnadle)
		throws PKCS11Exception {
			// Ключ параметров
			Long keyType = new Long(
					Pkcs11Tool.getAttributeValueLong(
							pkcs11, session, paramsHnadle, CKA_KEY_TYPE));

			return keyType.intValue();
		}

		/**
		 * Получить значения параметров
		 * @param pkcs11
		 * @param session
		 * @param paramsHandle
		 * @param paramsKeyType
		 * @param paramsOidEncoded
		 * @return
		 * @throws PKCS11Exception
		 * @throws IOException
		 */
		private Map<Integer, Object> loadParameters (
				PKCS11 pkcs11,
				Pkcs11Session session,
				long paramsHandle,
				int paramsKeyType,
				byte[] paramsOidEncoded)
		throws PKCS11Exception, IOException {

			// Параметры
			final Map<Integer, Object> paramsMap = new HashMap<Integer, Object>();

			// Просмотр по типам
			switch (paramsKeyType) {
			case -1911554042:
				// Параметры BDH
				getBdhParameters(pkcs11, session, paramsHandle, paramsMap, paramsOidEncoded);
				break;
			case -1911554044:
			case -1911554043:
				// Параметры BDS
				getBdsParameters(pkcs11, session, paramsHandle, paramsMap, paramsOidEncoded);
				break;
			default:
				break;
			}

			return paramsMap;
		}

		/**
		 *
		 * @param pkcs11
		 * @param session
		 * @param paramsHandle
		 * @param paramsMap
		 * @param paramsOidEncoded
		 * @throws IOException
		 */
		private void getBdsParameters (PKCS11 pkcs11,
				Pkcs11Session session,
				long paramsHandle,
				Map<Integer, Object> paramsMap,
				byte[] paramsOidEncoded)
		throws PKCS11Exception, IOException {

			byte[] paramSet = Pkcs11Tool.getAttributeValueBLOB(pkcs11, session, paramsHandle, CKA_VALUE);

			if (BignUtils.isBelOidParams(paramsOidEncoded)) {
				// Параметры
				DerInputStream dis = new DerValue(paramSet).toDerInputStream();
				KeyParamsListBds.decodeParams(dis, paramsMap);
			} else {
				// Параметры
				DerInputStream dis = new DerInputStream(paramSet);
				KeyParamsListBds.decodeDomainParams(dis, paramsMap);
			}
		}

		/**
		 *
		 * @param pkcs11
		 * @param session
		 * @param paramsHandle
		 * @param paramsMap
		 * @param paramsOidEncoded
		 * @throws IOException
		 */
		private void getBdhParameters (PKCS11 pkcs11,
				Pkcs11Session session,
				long paramsHandle,
				Map<Integer, Object> paramsMap,
				byte[] paramsOidEncoded)
		throws PKCS11Exception, IOException {

			byte[] paramSet = Pkcs11Tool.getAttributeValueBLOB(
					pkcs11, session, paramsHandle, CKA_VALUE);

			if (BignUtils.isBelOidParams(paramsOidEncoded)) {
				// Параметры
				DerInputStream dis = new DerValue(paramSet).toDerInputStream();
				KeyParamsListBdh.decodeParams(dis, paramsMap);
			} else {
				// Параметры
				DerInputStream dis = new DerInputStream(paramSet);
				KeyParamsListBdh.decodeDomainParams(dis, paramsMap);
			}
		}
	}
}
