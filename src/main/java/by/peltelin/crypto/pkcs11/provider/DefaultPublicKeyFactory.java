package by.peltelin.crypto.pkcs11.provider;

/**
 * Implements factory of all supported algorithm's free public keys.
 * 
 * <BR>Algorithms supported:
 * <BR>{@link PublicKeyBdh} and algorithm id.
 * <BR>{@link PublicKeyBdsDepr} and algorithm id.
 * <BR>{@link PublicKeyBds} and algorithm ids.
 * <BR>{@link PublicKeyBdsPro} and algorithm ids.
 * <BR>{@link PublicKeyBdsProBdh} and algorithm ids.
 * <BR>{@link PublicKeyBdsBdh} and algorithm ids.
 * 
 */
public class DefaultPublicKeyFactory extends AbstractPublicKeyFactory
{

	/**
	 * Constructor.
	 * 
	 * <BR>
	 * Creates new instance.
	 * 
	 * @param virtualSlotId
	 *            virtual slot id.
	 */
	public DefaultPublicKeyFactory(long virtualSlotId)
	{
		super(virtualSlotId);
		register(PublicKeyBdh.algorithmOid, PublicKeyBdh.class.getName());
		register(PublicKeyBdsDepr.algorithmOid, PublicKeyBdsDepr.class.getName());
		register(PublicKeyBds.algorithmOid, PublicKeyBds.class.getName());
		register(PublicKeyBds.algorithmBelOid, PublicKeyBds.class.getName());
		register(PublicKeyBds.urAlgorithmId, PublicKeyBds.class.getName());
		register(PublicKeyBds.urAlgorithmId1, PublicKeyBds.class.getName());
		register(PublicKeyBdsBdh.algorithmOid, PublicKeyBdsBdh.class.getName());
		register(PublicKeyBdsBdh.algorithmBelOid, PublicKeyBdsBdh.class.getName());
		register(PublicKeyBdsPro.algorithmOid, PublicKeyBdsPro.class.getName());
		register(PublicKeyBdsPro.algorithmBelOid, PublicKeyBdsPro.class.getName());
		register(PublicKeyBdsProBdh.algorithmOid, PublicKeyBdsProBdh.class.getName());
		register(PublicKeyBdsProBdh.algorithmBelOid, PublicKeyBdsProBdh.class.getName());
	}
}
