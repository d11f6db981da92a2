package by.peltelin.crypto.x509.extensions;

import by.peltelin.crypto.AvPKIExtensions;

import java.io.IOException;

import sun.security.x509.Extension;
import sun.security.x509.PKIXExtensions;

/**
 * Turns a raw extension into its typed form where one is known here.
 */
public class ExtensionFactory {

    private ExtensionFactory() {
    }

    public static Extension newExtension(Extension ext) throws IOException {
        if (ext.getExtensionId().equals(PKIXExtensions.CRLNumber_Id)
                || ext.getExtensionId().equals(AvPKIExtensions.NmcCrlNumberId)) {
            return new CRLNumberExtension(ext.getExtensionId(), ext.isCritical(), ext.getExtensionValue());
        }
        return ext;
    }
}
