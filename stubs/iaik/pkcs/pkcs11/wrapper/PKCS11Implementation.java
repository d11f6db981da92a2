// Stand-in for the IAIK PKCS#11 wrapper's PKCS11Implementation; the software token behind it comes next.
package iaik.pkcs.pkcs11.wrapper;

/**
 * A connected PKCS#11 module. No token is behind it yet: every function answers CKR_FUNCTION_NOT_SUPPORTED.
 */
public class PKCS11Implementation implements PKCS11, PKCS11Constants {

  public PKCS11Implementation(String modulePath, String wrapperPath) {
  }

  public void close() {
  }

  public void C_Initialize(Object pInitArgs) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public void C_Finalize(Object pReserved) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public long[] C_GetSlotList(boolean tokenPresent) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public CK_TOKEN_INFO C_GetTokenInfo(long slotID) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public void C_InitToken(long slotID, char[] pPin, char[] pLabel) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public void C_InitPIN(long hSession, char[] pPin) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public void C_SetPIN(long hSession, char[] pOldPin, char[] pNewPin) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public long C_OpenSession(long slotID, long flags, Object pApplication, CK_NOTIFY notify) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public void C_CloseSession(long hSession) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public void C_CloseAllSessions(long slotID) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public CK_SESSION_INFO C_GetSessionInfo(long hSession) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public void C_Login(long hSession, long userType, char[] pPin) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public void C_Logout(long hSession) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public long C_CreateObject(long hSession, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public long C_CopyObject(long hSession, long hObject, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public void C_DestroyObject(long hSession, long hObject) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public void C_GetAttributeValue(long hSession, long hObject, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public void C_SetAttributeValue(long hSession, long hObject, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public void C_FindObjectsInit(long hSession, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public long[] C_FindObjects(long hSession, long ulMaxObjectCount) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public void C_FindObjectsFinal(long hSession) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public void C_EncryptInit(long hSession, CK_MECHANISM pMechanism, long hKey) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public byte[] C_Encrypt(long hSession, byte[] pData) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public byte[] C_EncryptUpdate(long hSession, byte[] pPart) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public byte[] C_EncryptFinal(long hSession) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public void C_DecryptInit(long hSession, CK_MECHANISM pMechanism, long hKey) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public byte[] C_Decrypt(long hSession, byte[] pEncryptedData) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public byte[] C_DecryptUpdate(long hSession, byte[] pEncryptedPart) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public byte[] C_DecryptFinal(long hSession) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public void C_DigestInit(long hSession, CK_MECHANISM pMechanism) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public byte[] C_Digest(long hSession, byte[] pData) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public void C_DigestUpdate(long hSession, byte[] pPart) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public byte[] C_DigestFinal(long hSession) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public void C_SignInit(long hSession, CK_MECHANISM pMechanism, long hKey) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public byte[] C_Sign(long hSession, byte[] pData) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public void C_SignUpdate(long hSession, byte[] pPart) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public void C_SignUpdate(long hSession, byte[] pPart, int offset, int length) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public byte[] C_SignFinal(long hSession) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public void C_VerifyInit(long hSession, CK_MECHANISM pMechanism, long hKey) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public void C_Verify(long hSession, byte[] pData, byte[] pSignature) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public void C_VerifyUpdate(long hSession, byte[] pPart) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public void C_VerifyFinal(long hSession, byte[] pSignature) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public byte[] C_DigestEncryptUpdate(long hSession, byte[] pPart) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public byte[] C_DecryptDigestUpdate(long hSession, byte[] pPart) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public byte[] C_SignEncryptUpdate(long hSession, byte[] pPart) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public byte[] C_DecryptVerifyUpdate(long hSession, byte[] pEncryptedPart) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public long C_GenerateKey(long hSession, CK_MECHANISM pMechanism, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public long[] C_GenerateKeyPair(long hSession, CK_MECHANISM pMechanism, CK_ATTRIBUTE[] pPublicKeyTemplate, CK_ATTRIBUTE[] pPrivateKeyTemplate) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public byte[] C_WrapKey(long hSession, CK_MECHANISM pMechanism, long hWrappingKey, long hKey) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public long C_UnwrapKey(long hSession, CK_MECHANISM pMechanism, long hUnwrappingKey, byte[] pWrappedKey, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public long C_DeriveKey(long hSession, CK_MECHANISM pMechanism, long hBaseKey, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public void C_SeedRandom(long hSession, byte[] pSeed) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }

  public void C_GenerateRandom(long hSession, byte[] randomData) throws PKCS11Exception {
    throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED);
  }
}
