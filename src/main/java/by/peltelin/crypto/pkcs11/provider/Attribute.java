package by.peltelin.crypto.pkcs11.provider;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;

/**
 * The Pkcs11 attribute value wrapper.
 */
public class Attribute extends CK_ATTRIBUTE {
  /**
   * The ctor.
   * 
   * @param type the attribute type
   * @param value the attribute value
   */
  public Attribute(final long type, final Object value) {
    this.type = type;
    this.pValue = value;
  }
  
  /**
   * The ctor.
   * 
   * @param type the attribute type
   * @param value the attribute value
   */
  public Attribute(final long type, final long value) {
    this(type, new Long(value));
  }
  
  /**
   * The ctor.
   * 
   * @param type the attribute type
   * @param value the attribute value
   */
  public Attribute(final long type, final int value) {
    this(type, new Integer(value));
  }
  
  /**
   * The ctor.
   * 
   * @param type the attribute type
   * @param value the attribute value
   */
  public Attribute(final long type, final boolean value) {
    this(type, new Boolean(value));
  }
}
