package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.TokenRuntimeException;
import iaik.pkcs.pkcs11.wrapper.CK_BEL_PRIVATE_KEY_WRAP_ENCR_PARAMS;
import iaik.pkcs.pkcs11.wrapper.Constants;
import iaik.pkcs.pkcs11.wrapper.Functions;

/**
 * Wrapper for CK_BEL_PRIVATE_KEY_WRAP_ENCR_PARAMS.
 */
public class BelPrivateKeyWrapEncrParams implements Parameters {

  /**
   * Encryption algorithm.
   */
  protected byte[] encryptionAlgorithm;

  /**
   * Salt.
   */
  protected byte[] salt;

  /**
   * Rounds count.
   */
  protected long roundsCount;

  /**
   * Substitution block.
   */
  protected byte[] subst;

  /**
   * Constructor taking encryption algorithm, salt, rounds count and substitution block.
   */
  public BelPrivateKeyWrapEncrParams(byte[] encryptionAlgorithm, byte[] salt, long roundsCount, byte[] subst) {
    this.encryptionAlgorithm = encryptionAlgorithm;
    this.salt = salt;
    this.roundsCount = roundsCount;
    this.subst = subst;
  }

  /**
   * Get clone of this object.
   * 
   * @return Clone of this object.
   */
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException ex) {
      // This should not happen
      throw new TokenRuntimeException("An unexpected clone exception occurred.", ex);
    }
  }

  /**
   * Get data structure required by low-level PKCS#11 wrapper.
   * 
   * @return Structure for low-level wrapper.
   */
  public Object getPKCS11ParamsObject() {
    CK_BEL_PRIVATE_KEY_WRAP_ENCR_PARAMS params = new CK_BEL_PRIVATE_KEY_WRAP_ENCR_PARAMS();

    params.pEncryptionAlgorithm = this.encryptionAlgorithm;
    params.pSalt = this.salt;
    params.ulRoundsCount = this.roundsCount;
    params.pSubst = this.subst;

    return params;
  }

  /**
   * Get string representation of this object.
   * 
   * @return String representation of this object.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();

    buffer.append("  ");
    buffer.append("Encryption algorithm: ");
    buffer.append(Functions.toHexString(this.encryptionAlgorithm));
    buffer.append(Constants.NEWLINE);

    buffer.append("  ");
    buffer.append("Salt: ");
    buffer.append(Functions.toHexString(this.salt));
    buffer.append(Constants.NEWLINE);

    buffer.append("  ");
    buffer.append("Rounds count: ");
    buffer.append(this.roundsCount);
    buffer.append(Constants.NEWLINE);

    buffer.append("  ");
    buffer.append("Subst: ");
    buffer.append(Functions.toHexString(this.subst));

    return buffer.toString();
  }

  /**
   * Check whether this object is equal to another object.
   * 
   * @param otherObject Other object to check whether it is equal to this object.
   * @return True if the other object is equal to this object.
   */
  public boolean equals(Object otherObject) {
    boolean equal;

    equal = false;

    if (otherObject instanceof BelPrivateKeyWrapEncrParams) {
      BelPrivateKeyWrapEncrParams other = (BelPrivateKeyWrapEncrParams)otherObject;

      equal = this == other ||
              (Functions.equals(this.encryptionAlgorithm, other.encryptionAlgorithm) &&
               Functions.equals(this.salt, other.salt) &&
               this.roundsCount == other.roundsCount &&
               Functions.equals(this.subst, other.subst));
    }

    return equal;
  }

  /**
   * Get hash code of object.
   * 
   * @return Hash code of object.
   */
  public int hashCode() {
    return   Functions.hashCode(this.encryptionAlgorithm)
           ^ Functions.hashCode(this.salt)
           ^ (int)(this.roundsCount ^ (this.roundsCount >>> 32))
           ^ Functions.hashCode(this.subst);
  }

} // BelPrivateKeyWrapEncrParams
