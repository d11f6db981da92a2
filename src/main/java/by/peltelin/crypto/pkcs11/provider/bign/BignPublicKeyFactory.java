package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.AbstractPublicKeyFactory;

/**
 * Factory of the bign-family public keys by their algorithm identifiers.
 * 
 * <BR>Algorithms supported:
 * <BR>{@link PublicKeyBign}, {@link PublicKeyBdh}, {@link PublicKeyBds}, {@link PublicKeyBdsHash},
 * {@link PublicKeyCompoundBds}, {@link PublicKeyCompoundBdsHash} and their Av* (AvCSP) forms.
 */
public class BignPublicKeyFactory extends AbstractPublicKeyFactory
{
	/**
	 * Creates new instance.
	 * 
	 * @param virtualSlotId
	 *            virtual slot id.
	 */
	public BignPublicKeyFactory(long virtualSlotId)
	{
		super(virtualSlotId);
		register(PublicKeyBign.algorithmOid, PublicKeyBign.class.getName());
		register(PublicKeyBdh.algorithmOid, PublicKeyBdh.class.getName());
		register(PublicKeyBds.algorithmOid, PublicKeyBds.class.getName());
		register(PublicKeyBdsHash.algorithmOid, PublicKeyBdsHash.class.getName());
		register(PublicKeyCompoundBds.algorithmOid, PublicKeyCompoundBds.class.getName());
		register(PublicKeyCompoundBdsHash.algorithmOid, PublicKeyCompoundBdsHash.class.getName());
		register(PublicKeyAvBds.algorithmOid, PublicKeyAvBds.class.getName());
		register(PublicKeyAvBds.urAlgorithmId, PublicKeyAvBds.class.getName());
		register(PublicKeyAvBds.urAlgorithmId1, PublicKeyAvBds.class.getName());
		register(PublicKeyAvBdsDepr.algorithmOid, PublicKeyAvBdsDepr.class.getName());
		register(PublicKeyAvBdsHash.algorithmOid, PublicKeyAvBdsHash.class.getName());
		register(PublicKeyAvCompoundBds.algorithmOid, PublicKeyAvCompoundBds.class.getName());
		register(PublicKeyAvCompoundBdsHash.algorithmOid, PublicKeyAvCompoundBdsHash.class.getName());
	}
}
