/*
 * Keeps a registry of PKCS#11 attribute templates keyed by operation, object class and key or
 * certificate type. The createKeyTemplate and createCertificateTemplate methods build a template
 * from the caller's builder, add CKA_CLASS and a type attribute, and store it under that triple.
 * getAttributes later appends the stored template for the same triple to a caller's builder, so a
 * template contributes nothing until it has been registered. All templates live in one
 * ConcurrentHashMap shared by both kinds.
 */
package by.peltelin.crypto.pkcs11.provider;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The abstract template factory.
 */
public class AbstractTemplateFactory implements TemplateFactory, PKCS11Constants {
  /** The key templates. */
  private Map<TemplateKey, TemplateBuilder> templates = new ConcurrentHashMap<TemplateKey, TemplateBuilder>();

  /**
   * {@inheritDoc}
   */
  public TemplateBuilder createKeyTemplate(final Operation op, final long objectClass, final int keyAlgorithm, final TemplateBuilder tb) {
    TemplateKey key = new TemplateKey(op, objectClass, keyAlgorithm);
    if (Util.isDebug()) {
      Util.log(getClass().getName() + ".createTemplate(" + key + ")");
    }
    // The stored template comes from TemplateBuilder.build(tb) with the class and key-type
    // attributes appended, but the method returns the caller's tb, not this stored builder.
    TemplateBuilder newTb = TemplateBuilder.build(tb);
     newTb.append(CKA_CLASS, objectClass);
     newTb.append(CKA_KEY_TYPE, keyAlgorithm);
     // A second registration for the same operation, class and algorithm replaces the first.
     templates.put(key, newTb);
     return tb;
  }
  
  /**
   * {@inheritDoc}
   */
  public TemplateBuilder createKeyTemplate(final Operation op, final long objectClass, final int keyAlgorithm) {
    // Delegates with a fresh builder, so the stored template starts from an empty TemplateBuilder.
    return createKeyTemplate(op, objectClass, keyAlgorithm, new TemplateBuilder());
  }
  
  /**
   * {@inheritDoc}
   */
  public TemplateBuilder createCertificateTemplate(final Operation op, final long objectClass, final int keyAlgorithm, final TemplateBuilder tb) {
    TemplateKey key = new TemplateKey(op, objectClass, keyAlgorithm);
    if (Util.isDebug()) {
      Util.log(getClass().getName() + ".createTemplate(" + key + ")");
    }
    TemplateBuilder newTb = TemplateBuilder.build(tb);
    newTb.append(CKA_CLASS, objectClass);
    // Same as the key case, except the algorithm value goes into CKA_CERTIFICATE_TYPE. Both kinds
    // share one map, so a key template and a certificate template with the same triple overwrite
    // each other.
    newTb.append(CKA_CERTIFICATE_TYPE, keyAlgorithm);
    templates.put(key, newTb);
    return tb;
  }
  
  /**
   * {@inheritDoc}
   */
  public TemplateBuilder createCertificateTemplate(final Operation op, final long objectClass, final int keyAlgorithm) {
    return createCertificateTemplate(op, objectClass, keyAlgorithm, new TemplateBuilder());
  }

  /**
   * {@inheritDoc}
   */
  public void getAttributes(final Operation op, final long type, final int alg, final TemplateBuilder tb) {
    TemplateKey key = new TemplateKey(op, type, alg);
    if (Util.isDebug()) {
      Util.log(getClass().getName() + ".getAttributes(" + key + ")");
    }
    TemplateBuilder template = templates.get(key);
    // If nothing was registered for this triple, tb is left unchanged.
    if (template != null) {
      tb.append(template);
    }
  }
  
  /**
   * The template key.
   */
  private static final class TemplateKey {
    /** The operation for this key. */
    final Operation operation;
    /** The object class. */
    final long objectClass;
    /** The key algorithm. */
    final int keyAlgorithm;

    /**
     * The ctor.
     * 
     * @param operation the operation
     * @param objectClass the object class
     * @param keyAlgorithm the key algorithm
     */
    TemplateKey(final Operation operation, final long objectClass, final int keyAlgorithm) {
      this.operation = operation;
      this.objectClass = objectClass;
      this.keyAlgorithm = keyAlgorithm;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean equals(final Object obj) {
      if (this == obj) {
        return true;
      }

      if (!(obj instanceof TemplateKey)) {
        return false;
      }

      // Keys match only when operation, object class and algorithm all agree.
      TemplateKey other = (TemplateKey) obj;
      boolean match =
           operation.equals(other.operation)
        && objectClass == other.objectClass
        && keyAlgorithm == other.keyAlgorithm;
      return match;
    }
    
    /**
     * {@inheritDoc}
     */
    public int hashCode() {
      // Sums the field hashes, and the cast keeps only the low 32 bits of objectClass, so
      // 0x100000003L contributes 3. Equal keys still hash equally, because the same fields feed
      // equals.
      return operation.hashCode()
        + (int) objectClass
        + keyAlgorithm;
    }
    
    /**
     * {@inheritDoc}
     */
    public String toString() {
      // Used in the debug log lines, with both numbers printed in hex.
      return "TemplateKey("
          + operation + ", "
          + "0x" + Util.toHexLong(objectClass) + ", "
          + "0x" + Util.toHexInt(keyAlgorithm) + ")";
    }
  }
}
