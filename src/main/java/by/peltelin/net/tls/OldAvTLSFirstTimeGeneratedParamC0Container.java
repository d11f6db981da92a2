/*
 * Gives KeyMaterialCalculator the ParamC0 bytes held by a session's pre-master secret.
 */
package by.peltelin.net.tls;

public interface OldAvTLSFirstTimeGeneratedParamC0Container {

  byte[] getParamC0();
}
