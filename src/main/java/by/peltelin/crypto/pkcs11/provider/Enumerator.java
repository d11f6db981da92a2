/*
 * Engine class in the JCA style that lists tokens. getInstance resolves an EnumeratorSpi under the
 * service type "Enumerator" through GetInstance, from the installed providers or from one named
 * provider. It keeps that SPI with its provider and algorithm name, and enumerate hands back the
 * SPI's set of Token objects, each giving a serial number and keystore access.
 */
package by.peltelin.crypto.pkcs11.provider;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.util.Set;

import sun.security.jca.GetInstance;

public class Enumerator
{
	/**
	 * Describes one token: initKeyStore takes the store password before the keystore is used, and
	 * the two flags tell callers which passwords to ask for.
	 */
	public abstract static class Token
	{
		public abstract String getSerialNumber();
		
		public abstract void initKeyStore( char[] keyStorePassword ) throws NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException;
		
		public abstract KeyStore getKeyStore() throws KeyStoreException;
		
		public abstract boolean isStorePasswordRequired();
		
		public abstract boolean isKeyPasswordRequired();
	}
	
	private Provider provider;
	
	private EnumeratorSpi enumeratorSpi;
	
	private String algorithm;
	
	/**
	 * Protected so instances come from getInstance, which pairs the SPI with the provider that
	 * supplied it.
	 */
	protected Enumerator( EnumeratorSpi paramSpi, Provider provider, String algorithm )
	{
		this.enumeratorSpi = paramSpi;
		this.provider = provider;
		this.algorithm = algorithm;
	}
	
	public final String getAlgorithm()
	{
		return algorithm;
	}

	/**
	 * Lets GetInstance search the installed providers for an "Enumerator" service with this
	 * algorithm name; if none has one, NoSuchAlgorithmException is thrown.
	 */
	public static Enumerator getInstance( String algorithm ) throws NoSuchAlgorithmException
	{
		GetInstance.Instance instance = GetInstance.getInstance( "Enumerator", EnumeratorSpi.class, algorithm );
		return new Enumerator( (EnumeratorSpi) instance.impl, instance.provider, algorithm );
	}

	/**
	 * A null or empty provider name is rejected with IllegalArgumentException before any lookup;
	 * an unknown name gives NoSuchProviderException.
	 */
	public static Enumerator getInstance( String algorithm, String provider ) throws NoSuchAlgorithmException, NoSuchProviderException
	{
		if( provider == null || provider.length() == 0 )
		{
			throw new IllegalArgumentException( "missing provider" );
		}

		GetInstance.Instance instance = GetInstance.getInstance( "Enumerator", EnumeratorSpi.class, algorithm, provider );
		return new Enumerator( (EnumeratorSpi) instance.impl, instance.provider, algorithm );
	}

	/**
	 * Uses this provider object directly; null is rejected before the lookup.
	 */
	public static Enumerator getInstance( String algorithm, Provider provider ) throws NoSuchAlgorithmException
	{
		if( provider == null )
		{
			throw new IllegalArgumentException( "missing provider" );
		}

		GetInstance.Instance instance = GetInstance.getInstance( "Enumerator", EnumeratorSpi.class, algorithm, provider );
		return new Enumerator( (EnumeratorSpi) instance.impl, instance.provider, algorithm );
	}

	public final Provider getProvider()
	{
		return provider;
	}

	/**
	 * Returns the SPI's set as is; each call asks the SPI again.
	 */
	public final Set<Token> enumerate() throws IOException
	{
		return enumeratorSpi.engineEnumerate();
	}
}
