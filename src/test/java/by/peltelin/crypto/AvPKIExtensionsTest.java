/*
 * Checks that two OID constants of AvPKIExtensions print as the exact dotted strings expected of
 * them.
 */
package by.peltelin.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AvPKIExtensionsTest {
    @Test
    void everyOidConstantInitialisesFromItsArcs() {
        assertEquals("1.3.6.1.4.1.12656.1.10", AvPKIExtensions.AvCspBhf.toString());
        assertEquals("1.2.112.0.2.0.34.101.31.81", AvPKIExtensions.BelOidBeltHash256.toString());
    }
}
