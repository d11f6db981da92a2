/*
 * Algorithm parameter spec that can also express itself as a PKCS#11 attribute template.
 */
package by.peltelin.crypto.pkcs11.provider;

import java.security.spec.AlgorithmParameterSpec;

interface Pkcs11Parameter
  extends AlgorithmParameterSpec
{
  public TemplateBuilder getCkTemplate();
}
