package by.peltelin.crypto.pkcs11.provider;

import java.io.IOException;

import sun.security.util.ObjectIdentifier;

/**
 * Object identifiers of foreign (Enigma / unresolved) BDS certificates, mapped to the BDS classes.
 * <p>
 * The foreign values are not known here; these stand under the UUID arc 2.25 (ITU-T X.667), so that they are unique
 * and never take the place of a real identifier.
 */
public class UnresolvedExtensions {

	public static final ObjectIdentifier EnigmaBhfWithBdsSignOid = define("2.25.280353529271748748019873418149218635894");

	public static final ObjectIdentifier UnresolvedBhfWithBdsSignOid = define("2.25.15074196999821417394417543842593876134");

	public static final ObjectIdentifier UnresolvedBdsPublicKeyOid = define("2.25.233757314395754985380717524854387064863");

	public static final ObjectIdentifier EnigmaBdsPublicKeyOid = define("2.25.288838878777382919219821092476472483301");

	private UnresolvedExtensions() {
	}

	private static ObjectIdentifier define(String oid) {
		try {
			return ObjectIdentifier.of(oid);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
