package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.TokenRuntimeException;
import iaik.pkcs.pkcs11.wrapper.CK_BEL_PRIVATE_KEY_WRAP_ENCR_PARAMS;
import iaik.pkcs.pkcs11.wrapper.CK_BEL_PRIVATE_KEY_WRAP_PARAMS;
import iaik.pkcs.pkcs11.wrapper.Constants;
import iaik.pkcs.pkcs11.wrapper.Functions;

/**
 * Wrapper for CK_BEL_PRIVATE_KEY_WRAP_PARAMS.
 */
public class BelPrivateKeyWrapParams implements Parameters {

  /**
   * Byte array containing password.
   */
  protected byte password[];

  /**
   * BelPrivateKeyWrapEncrParams.
   */
  protected BelPrivateKeyWrapEncrParams encrParams;

  /**
   * Constructor taking password and encryption parameters.
   */
  public BelPrivateKeyWrapParams(byte[] password, BelPrivateKeyWrapEncrParams encrParams) {
    this.password = password;
    this.encrParams = encrParams;
  }

  /**
   * Get clone of this object.
   * 
   * @return Clone of this object.
   */
  public Object clone() {
    BelPrivateKeyWrapParams clone;
    try {
      clone = ((BelPrivateKeyWrapParams)super.clone());
      if (encrParams != null) {
        clone.encrParams = (BelPrivateKeyWrapEncrParams) encrParams.clone();
      }

    } catch (CloneNotSupportedException ex) {
      // This should not happen
      throw new TokenRuntimeException("An unexpected clone exception occurred.", ex);
    }
 
    return clone;
  }

  /**
   * Get data structure required by low-level PKCS#11 wrapper.
   * 
   * @return Structure for low-level wrapper.
   */
  public Object getPKCS11ParamsObject() {
    CK_BEL_PRIVATE_KEY_WRAP_PARAMS params = new CK_BEL_PRIVATE_KEY_WRAP_PARAMS();

    params.pPassword = this.password;
    if (this.encrParams != null) {
      params.pEncrParams = (CK_BEL_PRIVATE_KEY_WRAP_ENCR_PARAMS)encrParams.getPKCS11ParamsObject();
    }

    return params;
  }

  /**
   * Get password.
   * 
   * @return byte[] Password.
   */
  public byte[] getPassword() {
    return this.password;
  }

  /**
   * Set password.
   * 
   * @param password Byte array with password.
   */
  public void setPassword(byte[] password) {
    this.password = password;
  }

  /**
   * Get encryption params.
   * 
   * @return BelPrivateKeyWrapEncrParams Encryption parameter.
   */
  public BelPrivateKeyWrapEncrParams getEncrParams() {
    return this.encrParams;
  }

  /**
   * Set encryption parameters.
   * 
   * @param encrParams Encryption parameters.
   */
  public void setEncrParams(BelPrivateKeyWrapEncrParams encrParams) {
    this.encrParams = encrParams;
  }

  /**
   * Get string representation of this object.
   * 
   * @return String representation of this object.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();

    buffer.append("  ");
    buffer.append("Password: ");
	buffer.append(Constants.NEWLINE);
    buffer.append(Functions.toHexString(this.password));
    buffer.append(Constants.NEWLINE);

    buffer.append("  ");
    buffer.append("Encryption parameters: ");
	buffer.append(this.encrParams);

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
  
    if (otherObject instanceof BelPrivateKeyWrapParams) {
      BelPrivateKeyWrapParams other = (BelPrivateKeyWrapParams)otherObject;

      equal = this == other ||
              (Functions.equals(this.password, other.password) &&
               ((this.encrParams == null && other.encrParams == null) ||
                (this.encrParams != null && this.encrParams.equals(other.encrParams))));
    }  

    return equal;
  }

  /**
   * Get hash code of object.
   * 
   * @return Hash code of object.
   */
  public int hashCode() {
    return   Functions.hashCode(this.password)
           ^ (this.encrParams != null ? this.encrParams.hashCode() : 0);
  }

} // BelPrivateKeyWrapParams
