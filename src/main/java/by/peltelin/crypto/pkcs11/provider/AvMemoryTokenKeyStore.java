/*
 * Key store over an in-memory PKCS#11 token whose policy needs no passwords or streams and
 * supplies fixed security-officer and user PINs. load keeps a byte copy of any input stream, sets
 * the base TokenKeyStore to the provider's virtual slot, and then hands over to the base load.
 * store does not read the token; it writes back only the bytes captured by the last load that had
 * a stream.
 */
package by.peltelin.crypto.pkcs11.provider;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import sun.security.util.Debug;

/**
 * The AvMemoryTokenKeyStore implementation.
 */
public class AvMemoryTokenKeyStore extends TokenKeyStore {
  /** The security officer PIN. */
  private static final char[] SECURITY_OFFICER_PASSWORD = "so_password".toCharArray();

  /** The default user PIN. */
  private static final char[] DEFAULT_USER_PASSWORD = "password".toCharArray();
  
  /** The debug. */
  private static final Debug debug = Debug.getInstance("avmemorytoken");

  /** The policy which tells TokenKeyStore how to load the token and handle PKCS#11 library. */
  private static final TokenKeyStorePolicy policy = new TokenKeyStorePolicy() {
    /**
     * {@inheritDoc}
     */
    public boolean isStorePasswordRequired() {
      return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isOutputStreamRequired() {
      return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isKeyPasswordRequired() {
      return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isInputStreamRequired() {
      return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isChainRequiredForKeyEntry() {
      return true;
    }

    /**
     * {@inheritDoc}
     */
    public char[] getSecurityOfficerPassword() {
      return SECURITY_OFFICER_PASSWORD;
    }

    /**
     * {@inheritDoc}
     */
    public char[] getDefaultUserPassword() {
      return DEFAULT_USER_PASSWORD;
    }
  };
  
  /**
   * Raw bytes from the last load that had a stream; null until then, and echoed unchanged by
   * store.
   */
  private byte[] loadedBytes;

  /**
   * The ctor.
   */
  public AvMemoryTokenKeyStore() {
    super(debug, policy);
  }

  /**
   * {@inheritDoc}
   */
  protected void load(final InputStream stream, final char[] password)
      throws CertificateException, PKCS11Exception, IOException {
    if (stream != null) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // Reads the whole stream before the base load runs.
      copyStream(stream, baos);
      
      loadedBytes = baos.toByteArray();
    }
        
    // Sets the slot id from the provider before the base class loads.
    setVirtualSlotId(AvMemoryTokenProvider.getVirtualSlotId());
    
    super.load(stream, password);
  }
  
  private void copyStream(InputStream is, OutputStream os) throws IOException {
    byte[] buffer = new byte[1024];
    // Copies in 1024-byte chunks until read returns -1, so a 2500-byte stream is written as 1024,
    // 1024 and 452 bytes.
    for (;;) {
      int len = is.read(buffer);
      if (len < 0) {
        break;
      }
      
      os.write(buffer, 0, len);
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected void store(final OutputStream out, final char[] password)
      throws IOException, NoSuchAlgorithmException, CertificateException {
    // If there is no output stream or nothing has been loaded, nothing is written.
    if (out != null && loadedBytes != null) {
      copyStream(new ByteArrayInputStream(loadedBytes), out);
    }
  }
}
