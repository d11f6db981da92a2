/*
 * Registers key-generation templates for six vendor key types: one public-key template and one
 * private-key template per type, each with the attributes that type may carry. All the work
 * happens in the constructor, where one builder is shared by every type that needs the same
 * attribute set.
 */
package by.peltelin.crypto.pkcs11.provider.universal;

import by.peltelin.crypto.pkcs11.provider.AbstractTemplateFactory;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.TemplateFactory;
import by.peltelin.crypto.pkcs11.provider.bign.BignExtensions;

public class AvMemoryTokenTemplateFactory extends AbstractTemplateFactory implements BignExtensions {
	
	public AvMemoryTokenTemplateFactory() {
		// public key templates (object class 2 = CKO_PUBLIC_KEY)
		TemplateBuilder tb = new TemplateBuilder();
		// CKA_TOKEN, CKA_VERIFY, CKA_DERIVE, CKA_WRAP
		tb.append(1L, true);
		tb.append(266L, true);
		tb.append(268L, true);
		tb.append(262L, true);
		// These five key types share this four-attribute public template; the same type values
		// appear as cases in AvBignKeyStoreImpl.createPrivateKey.
		createKeyTemplate(TemplateFactory.Operation.GENERATE, 2L, -1911554044, tb);
		createKeyTemplate(TemplateFactory.Operation.GENERATE, 2L, -1911554042, tb);
		createKeyTemplate(TemplateFactory.Operation.GENERATE, 2L, -1911554039, tb);
		createKeyTemplate(TemplateFactory.Operation.GENERATE, 2L, -1911554043, tb);
		createKeyTemplate(TemplateFactory.Operation.GENERATE, 2L, -1911554040, tb);
		// A new builder is made instead of adding to the old one, so the five templates above keep
		// their four attributes while type -1911554045 gets no derive attribute.
		tb = new TemplateBuilder();
		// CKA_TOKEN, CKA_VERIFY, CKA_WRAP
		tb.append(1L, true);
		tb.append(266L, true);
		tb.append(262L, true);
		createKeyTemplate(TemplateFactory.Operation.GENERATE, 2L, -1911554045, tb);
		// private key templates (object class 3 = CKO_PRIVATE_KEY)
		TemplateBuilder tbPrivate = new TemplateBuilder();
		// CKA_TOKEN, CKA_PRIVATE, CKA_SIGN, CKA_DERIVE, CKA_UNWRAP, CKA_EXTRACTABLE
		tbPrivate.append(1L, true);
		tbPrivate.append(2L, true);
		tbPrivate.append(264L, true);
		tbPrivate.append(268L, true);
		tbPrivate.append(263L, true);
		tbPrivate.append(354L, true);
		// These four types share the six-attribute private template, which includes CKA_PRIVATE.
		createKeyTemplate(TemplateFactory.Operation.GENERATE, 3L, -1911554044, tbPrivate);
		createKeyTemplate(TemplateFactory.Operation.GENERATE, 3L, -1911554039, tbPrivate);
		createKeyTemplate(TemplateFactory.Operation.GENERATE, 3L, -1911554043, tbPrivate);
		createKeyTemplate(TemplateFactory.Operation.GENERATE, 3L, -1911554040, tbPrivate);
		// Type -1911554042 gets a private template without CKA_PRIVATE, sign or unwrap.
		tbPrivate = new TemplateBuilder();
		// CKA_TOKEN, CKA_DERIVE, CKA_EXTRACTABLE
		tbPrivate.append(1L, true);
		tbPrivate.append(268L, true);
		tbPrivate.append(354L, true);
		createKeyTemplate(TemplateFactory.Operation.GENERATE, 3L, -1911554042, tbPrivate);
		// Type -1911554045 gets sign and unwrap but no derive, matching its public template, which
		// also has no derive.
		tbPrivate = new TemplateBuilder();
		// CKA_TOKEN, CKA_SIGN, CKA_UNWRAP, CKA_EXTRACTABLE
		tbPrivate.append(1L, true);
		tbPrivate.append(264L, true);
		tbPrivate.append(263L, true);
		tbPrivate.append(354L, true);
		createKeyTemplate(TemplateFactory.Operation.GENERATE, 3L, -1911554045, tbPrivate);
	}

}
