package by.peltelin.crypto.provider;

/**
 * CipherParameterSpec specifies the IV.
 */
public interface CipherParameterIVSpec extends CipherParameterSpec {
    /**
     * Sets iv bytes.
     */
    void setIV(byte[] iv);

    /**
     * Returns iv bytes.
     */
    byte[] getIV();
}
