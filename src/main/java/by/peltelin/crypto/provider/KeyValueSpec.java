/*
 * Key specification exposing its key material as a raw byte array.
 */
package by.peltelin.crypto.provider;

import java.security.spec.KeySpec;

public interface KeyValueSpec extends KeySpec {

	public abstract byte[] getValue();

}
