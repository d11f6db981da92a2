// Stand-in for the AvToken/AvPass CSP wrapper (AvTknCSPWrapper): one attached device, a folder of key containers.
package by.peltelin.crypto.avtkncsp;

import by.peltelin.crypto.pkcs11.provider.PrivateKeyHandleWrapper;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.bign.EncryptedPrivateKeyInfo;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.ProviderException;

/**
 * An AvToken/AvPass device. Each key container is a file named by its alias holding the private key as a bign
 * {@code EncryptedPrivateKeyInfo} under the container password.
 */
public class Token {

    private final File folder;
    private final long engine;

    Token(File folder, long engine) {
        this.folder = folder;
        this.engine = engine;
    }

    public String getSerialNumber() {
        return folder.getName();
    }

    boolean holds(String alias) {
        return new File(folder, alias).isFile();
    }

    /**
     * Exports a container's private key as a bign {@code EncryptedPrivateKeyInfo} under the export password; a wrong
     * container password is refused with {@link InvalidContainerPasswordException}.
     */
    public byte[] exportKey(String alias, String containerPassword, byte[] exportPassword) throws TokenException {
        PrivateKeyHandleWrapper key;
        try {
            byte[] stored = Files.readAllBytes(new File(folder, alias).toPath());
            EncryptedPrivateKeyInfo container = new EncryptedPrivateKeyInfo(stored);
            container.setVirtualSlotId(engine);
            key = container.decryptWrapped(containerPassword.getBytes(StandardCharsets.UTF_8), alias);
        } catch (ProviderException e) {
            long code = e.getCause() instanceof PKCS11Exception ? ((PKCS11Exception) e.getCause()).getErrorCode() : -1L;
            if (code == PKCS11Constants.CKR_SIGNATURE_INVALID || code == PKCS11Constants.CKR_ENCRYPTED_DATA_INVALID) {
                throw new InvalidContainerPasswordException("wrong password of key container " + alias);
            }
            throw TokenLibrary.failure("key container " + alias + " unreadable: " + e.getMessage(), e);
        } catch (IOException | GeneralSecurityException e) {
            throw TokenLibrary.failure("key container " + alias + " unreadable: " + e.getMessage(), e);
        }
        try {
            return new EncryptedPrivateKeyInfo(key).encrypt(exportPassword);
        } catch (GeneralSecurityException | ProviderException e) {
            throw TokenLibrary.failure("key of container " + alias + " not exported: " + e.getMessage(), e);
        } finally {
            Pkcs11Tool.destroyObject(engine, key.getHandle());
        }
    }
}
