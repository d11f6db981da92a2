package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.KeyPairGeneratorAbstr;
import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.TemplateFactory;

import sun.security.util.ObjectIdentifier;

/**
 * Base of the bign-family key pair generators: the public key template names its parameter set in the bign parameters
 * attribute ([0] EXPLICIT OID) instead of the old family's OID text.
 */
public abstract class AbstractBignKeyPairGenerator extends KeyPairGeneratorAbstr implements BignExtensions
{
	protected AbstractBignKeyPairGenerator(String algorithm)
	{
		super(algorithm);
	}

	@Override
	protected TemplateBuilder buildPublicKeyTemplate(int keyType, ObjectIdentifier paramsOid, byte[] subjectEnc)
	{
		TemplateBuilder tb = new TemplateBuilder();
		((PeltelinProvider) getProvider()).getTemplateFactory().getAttributes(TemplateFactory.Operation.GENERATE,
				CKO_PUBLIC_KEY, keyType, tb);
		
		tb.append(CKA_BIGN_PUBLIC_PARAMETERS, BignUtils.wrapParametersOid(paramsOid));
		tb.append(CKA_SUBJECT, subjectEnc);
		return tb;
	}
}
