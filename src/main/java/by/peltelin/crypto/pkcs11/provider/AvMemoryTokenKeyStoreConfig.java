package by.peltelin.crypto.pkcs11.provider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import sun.security.util.Debug;

/**
 * The AvMemoryToken key store configuration.
 */
public class AvMemoryTokenKeyStoreConfig {
  /** The debug. */
  private static final Debug debug = Debug.getInstance("avmemorytoken");
  
  /** The properties. */
  private Properties props = new Properties();

  /** The content of the config. */
  private byte[] configBytes;
  
  /**
   * The default config.
   * 
   * @return the new default config object
   * @throws IOException when an IO error occurs
   */
  public static AvMemoryTokenKeyStoreConfig getDefault() throws IOException {
    AvMemoryTokenKeyStoreConfig config = new AvMemoryTokenKeyStoreConfig();
    config.load(new ByteArrayInputStream("Slots=2".getBytes()));
    
    return config;
  }
  
  /**
   * Loads the config.
   * 
   * @param is the input stream to load from
   * @throws IOException  when an IO error occurs
   */
  public void load(final InputStream is) throws IOException {
    if (debug != null) {
      debug.println("loading properties");
    }
    
    this.configBytes = readFromStream(is);
    props.load(new ByteArrayInputStream(configBytes));
    
    if (debug != null) {
      debug.println("properties loaded");
      for (Object element : props.keySet()) {
        String key = (String) element;
        debug.println(key + ": " + props.getProperty(key));
      }
    }
  }
  
  private byte[] readFromStream(InputStream is) throws IOException {
    byte[] buffer = new byte[1024];
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    
    for (;;) {
      int len = is.read(buffer);
      if (len < 0) {
        break;
      }
      os.write(buffer, 0, len);
    }
    
    return os.toByteArray();
  }
  
  /**
   * Returns the slot identifier
   * @return The slot identifier
   */
  public final long getSlotId() {
    long slotId = 1;
    if (props.containsKey("SlotId")) {
      String slotIdStr = props.getProperty("SlotId");
      try {
        slotId = Long.parseLong(slotIdStr);
      } catch (NumberFormatException e) {
        if (debug != null) {
          debug.println("wrong SlotId property given: " + slotIdStr);
          e.printStackTrace();
        }
      }
    }
    
    return slotId;
  }
  
  /**
   * Returns a newly constructed init parameter: the config bytes followed by a zero byte.
   * 
   * @return the init parameters to be used for C_INITIALIZE
   * @throws IOException when an IO error occurs
   */
  public final Object toInitParameter() throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    baos.write(configBytes);
    baos.write(0);
    byte[] paramBytes = baos.toByteArray();
    if (debug != null) {
      debug.println("init parameter value: " + ByteArrayUtil.toHexString(paramBytes));
    }
    return paramBytes;
  }
  
  public final byte[] getConfigBytes() {
    return configBytes;
  }
}
