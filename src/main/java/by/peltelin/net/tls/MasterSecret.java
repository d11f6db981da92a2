/*
 * Wraps a BelPRDSecureRandom seeded from a key and initial data, and fills caller arrays with its
 * output.
 */
package by.peltelin.net.tls;

import by.peltelin.crypto.avcryptj.BelPRDParam;
import by.peltelin.crypto.avcryptj.BelPRDSecureRandom;

class MasterSecret {
  private BelPRDSecureRandom random;

  /**
   * Seeds the pseudo-random generator with the given key and initial data.
   */
  MasterSecret(byte[] key, byte[] randomData) {
    final BelPRDParam param = new BelPRDParam(key, randomData);
    random = new BelPRDSecureRandom();
    random.setParam(param);
  }

  public void generate(byte[] bytes) {
    random.nextBytes(bytes);
  }

  /**
   * The extra input is set on the shared generator before any bytes are drawn.
   */
  public void generate(byte[] bytes, byte[] extraData) {
    random.setExtraInputData(extraData);
    random.nextBytes(bytes);
  }
}
