/*
 * Base for this provider's key agreement SPIs, holding one Pkcs11Common and forwarding slot,
 * session, login and release calls to it. Subclasses supply getProvider, and initVirtualSlot binds
 * to the slot of that provider's virtual token when no slot has been chosen.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.PeltelinExtensions;

import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import javax.crypto.KeyAgreementSpi;

public abstract class KeyAgreementAbstr extends KeyAgreementSpi
				implements ProviderDependent, PKCS11Constants, PeltelinExtensions
{
	/**
	 * Built with the no-argument Pkcs11Common constructor; subclasses reach it directly or through
	 * the forwarding methods below.
	 */
	protected Pkcs11Common pkcs11Common = new Pkcs11Common();
	
	protected KeyAgreementAbstr()
	{
	}
	
	protected PKCS11 getCryptoki()
	{
		return pkcs11Common.getCryptoki();
	}
	
	protected Pkcs11Session getSession()
	{
		return pkcs11Common.getSession();
	}
	
	long getVirtualSlotCount()
	{
		return pkcs11Common.getVirtualSlotCount();
	}
	
	protected long getVirtualSlotId()
	{
		return pkcs11Common.getVirtualSlotId();
	}
	
	long getTheVirtualSlotId()
	{
		return pkcs11Common.getTheVirtualSlotId();
	}
	
	Pkcs11VirtualToken getVirtualToken()
	{
		return pkcs11Common.getVirtualToken();
	}
	
	protected void release()
	{
		pkcs11Common.release();
	}
	
	protected void setVirtualSlotId( long virtualSlotId )
	{
		pkcs11Common.setVirtualSlotId( virtualSlotId );
	}
	
	void login( String pin )
	{
		pkcs11Common.login( pin );
	}
	
	public abstract PeltelinProvider getProvider();
	
	/**
	 * A value of 0 from getTheVirtualSlotId counts as no slot chosen; a slot that is already set
	 * is kept.
	 */
	public void initVirtualSlot()
	{
		if( getTheVirtualSlotId() == 0L )
		{
			setVirtualSlotId( getProvider().getVirtualToken().getVirtualSlotId() );
		}
	}
}
