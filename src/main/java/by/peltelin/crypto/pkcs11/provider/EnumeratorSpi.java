/*
 * Provider side of Enumerator; implementations list the available tokens.
 */
package by.peltelin.crypto.pkcs11.provider;

import java.io.IOException;
import java.util.Set;

public abstract class EnumeratorSpi
{
    protected abstract Set<Enumerator.Token> engineEnumerate() throws IOException;
}
