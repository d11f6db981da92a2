// Stand-in for the IAIK PKCS#11 wrapper's low-level PKCS11 interface, IAIK 1.2 shapes (not available from a registry).
package iaik.pkcs.pkcs11.wrapper;

/**
 * The PKCS#11 functions the product calls; session, slot and object handles are longs.
 */
public interface PKCS11 {

  void C_Initialize(Object pInitArgs) throws PKCS11Exception;

  void C_Finalize(Object pReserved) throws PKCS11Exception;

  long[] C_GetSlotList(boolean tokenPresent) throws PKCS11Exception;

  CK_TOKEN_INFO C_GetTokenInfo(long slotID) throws PKCS11Exception;

  void C_InitToken(long slotID, char[] pPin, char[] pLabel) throws PKCS11Exception;

  void C_InitPIN(long hSession, char[] pPin) throws PKCS11Exception;

  void C_SetPIN(long hSession, char[] pOldPin, char[] pNewPin) throws PKCS11Exception;

  long C_OpenSession(long slotID, long flags, Object pApplication, CK_NOTIFY notify) throws PKCS11Exception;

  void C_CloseSession(long hSession) throws PKCS11Exception;

  void C_CloseAllSessions(long slotID) throws PKCS11Exception;

  CK_SESSION_INFO C_GetSessionInfo(long hSession) throws PKCS11Exception;

  void C_Login(long hSession, long userType, char[] pPin) throws PKCS11Exception;

  void C_Logout(long hSession) throws PKCS11Exception;

  long C_CreateObject(long hSession, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception;

  long C_CopyObject(long hSession, long hObject, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception;

  void C_DestroyObject(long hSession, long hObject) throws PKCS11Exception;

  void C_GetAttributeValue(long hSession, long hObject, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception;

  void C_SetAttributeValue(long hSession, long hObject, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception;

  void C_FindObjectsInit(long hSession, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception;

  long[] C_FindObjects(long hSession, long ulMaxObjectCount) throws PKCS11Exception;

  void C_FindObjectsFinal(long hSession) throws PKCS11Exception;

  void C_EncryptInit(long hSession, CK_MECHANISM pMechanism, long hKey) throws PKCS11Exception;

  byte[] C_Encrypt(long hSession, byte[] pData) throws PKCS11Exception;

  byte[] C_EncryptUpdate(long hSession, byte[] pPart) throws PKCS11Exception;

  byte[] C_EncryptFinal(long hSession) throws PKCS11Exception;

  void C_DecryptInit(long hSession, CK_MECHANISM pMechanism, long hKey) throws PKCS11Exception;

  byte[] C_Decrypt(long hSession, byte[] pEncryptedData) throws PKCS11Exception;

  byte[] C_DecryptUpdate(long hSession, byte[] pEncryptedPart) throws PKCS11Exception;

  byte[] C_DecryptFinal(long hSession) throws PKCS11Exception;

  void C_DigestInit(long hSession, CK_MECHANISM pMechanism) throws PKCS11Exception;

  byte[] C_Digest(long hSession, byte[] pData) throws PKCS11Exception;

  void C_DigestUpdate(long hSession, byte[] pPart) throws PKCS11Exception;

  byte[] C_DigestFinal(long hSession) throws PKCS11Exception;

  void C_SignInit(long hSession, CK_MECHANISM pMechanism, long hKey) throws PKCS11Exception;

  byte[] C_Sign(long hSession, byte[] pData) throws PKCS11Exception;

  void C_SignUpdate(long hSession, byte[] pPart) throws PKCS11Exception;

  /** Vendor extension: signs the given range of the array. */
  void C_SignUpdate(long hSession, byte[] pPart, int offset, int length) throws PKCS11Exception;

  byte[] C_SignFinal(long hSession) throws PKCS11Exception;

  void C_VerifyInit(long hSession, CK_MECHANISM pMechanism, long hKey) throws PKCS11Exception;

  void C_Verify(long hSession, byte[] pData, byte[] pSignature) throws PKCS11Exception;

  void C_VerifyUpdate(long hSession, byte[] pPart) throws PKCS11Exception;

  void C_VerifyFinal(long hSession, byte[] pSignature) throws PKCS11Exception;

  byte[] C_DigestEncryptUpdate(long hSession, byte[] pPart) throws PKCS11Exception;

  byte[] C_DecryptDigestUpdate(long hSession, byte[] pPart) throws PKCS11Exception;

  byte[] C_SignEncryptUpdate(long hSession, byte[] pPart) throws PKCS11Exception;

  byte[] C_DecryptVerifyUpdate(long hSession, byte[] pEncryptedPart) throws PKCS11Exception;

  long C_GenerateKey(long hSession, CK_MECHANISM pMechanism, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception;

  long[] C_GenerateKeyPair(long hSession, CK_MECHANISM pMechanism, CK_ATTRIBUTE[] pPublicKeyTemplate,
      CK_ATTRIBUTE[] pPrivateKeyTemplate) throws PKCS11Exception;

  byte[] C_WrapKey(long hSession, CK_MECHANISM pMechanism, long hWrappingKey, long hKey) throws PKCS11Exception;

  long C_UnwrapKey(long hSession, CK_MECHANISM pMechanism, long hUnwrappingKey, byte[] pWrappedKey,
      CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception;

  long C_DeriveKey(long hSession, CK_MECHANISM pMechanism, long hBaseKey, CK_ATTRIBUTE[] pTemplate)
      throws PKCS11Exception;

  void C_SeedRandom(long hSession, byte[] pSeed) throws PKCS11Exception;

  void C_GenerateRandom(long hSession, byte[] randomData) throws PKCS11Exception;
}
