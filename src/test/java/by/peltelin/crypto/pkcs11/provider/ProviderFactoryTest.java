package by.peltelin.crypto.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.ProviderException;
import java.security.Security;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * ProviderFactory adds the providers the tree holds, once each, and fails for the device providers it does not hold.
 */
class ProviderFactoryTest {

    @Test
    @SuppressWarnings("deprecation")
    void addsTheProvidersInTheTreeAndRefusesTheOthers() throws Exception {
        PeltelinProvider memory = ProviderFactory.addAvMemoryTokenProvider();
        assertSame(memory, Security.getProvider("AvMemoryToken"));
        assertSame(memory, ProviderFactory.addAvMemoryTokenProvider());

        List<Executable> absent = List.of(ProviderFactory::addAvTokenProvider, ProviderFactory::addAvBignProvider,
                ProviderFactory::addAvUAProvider, () -> ProviderFactory.addAvBignProvider("avbign.cfg"),
                () -> ProviderFactory.addAvHSMProvider("hsm.cfg"), () -> ProviderFactory.addAvUAProvider("ua.cfg"),
                () -> ProviderFactory.addAvFileTokenProvider("file.cfg"));
        for (Executable add : absent) {
            assertInstanceOf(ClassNotFoundException.class, assertThrows(ProviderException.class, add).getCause());
        }
        assertThrows(IllegalArgumentException.class, () -> ProviderFactory.addAvHSMProvider(null));
        assertEquals(0, new ProviderFactory().enumerateTokens().length);
    }
}
