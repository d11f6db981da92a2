/*
 * Static helpers over the IAIK PKCS#11 wrapper that read and write single object attributes,
 * search for objects by template, create and destroy objects, and derive an id for a new secret
 * key. Each helper takes the raw PKCS11 module and a Pkcs11Session, and uses the session's id for
 * every token call. All attribute reads go through getAttributeValue, and the typed getters then
 * check which Java type ended up in pValue. Every search pairs C_FindObjectsInit with
 * C_FindObjectsFinal, so the session has no active search once a helper returns. The id helpers
 * build a CKA_CLASS plus CKA_ID template and ask findObjects whether anything matches;
 * generateSecretKeyId uses that check to move away from ids that are already taken.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.PeltelinExtensions;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.ProviderException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implementing PKCS11Constants lets the code use CKA_ and CKO_ constants without qualification;
 * every member used here is static.
 */
public class Pkcs11Tool implements PKCS11Constants, PeltelinExtensions {

    public static final Object SECRET_KEY_ID_GENERATOR_LOCK = new Object();
    /**
     * Fourteen zero bytes; a key generation date equal to this array is left out of the id built
     * in generateSecretKeyId.
     */
    private static final byte[] EMPTY_KEY_GENERATION_DATE = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Count passed to C_FindObjects, so each call returns at most one handle.
     */
    private static final long SEARCH_BY_ONE = 1;
    /**
     * Upper bound on how many times generateSecretKeyId changes the candidate id's first byte
     * while the id is still occupied.
     */
    private static final int MAX_SECRET_KEY_ID_COUNT = 1000;

    /**
     * Private, so no instance can be created from outside the class.
     */
    private Pkcs11Tool() {
    }

    /**
     * Cloning is refused by always throwing.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }


    /* base */

    static byte[] getStringUTF8Bytes(char[] value) {
        // A null array yields null; otherwise the chars are turned into a String and encoded by
        // the String overload.
        return value == null ? null : getStringUTF8Bytes(String.valueOf(value));
    }

    static byte[] getStringUTF8Bytes(String value) {
        if (value == null) {
            return null;
        }
        // Every Java platform must support UTF-8, so on a conforming platform the default-charset
        // fallback is not reached.
        try {
            return value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value.getBytes();
        }
    }

    /* Attributes */

    public static CK_ATTRIBUTE getAttributeValue(PKCS11 pkcs11, Pkcs11Session session, long handle, long attr_type) throws PKCS11Exception {
        // A one-element template with only the type set; C_GetAttributeValue fills pValue in
        // place, and that same element is returned, so pValue may be null or an object whose type
        // the typed getters below check.
        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[1];
        template[0] = new CK_ATTRIBUTE();
        template[0].type = attr_type;

        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.getAttributeValue, sessionId: " + session.getSessionId() + ", handle: " + handle + ", tpl: " + Util.ckAttributesToString(template));
        }

        // Token errors propagate as PKCS11Exception before the success log runs.
        pkcs11.C_GetAttributeValue(session.getSessionId(), handle, template);

        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.getAttributeValue, success, sessionId: " + session.getSessionId() + ", tpl: " + Util.ckAttributesToString(template));
        }

        return template[0];
    }

    public static byte[] getAttributeValueBLOB(PKCS11 pkcs11, Pkcs11Session session, long handle, long attributeType) throws PKCS11Exception {
        CK_ATTRIBUTE attribute = getAttributeValue(pkcs11, session, handle, attributeType);
        // A missing value returns null instead of throwing, unlike the Long, Int and Boolean
        // getters; a value that is not a byte[] raises a ProviderException.
        if (attribute.pValue != null) {
            if (attribute.pValue instanceof byte[]) {
                return (((byte[]) attribute.pValue));
            } else {
                throw new ProviderException("Attribute value is not a byte[] instance.");
            }
        }
        return null;
    }

    public static String getAttributeValueString(PKCS11 pkcs11, Pkcs11Session session, long handle, long attributeType) throws PKCS11Exception {
        CK_ATTRIBUTE attribute = getAttributeValue(pkcs11, session, handle, attributeType);
        if (attribute.pValue != null) {
            if (attribute.pValue instanceof byte[]) {
                try {
                    // Decodes the bytes as UTF-8, the same charset the String and char[] setters
                    // use to encode.
                    return new String(((byte[]) attribute.pValue), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return new String(((byte[]) attribute.pValue));
                }
            } else {
                throw new ProviderException("Attribute value is not a byte[] instance.");
            }
        }
        return null;
    }

    public static long getAttributeValueLong(PKCS11 pkcs11, Pkcs11Session session, long handle, long attributeType) throws PKCS11Exception {
        CK_ATTRIBUTE attribute = getAttributeValue(pkcs11, session, handle, attributeType);
        if (attribute.pValue != null) {
            if (attribute.pValue instanceof Long) {
                return (Long) attribute.pValue;
            } else {
                throw new ProviderException("Attribute value is not a Long instance.");
            }
        } else {
            // A primitive long cannot carry null, so an absent value is reported as a
            // NullPointerException rather than as a default value.
            throw new NullPointerException("Attribute value is null.");
        }
    }

    public static int getAttributeValueInt(PKCS11 pkcs11, Pkcs11Session session, long handle, long attributeType) throws PKCS11Exception {
        // Reads the raw bytes and leaves their interpretation to AttributeConverter.getInt; a null
        // blob throws instead of returning a default.
        byte[] attrValueBlob = getAttributeValueBLOB(pkcs11, session, handle, attributeType);
        if (attrValueBlob != null) {
            return AttributeConverter.getInt(attrValueBlob);
        } else {
            throw new NullPointerException("Attribute value is null.");
        }
    }

    public static boolean getAttributeValueBoolean(PKCS11 pkcs11, Pkcs11Session session, long handle, long attributeType) throws PKCS11Exception {
        CK_ATTRIBUTE attribute = getAttributeValue(pkcs11, session, handle, attributeType);
        if (attribute.pValue != null) {
            if (attribute.pValue instanceof Boolean) {
                // Only a Boolean pValue is accepted; a null value throws, as in the Long getter.
                return (Boolean) attribute.pValue;
            } else {
                throw new ProviderException("Attribute value is not a Boolean instance.");
            }
        } else {
            throw new NullPointerException("Attribute value is null.");
        }
    }

    public static void setAttributeValue(PKCS11 pkcs11, Pkcs11Session session, long handle, long attributeType, Object attributeValue) throws PKCS11Exception {
        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[1];
        template[0] = new CK_ATTRIBUTE();
        template[0].type = attributeType;
        // The object is sent unchanged as pValue, so its Java type must be one that the wrapper
        // accepts for this attribute type.
        template[0].pValue = attributeValue;

        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.setAttributeValue, sessionId: " + session.getSessionId() + ", handle: " + handle + ", tpl: " + Util.ckAttributesToString(template));
        }

        pkcs11.C_SetAttributeValue(session.getSessionId(), handle, template);

        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.setAttributeValue, success, sessionId: " + session.getSessionId() + ", handle: " + handle + ", tpl...");
        }
    }

    public static void setAttributeValue(PKCS11 pkcs11, Pkcs11Session session, long handle, long attributeType, String attributeValue) throws PKCS11Exception {
        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[1];
        template[0] = new CK_ATTRIBUTE();
        template[0].type = attributeType;
        // The String is stored as UTF-8 bytes, so getAttributeValueString reads the same text
        // back; a null string sends a null pValue.
        template[0].pValue = getStringUTF8Bytes(attributeValue);

        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.setAttributeValue, sessionId: " + session.getSessionId() + ", handle: " + handle + ", tpl: " + Util.ckAttributesToString(template));
        }

        pkcs11.C_SetAttributeValue(session.getSessionId(), handle, template);

        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.setAttributeValue, success, sessionId: " + session.getSessionId() + ", handle: " + handle + ", tpl...");
        }
    }

    public static void setAttributeValue(PKCS11 pkcs11, Pkcs11Session session, long handle, long attributeType, char[] attributeValue) throws PKCS11Exception {
        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[1];
        template[0] = new CK_ATTRIBUTE();
        template[0].type = attributeType;
        // Same as the String overload, except that the chars first pass through a temporary String
        // before encoding.
        template[0].pValue = getStringUTF8Bytes(attributeValue);

        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.setAttributeValue, sessionId: " + session.getSessionId() + ", handle: " + handle + ", tpl: " + Util.ckAttributesToString(template));
        }

        pkcs11.C_SetAttributeValue(session.getSessionId(), handle, template);

        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.setAttributeValue, success, sessionId: " + session.getSessionId() + ", handle: " + handle + ", tpl...");
        }
    }

    /* Objects */

    public static long[] findObjects(PKCS11 pkcs11, Pkcs11Session session, CK_ATTRIBUTE[] template) throws PKCS11Exception {

        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.findObjects, sessionId: " + session.getSessionId() + ", tpl: " + Util.ckAttributesToString(template));
        }

        // Handles are collected in a list because their count is not known until C_FindObjects
        // returns nothing.
        List<Long> objectHandleList = new ArrayList<Long>();
        // This sits outside the try, so if starting the search throws, no finalize call is made.
        pkcs11.C_FindObjectsInit(session.getSessionId(), template);

        try {
            // Fetch matching handles one at a time until the search is exhausted.
            while (true) {
                long[] tmp = pkcs11.C_FindObjects(session.getSessionId(), Pkcs11Tool.SEARCH_BY_ONE);
                // A null or empty result ends the loop; for example, three matches take four
                // calls, and the last call returns no handle.
                if (tmp == null || tmp.length == 0) {
                    break;
                }
                objectHandleList.add(tmp[0]);
            }
        } finally {
            // Runs even when C_FindObjects throws, ending the search operation so the session can
            // start another one; PKCS#11 allows only one active find per session.
            pkcs11.C_FindObjectsFinal(session.getSessionId());
        }

        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.findObjects, sessionId: " + session.getSessionId() + ", handles: " + objectHandleList);
        }

        // Unboxes into the primitive array the callers use; no match gives a zero-length array,
        // never null.
        long[] searchResult = new long[objectHandleList.size()];
        for (int i = 0; i < searchResult.length; i++) {
            searchResult[i] = objectHandleList.get(i);
        }

        return searchResult;
    }


    public static long findObject(PKCS11 pkcs11, Pkcs11Session session, CK_ATTRIBUTE[] template) throws PKCS11Exception {

        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.findObject, sessionId: " + session.getSessionId() + ", tpl: " + Util.ckAttributesToString(template));
        }

        pkcs11.C_FindObjectsInit(session.getSessionId(), template);

        try {
            long handle = 0;
            long[] tmp = pkcs11.C_FindObjects(session.getSessionId(), SEARCH_BY_ONE);
            // Only the first match is read; handle stays 0 when nothing matches, which is the
            // PKCS#11 invalid-handle value and is skipped by destroyObject.
            if (tmp != null && tmp.length > 0) {
                handle = tmp[0];
            }

            if (Util.isDebug()) {
                Util.log("Pkcs11Tool.findObject, sessionId: " + session.getSessionId() + ", handle: " + handle);
            }

            // The finally block still runs after this return, so the search is ended before the
            // caller receives the handle.
            return handle;
        } finally {
            pkcs11.C_FindObjectsFinal(session.getSessionId());
        }
    }

    public static long createObject(PKCS11 pkcs11, Pkcs11Session session, CK_ATTRIBUTE[] template) throws PKCS11Exception {

        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.createObject, sessionId: " + session.getSessionId() + ", tpl: " + Util.ckAttributesToString(template));
        }

        // The handle is assigned by the token and is valid in this session for later attribute or
        // destroy calls.
        long handle = pkcs11.C_CreateObject(session.getSessionId(), template);

        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.createObject, sessionId: " + session.getSessionId() + ", handle: " + handle);
        }

        return handle;
    }

    public static void destroyObject(PKCS11 pkcs11, Pkcs11Session session, long objectHandle) throws PKCS11Exception {

        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.destroyObject, handle: " + objectHandle);
        }

        // A zero handle, as findObject returns when nothing matches, is never passed to
        // C_DestroyObject.
        if (objectHandle != 0) {
            pkcs11.C_DestroyObject(session.getSessionId(), objectHandle);

            if (Util.isDebug()) {
                Util.log("Pkcs11Tool.destroyObject, success, handle: " + objectHandle);
            }
        } else {
            if (Util.isDebug()) {
                Util.log("Pkcs11Tool.destroyObject, handle is 0");
            }
        }
    }

    /**
     * Opens its own Pkcs11Common for the virtual slot, deletes the object through the session
     * overload and always releases; a PKCS11Exception is not rethrown and is printed only in debug
     * mode.
     */
    public static void destroyObject(long virtualSlotId, long handle) {

        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.destroyObject, vsi: " + virtualSlotId + ", handle: " + handle);
        }

        // Checked before any Pkcs11Common is created, so a zero handle needs no module or session.
        if (handle == 0) {
            if (Util.isDebug()) {
                Util.log("Pkcs11Tool.destroyObject, handle is 0");
            }
            return;
        }
        Pkcs11Common pkcs11Common = new Pkcs11Common(true);
        // The slot is set before the module and session are requested from pkcs11Common.
        pkcs11Common.setVirtualSlotId(virtualSlotId);
        try {
            PKCS11 pkcs11 = pkcs11Common.getCryptoki();
            Pkcs11Session session = pkcs11Common.getSession();
            destroyObject(pkcs11, session, handle);

            if (Util.isDebug()) {
                Util.log("Pkcs11Tool.destroyObject, success, vsi: " + virtualSlotId + ", handle: " + handle);
            }
        } catch (PKCS11Exception e) {
            if (Util.isDebug()) {
                Util.log("Pkcs11Tool.destroyObject, error, handle: " + handle);
                e.printStackTrace();
            }
        } finally {
            // Runs on success and on error alike.
            pkcs11Common.release();
        }
    }


    /**
     * Deletes the first object in the slot that matches the template; with no match, findObject
     * returns 0 and the delete step does nothing. Errors are handled as in the handle overload.
     */
    public static void destroyObject(long virtualSlotId, TemplateBuilder tb) {

        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.destroyObject, vsi+tb: " + virtualSlotId);
        }

        Pkcs11Common pkcs11Common = new Pkcs11Common(true);
        pkcs11Common.setVirtualSlotId(virtualSlotId);
        try {
            PKCS11 pkcs11 = pkcs11Common.getCryptoki();

            Pkcs11Session session = pkcs11Common.getSession();

            long handle = findObject(pkcs11, session, tb.toCkAttributeArray());
            destroyObject(pkcs11, session, handle);

            if (Util.isDebug()) {
                Util.log("Pkcs11Tool.destroyObject, success, vsi+tb: " + virtualSlotId);
            }
        } catch (PKCS11Exception e) {
            if (Util.isDebug()) {
                if (Util.isDebug()) {
                    Util.log("Pkcs11Tool.destroyObject, error, vsi+tb: " + virtualSlotId);
                }
                e.printStackTrace();
            }
        } finally {
            pkcs11Common.release();
        }
    }


    /* Secret Key ID */

    /**
     * Builds an id from the key's check value, the current thread, the current time and the key
     * generation date, then alters its first byte until no secret key with that id is found.
     */
    public static byte[] generateSecretKeyId(PKCS11 pkcs11, Pkcs11Session session, long secretKeyHandle) throws PKCS11Exception {
        byte[] result = null;

        byte[] checkValue = getAttributeValueBLOB(pkcs11, session, secretKeyHandle, CKA_CHECK_VALUE);
        // The thread's hash code and the millisecond clock make ids differ between calls for the
        // same key.
        int threadId = Thread.currentThread().hashCode();
        long currentTime = System.currentTimeMillis();
        // This raw attribute type is read the same way as the check value; a null result simply
        // leaves that part out of the id.
        byte[] keyGenerationDate = getAttributeValueBLOB(pkcs11, session, secretKeyHandle, -1912602622L);

        try {
            // Layout: the check value bytes if present, then 4 big-endian bytes of threadId, 8
            // bytes of currentTime, then the date if present and not equal to
            // EMPTY_KEY_GENERATION_DATE. For example, a 3-byte check value and no date give a
            // 15-byte id.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            if (checkValue != null) {
                dos.write(checkValue);
            }
            dos.writeInt(threadId);
            dos.writeLong(currentTime);
            if (keyGenerationDate != null && !Arrays.equals(keyGenerationDate, EMPTY_KEY_GENERATION_DATE)) {
                dos.write(keyGenerationDate);
            }

            result = baos.toByteArray();

        } catch (IOException e) {
            // ByteArrayOutputStream writes do not fail; the catch only converts the checked
            // IOException declared by DataOutputStream into an unchecked ProviderException that
            // keeps the cause.
            ProviderException providerException = new ProviderException(e.getMessage());
            providerException.initCause(e);
            throw providerException;
        }

        if (result == null || result.length == 0) {
            throw new ProviderException("Failed to generate secret key id. Null value.");
        }

        // The array is changed in place. Each occupied candidate raises byte 0 by one and is
        // searched again, and byte arithmetic wraps, so 127 becomes -128. After
        // MAX_SECRET_KEY_ID_COUNT tries the loop stops and returns the last candidate without
        // another check.
        for (int i = 0; i < MAX_SECRET_KEY_ID_COUNT && isSecretKeyIdOccupied(pkcs11, session, result); i++) {
            result[0]++;
        }

        return result;
    }

    /**
     * The id counts as occupied when the session can see at least one CKO_SECRET_KEY object whose
     * CKA_ID equals it; objects of other classes with the same id do not count.
     */
    public static boolean isSecretKeyIdOccupied(PKCS11 pkcs11, Pkcs11Session session, byte[] id) throws PKCS11Exception {
        boolean result = false;

        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.isSecretKeyIdOccupied, id");
        }

        TemplateBuilder tb = createCommonTemplate(CKO_SECRET_KEY, id);

        long[] objHandles = findObjects(pkcs11, session, tb.toCkAttributeArray());
        if (objHandles == null || objHandles.length == 0) {
            if (Util.isDebug()) {
                Util.log("Pkcs11Tool.isSecretKeyIdOccupied, secret key id is UNIQUE");
            }
        } else {
            result = true;
            if (Util.isDebug()) {
                Util.log("Pkcs11Tool.isSecretKeyIdOccupied, secret key id is OCCUPIED");
            }
        }

        return result;
    }

    /**
     * Same check as isSecretKeyIdOccupied, restricted to CKO_PRIVATE_KEY objects.
     */
    public static boolean isPrivateKeyIdOccupied(PKCS11 pkcs11, Pkcs11Session session, byte[] id) throws PKCS11Exception {
        boolean result = false;

        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.isPrivateKeyIdOccupied, id");
        }

        TemplateBuilder tb = createCommonTemplate(CKO_PRIVATE_KEY, id);

        long[] objHandles = findObjects(pkcs11, session, tb.toCkAttributeArray());
        if (objHandles == null || objHandles.length == 0) {
            if (Util.isDebug()) {
                Util.log("Pkcs11Tool.isPrivateKeyIdOccupied, private key id is UNIQUE");
            }
        } else {
            result = true;
            if (Util.isDebug()) {
                Util.log("Pkcs11Tool.isPrivateKeyIdOccupied, private key id is OCCUPIED");
            }
        }

        return result;
    }


    /* Common */

    public static boolean isObjectAlreadyExists(PKCS11 pkcs11, Pkcs11Session session, long objClass, byte[] id) throws PKCS11Exception {

        if (Util.isDebug()) {
            Util.log("Pkcs11Tool.isObjectAlreadyExists, objClass+id");
        }

        TemplateBuilder tb = createCommonTemplate(objClass, id);

        long[] foundObjs = findObjects(pkcs11, session, tb.toCkAttributeArray());

        if (foundObjs != null && foundObjs.length != 0) {
            if (Util.isDebug()) {
                Util.log("Pkcs11Tool.isObjectAlreadyExists, objClass+id, exists");
            }
            return true;
        } else {
            if (Util.isDebug()) {
                Util.log("Pkcs11Tool.isObjectAlreadyExists, objClass+id, NOT exists");
            }
            return false;
        }
    }


    /**
     * Returns the first handle of the given class and id, or 0 when none matches.
     */
    public static long findObject(PKCS11 pkcs11, Pkcs11Session session, long objClass, byte[] id) throws PKCS11Exception {
        TemplateBuilder tb = createCommonTemplate(objClass, id);
        return findObject(pkcs11, session, tb.toCkAttributeArray());
    }

    /**
     * A template with exactly two attributes; a search matches only objects whose class and id
     * both equal these values.
     */
    private static TemplateBuilder createCommonTemplate(long objClass, byte[] id) {
        TemplateBuilder tb = new TemplateBuilder();
        tb.append(CKA_CLASS, objClass);
        tb.append(CKA_ID, id);
        return tb;
    }


    /**
     * Returns every handle of the given class and id; the array is empty when nothing matches.
     */
    public static long[] findObjects(PKCS11 pkcs11, Pkcs11Session session, long objClass, byte[] id) throws PKCS11Exception {
        TemplateBuilder tb = createCommonTemplate(objClass, id);
        return findObjects(pkcs11, session, tb.toCkAttributeArray());
    }

}
