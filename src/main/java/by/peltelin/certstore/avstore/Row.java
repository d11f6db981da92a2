package by.peltelin.certstore.avstore;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A ROW of the avstore data packet: its attributes by name.
 */
public class Row
{
	private Map<String, String> attributes = new LinkedHashMap<String, String>();

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}
}
