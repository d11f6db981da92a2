package by.peltelin.crypto.provider;

import java.io.Serializable;

import javax.security.auth.callback.Callback;

/**
 * The CallbackHandler can use this callback to prompt the user for a virtual slot number for the application.
 * 
 */
public class Pkcs11VirtualSlotCallback implements Callback, Serializable {

	private static final long serialVersionUID = 4152706041504469614L;

	/**
	 * @serial
	 */
	private String prompt;

	/**
	 * @serial
	 */
	private int virtualSlotId;

	/**
	 * Construct a Pkcs11VirtualSlotCallback with a prompt dialog.
	 * 
	 * @param prompt
	 *            prompt for slot number.
	 */
	public Pkcs11VirtualSlotCallback(String prompt) {
		this.prompt = prompt;
	}

	/**
	 * Get the prompt.
	 * 
	 * @return prompt.
	 */
	public String getPrompt() {
		return prompt;
	}

	/**
	 * Set the slot ID.
	 * 
	 * @param slotId
	 *            slot ID.
	 */
	public void setVirtualSlotId(int slotId) {
		this.virtualSlotId = slotId;
	}

	/**
	 * Get the slot ID.
	 * 
	 * @return slot ID.
	 */
	public int getVirtualSlotId() {
		return virtualSlotId;
	}
}
