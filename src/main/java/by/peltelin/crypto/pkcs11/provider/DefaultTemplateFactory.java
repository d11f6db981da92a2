/*
 * Registers default attribute templates for GENERATE operations, covering public key objects
 * (class 2) and private key objects (class 3) across five type values each. Every template makes
 * the object a session object (CKA_TOKEN false) and allows derive. Public templates also allow
 * verify, and private templates are non-private, extractable and allowed to sign. The one
 * exception is type -1912602620, which gets neither verify nor sign.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.PeltelinExtensions;

/**
 * Default key templates factory.
 */
public class DefaultTemplateFactory extends AbstractTemplateFactory implements PeltelinExtensions
{

	/**
	 * Constructor.
	 */
	public DefaultTemplateFactory()
	{
		TemplateBuilder commonAttrTemplate = new TemplateBuilder();
		commonAttrTemplate.append(1L, false); // CKA_TOKEN
		commonAttrTemplate.append(266L, true); // CKA_VERIFY
		commonAttrTemplate.append(268L, true); // CKA_DERIVE
		
		// keyTemplate aliases commonAttrTemplate, and the same builder object is passed to all
		// four calls below without a copy being made here.
		TemplateBuilder keyTemplate = commonAttrTemplate; 
		
		// -- public keys (CKO_PUBLIC_KEY)
		createKeyTemplate
			(
				TemplateFactory.Operation.GENERATE, 
				2L,
				-1912602623,
				keyTemplate
			);
		createKeyTemplate
			(
				TemplateFactory.Operation.GENERATE, 
				2L,
				-1912602618,
				keyTemplate
			);
		createKeyTemplate
			(
				TemplateFactory.Operation.GENERATE, 
				2L,
				-1912602615,
				keyTemplate
			);
		createKeyTemplate
			(
				TemplateFactory.Operation.GENERATE, 
				2L,
				-1912602614,
				keyTemplate
			);
		
		// A fresh builder without CKA_VERIFY is created for this one type, so the builder already
		// registered above is not changed.
		keyTemplate = new TemplateBuilder();		
		keyTemplate.append(1L, false); // CKA_TOKEN
		keyTemplate.append(268L, true); // CKA_DERIVE
		createKeyTemplate
			(
				TemplateFactory.Operation.GENERATE, 
				2L,
				-1912602620,
				keyTemplate
			);

		// -- private keys (CKO_PRIVATE_KEY)
		keyTemplate = new TemplateBuilder();
		keyTemplate.append(1L, false); // CKA_TOKEN
		// With CKA_PRIVATE false, the private key object can be read without a user login.
		keyTemplate.append(2L, false); // CKA_PRIVATE
		keyTemplate.append(264L, true); // CKA_SIGN
		keyTemplate.append(268L, true); // CKA_DERIVE
		keyTemplate.append(354L, true); // CKA_EXTRACTABLE

		
		createKeyTemplate
			(
				TemplateFactory.Operation.GENERATE, 
				3L,
				-1912602623,
				keyTemplate
			);
		createKeyTemplate
			(
				TemplateFactory.Operation.GENERATE, 
				3L,
				-1912602618,
				keyTemplate
			);
		createKeyTemplate
		(
			TemplateFactory.Operation.GENERATE, 
			3L,
			-1912602615,
			keyTemplate
		);
		createKeyTemplate
		(
			TemplateFactory.Operation.GENERATE, 
			3L,
			-1912602614,
			keyTemplate
		);

		// This has the same private-key attributes as above minus CKA_SIGN, built anew for the
		// fifth type value.
		keyTemplate = new TemplateBuilder();
		keyTemplate.append(1L, false); // CKA_TOKEN
		keyTemplate.append(2L, false); // CKA_PRIVATE
		keyTemplate.append(268L, true); // CKA_DERIVE
		keyTemplate.append(354L, true); // CKA_EXTRACTABLE
		createKeyTemplate
		(
			TemplateFactory.Operation.GENERATE, 
			3L,
			-1912602620,
			keyTemplate
		);
	}

}
