/*
 * Reads domain-parameter objects from one virtual token. getParamSetOidList lists every such
 * object as its key type in hex plus its label. getParamSet finds exactly one object by key type
 * and label, then copies its attributes into a map keyed by KeyParamsListBds or KeyParamsListBdh
 * index constants; the object's own key type picks which layout is used. Each read borrows an
 * object session from the token and returns it in a finally block, even when a lookup throws.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.PeltelinExtensions;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Pkcs11KeyStore
  implements PKCS11Constants, PeltelinExtensions
{
	/**
	 * Shares the store's token and handles the single-set lookups for getParamSet.
	 */
	private DomainParamsAccess domainParamsEngine;
	private Pkcs11VirtualToken token;
  
	public Pkcs11KeyStore(Pkcs11VirtualToken token)
    throws PKCS11Exception
  {
    this.token = token;
    this.domainParamsEngine = new DomainParamsAccess(token);
  }
  
	@Override
	public Object clone()
    throws CloneNotSupportedException
  {
    throw new CloneNotSupportedException();
  }
  
  public Map getParamSet(long keyType, String paramOid)
    throws IOException, TokenException
  {
    // The null check runs before any session is taken; a key type outside the three handled values
    // yields an empty map.
    if (paramOid == null) {
      throw new NullPointerException("Parameters set OID is null.");
    }
    return this.domainParamsEngine.getParameter(keyType, paramOid);
  }
  
	public List getParamSetOidList()
    throws PKCS11Exception, IOException
  {
    PKCS11 pkcs11 = this.token.getPkcs11();
    Pkcs11Session session = this.token.getObjectSession();
    try
    {
      List result = new LinkedList();
      
      TemplateBuilder tb = new TemplateBuilder();
      // The search matches on class only, so every domain-parameter object is listed whatever its
      // key type.
      tb.append(CKA_CLASS, CKO_DOMAIN_PARAMETERS);
            
      long[] paramsFound = Pkcs11Tool.findObjects(pkcs11, session, tb.toCkAttributeArray());
      
      for (long element : paramsFound) {
        String keyType = Long.toHexString(Pkcs11Tool.getAttributeValueLong(pkcs11, session, element, CKA_KEY_TYPE));
        String paramSetOid = Pkcs11Tool.getAttributeValueString(pkcs11, session, element, CKA_LABEL);
        // Example: key type 26 with label "x" gives "1a x"; the label part is the string
        // getParamSet matches against.
        result.add(keyType + " " + paramSetOid);
      }
      return result;
    }
    finally
    {
      this.token.releaseSession(session);
    }
  }
  
  /**
   * Borrows its own session on each call rather than holding one open.
   */
  private class DomainParamsAccess
  {
	private Pkcs11VirtualToken token;
    
    DomainParamsAccess(Pkcs11VirtualToken token)
      throws PKCS11Exception
    {
      this.token = token;
      
    }
    
    @Override
    public Object clone()
      throws CloneNotSupportedException
    {
      throw new CloneNotSupportedException();
    }
    
    public Map getParameter(long keyType, String paramsOid)
      throws TokenException
    {
      PKCS11 pkcs11 = this.token.getPkcs11();
      Pkcs11Session session = this.token.getObjectSession();
      try
      {
        // Steps run in order: locate the single handle, read back its key type, then load the
        // attributes that key type calls for.
        long paramsHandle = getDomainParamHandle(pkcs11, session, keyType, paramsOid);
        int paramsKeyType = getParamsKeyType(pkcs11, session, paramsHandle);
        return loadParameters(pkcs11, session, paramsHandle, paramsKeyType);
      }
      finally
      {
        this.token.releaseSession(session);
      }
    }
    
    private long getDomainParamHandle(PKCS11 pkcs11, Pkcs11Session session, long keyType, String paramsOid)
      throws TokenException
    {
      long[] params = findDomainParameters(pkcs11, session, keyType, paramsOid);
      // Exactly one match is required: none, or a null result, and more than one both throw
      // TokenException, the latter reporting the count.
      if ((params == null) || (params.length == 0)) {
        throw new TokenException(MessageFormat.format("No parameters set with OID {0} found.", new Object[] { paramsOid.toString() }));
      }
      if (params.length > 1) {
        throw new TokenException(MessageFormat.format("Too many ({0}) parameters sets found with OID {1}.", new Object[] { Integer.valueOf(params.length), paramsOid.toString() }));
      }
      return params[0];
    }
    
    public long[] findDomainParameters(PKCS11 pkcs11, Pkcs11Session session, long keyType, String paramSetId)
      throws PKCS11Exception
    {
      // All three attributes must match, so the same label stored under another key type is not
      // found.
      TemplateBuilder tb = new TemplateBuilder();
      tb.append(CKA_CLASS, CKO_DOMAIN_PARAMETERS);
      tb.append(CKA_LABEL, paramSetId);
      tb.append(CKA_KEY_TYPE, keyType);
      
      return Pkcs11Tool.findObjects(pkcs11, session, tb.toCkAttributeArray());
    }
    
    private int getParamsKeyType(PKCS11 pkcs11, Pkcs11Session session, long paramsHnadle)
      throws PKCS11Exception
    {
      // This re-reads the key type the search already filtered on, narrowed to int to compare with
      // loadParameters' constants.
      Long keyType = new Long(Pkcs11Tool.getAttributeValueLong(pkcs11, session, paramsHnadle, CKA_KEY_TYPE));
      return keyType.intValue();
    }
    
    // vendor-defined key types select the parameter layout
    private Map loadParameters(PKCS11 pkcs11, Pkcs11Session session, long paramsHandle, int paramsKeyType)
      throws PKCS11Exception
    {
      // The first two values both use the BDS layout and the third uses BDH; each branch fills the
      // same map.
      Map paramsMap = new HashMap();
      if (paramsKeyType == -1912602623) {
        getBdsParameters(pkcs11, session, paramsHandle, paramsMap);
      }
      if (paramsKeyType == -1912602615) {
        getBdsParameters(pkcs11, session, paramsHandle, paramsMap);
      }
      if (paramsKeyType == -1912602620) {
        getBdhParameters(pkcs11, session, paramsHandle, paramsMap);
      }
      return paramsMap;
    }
    
    // attribute codes are vendor-defined
    private void getBdsParameters(PKCS11 pkcs11, Pkcs11Session session, long paramHandle, Map paramsMap)
      throws PKCS11Exception
    {
      // l and r are stored as Integers and p, q, a, h as byte arrays; these are put in even when
      // null.
      int prm_l = Pkcs11Tool.getAttributeValueInt(pkcs11, session, paramHandle, -1912602620L);
      paramsMap.put(KeyParamsListBds.PRM_L_INDEX, new Integer(prm_l));
      
      int prm_r = Pkcs11Tool.getAttributeValueInt(pkcs11, session, paramHandle, -1912602619L);
      paramsMap.put(KeyParamsListBds.PRM_R_INDEX, new Integer(prm_r));
      
      byte[] prm_p = Pkcs11Tool.getAttributeValueBLOB(pkcs11, session, paramHandle, -1912602618L);
      paramsMap.put(KeyParamsListBds.PRM_P_INDEX, prm_p);
      
      byte[] prm_q = Pkcs11Tool.getAttributeValueBLOB(pkcs11, session, paramHandle, -1912602617L);
      paramsMap.put(KeyParamsListBds.PRM_Q_INDEX, prm_q);
      
      byte[] prm_a = Pkcs11Tool.getAttributeValueBLOB(pkcs11, session, paramHandle, -1912602616L);
      paramsMap.put(KeyParamsListBds.PRM_A_INDEX, prm_a);
      
      byte[] prm_h = Pkcs11Tool.getAttributeValueBLOB(pkcs11, session, paramHandle, -1912602614L);
      paramsMap.put(KeyParamsListBds.PRM_H_INDEX, prm_h);
      
      byte[] prm_z = Pkcs11Tool.getAttributeValueBLOB(pkcs11, session, paramHandle, -1912602615L);
      // z is optional and is added only when the token returns a value.
      if (prm_z != null) {
        paramsMap.put(KeyParamsListBds.PRM_Z_INDEX, prm_z);
      }
    }
    
    // attribute codes are vendor-defined
    private void getBdhParameters(PKCS11 pkcs11, Pkcs11Session session, long paramHandle, Map paramsMap)
      throws PKCS11Exception
    {
      // Same order as the BDS layout, but with g in place of q, a, h, and with n added.
      int prm_l = Pkcs11Tool.getAttributeValueInt(pkcs11, session, paramHandle, -1912602605L);
      paramsMap.put(KeyParamsListBdh.PRM_L_INDEX, new Integer(prm_l));
      
      int prm_r = Pkcs11Tool.getAttributeValueInt(pkcs11, session, paramHandle, -1912602604L);
      paramsMap.put(KeyParamsListBdh.PRM_R_INDEX, new Integer(prm_r));
      
      byte[] prm_p = Pkcs11Tool.getAttributeValueBLOB(pkcs11, session, paramHandle, -1912602603L);
      paramsMap.put(KeyParamsListBdh.PRM_P_INDEX, prm_p);
      
      byte[] prm_g = Pkcs11Tool.getAttributeValueBLOB(pkcs11, session, paramHandle, -1912602602L);
      paramsMap.put(KeyParamsListBdh.PRM_G_INDEX, prm_g);
      
      // n is not read from the token; every BDH set gets 256.
      int prm_n = 256;
      paramsMap.put(KeyParamsListBdh.PRM_N_INDEX, new Integer(prm_n));
      
      // As in the BDS layout, z is stored only when present.
      byte[] prm_z = Pkcs11Tool.getAttributeValueBLOB(pkcs11, session, paramHandle, -1912602601L);
      if (prm_z != null) {
        paramsMap.put(KeyParamsListBdh.PRM_Z_INDEX, prm_z);
      }
    }
  }
}
