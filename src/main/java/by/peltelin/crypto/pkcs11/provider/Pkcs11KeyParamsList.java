/*
 * Parameter list that is filled from an integer-keyed map, written out as DER, and also provides a
 * PKCS#11 template.
 */
package by.peltelin.crypto.pkcs11.provider;

import java.io.IOException;
import java.util.Map;

import sun.security.util.DerOutputStream;

public interface Pkcs11KeyParamsList
  extends Pkcs11Parameter
{
  public void set(Map<Integer, Object> paramsMap)
    throws IOException;
  
  public void encode(DerOutputStream out) 
    throws IOException;
}
