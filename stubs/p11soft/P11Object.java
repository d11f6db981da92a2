// Stand-in for the vendor's software PKCS#11 tokens: one token object, its attributes normalised as the token keeps them.
package p11soft;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_DATE;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A token object. Attribute types and ulong values are 32-bit CK_ULONGs (vendor numbers arrive as negative ints);
 * boolean attributes are kept as Boolean, ulong ones as Long, all others as byte[] (an int as 4 bytes little-endian,
 * text as UTF-8, a CK_DATE as 8 ASCII bytes).
 */
final class P11Object implements PKCS11Constants {


  private final Map<Long, Object> attributes = new HashMap<>();

  /** The session that made this session object; 0 for a token object. */
  long owner;

  P11Object(CK_ATTRIBUTE[]... templates) throws PKCS11Exception {
    for (CK_ATTRIBUTE[] template : templates) {
      set(template);
    }
  }

  P11Object copy() throws PKCS11Exception {
    P11Object copy = new P11Object();
    copy.attributes.putAll(attributes);
    return copy;
  }

  void set(CK_ATTRIBUTE[] template) throws PKCS11Exception {
    if (template != null) {
      for (CK_ATTRIBUTE attribute : template) {
        put(attribute.type, attribute.pValue);
      }
    }
  }

  P11Object put(long type, Object value) throws PKCS11Exception {
    Object normal = normalise(type, value);
    if (normal == null) {
      attributes.remove(type(type));
    } else {
      attributes.put(type(type), normal);
    }
    return this;
  }

  /** The attribute types the object holds. */
  Set<Long> types() {
    return new TreeSet<>(attributes.keySet());
  }

  boolean has(long type) {
    return attributes.containsKey(type(type));
  }

  /** The value as a caller gets it back: Boolean, Long or a copy of the bytes; null when absent. */
  Object get(long type) {
    Object value = attributes.get(type(type));
    return value instanceof byte[] ? ((byte[]) value).clone() : value;
  }

  byte[] bytes(long type) {
    Object value = get(type);
    return value instanceof byte[] ? (byte[]) value : null;
  }

  boolean bool(long type) {
    return Boolean.TRUE.equals(get(type));
  }

  /** A ulong attribute, or -1 when absent. */
  long ulong(long type) {
    Object value = get(type);
    return value instanceof Long ? (Long) value : -1L;
  }

  boolean matches(CK_ATTRIBUTE[] template) throws PKCS11Exception {
    if (template != null) {
      for (CK_ATTRIBUTE attribute : template) {
        Object wanted = normalise(attribute.type, attribute.pValue);
        Object value = attributes.get(type(attribute.type));
        boolean empty = value == null || (value instanceof byte[] && ((byte[]) value).length == 0);
        if (wanted == null ? !empty : !Arrays.deepEquals(new Object[] {wanted}, new Object[] {value})) {
          return false;
        }
      }
    }
    return true;
  }

  static long type(long type) {
    return (int) type;
  }

  private static boolean isBoolean(int type) {
    return type == 1 || type == 2 || (type >= 0x103 && type <= 0x10C) || (type >= 0x162 && type <= 0x165) || type == 0x170;
  }

  private static boolean isUlong(int type) {
    return type == 0 || type == 0x80 || type == 0x100 || type == 0x161 || type == 0x166;
  }

  private static Object normalise(long longType, Object value) throws PKCS11Exception {
    int type = (int) longType;
    if (value == null) {
      return null;
    } else if (isBoolean(type) && value instanceof Boolean) {
      return value;
    } else if (isUlong(type) && value instanceof Number) {
      return (long) ((Number) value).intValue();
    } else if (value instanceof byte[]) {
      return ((byte[]) value).clone();
    } else if (value instanceof Integer || value instanceof Long) {
      int v = ((Number) value).intValue();
      return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    } else if (value instanceof String) {
      return ((String) value).getBytes(StandardCharsets.UTF_8);
    } else if (value instanceof char[]) {
      return new String((char[]) value).getBytes(StandardCharsets.UTF_8);
    } else if (value instanceof CK_DATE) {
      CK_DATE date = (CK_DATE) value;
      return (new String(date.year) + new String(date.month) + new String(date.day)).getBytes(StandardCharsets.US_ASCII);
    }
    throw new PKCS11Exception(CKR_ATTRIBUTE_VALUE_INVALID);
  }
}
