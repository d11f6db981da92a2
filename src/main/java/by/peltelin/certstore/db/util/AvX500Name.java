/*
 * Models an X.500 distinguished name as a list of name/value/OID attributes in a fixed display
 * order. It reads the attributes from an X500Name, a parsed string or a ready map keyed by OID
 * string. sort() fills the list once per instance, putting the eight known OIDs in the positions
 * given by `order` and then any other OIDs sorted by OID text. The two static tables map short
 * names to OIDs and back, and getNameByOid uses them to label each attribute. toString joins the
 * attributes back into a comma-separated name, quoting values that need it.
 */
package by.peltelin.certstore.db.util;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import sun.security.x509.AVA;
import sun.security.x509.RDN;
import sun.security.x509.X500Name;

/**
 * X.500 name with its attributes kept in a fixed order.
 */
public class AvX500Name {
	public static final String UNDEFINED_NAME = "UNDEFINED";
	public static final String OID_SYM = "OID.";

	/**
	 * Reverse of knownNamesTable: OID string to short name, filled by the static block below.
	 */
	public static final HashMap knownOidsTable = new HashMap();
	public static final HashMap knownNamesTable = new HashMap();
	public static final String[] table = {
		"CN=2.5.4.3",
		"L=2.5.4.7",
		"ST=2.5.4.8",
		"O=2.5.4.10",
		"OU=2.5.4.11",
		"C=2.5.4.6",
		"STREET=2.5.4.9",
		"EMAIL=1.2.840.113549.1.9.1"
	};
	
	/**
	 * Display order for known names; every name in `table` appears here, so indexOf in sort()
	 * never returns -1 for a known OID.
	 */
	public static final String[] order = {
		"CN", "EMAIL", "OU", "O", "STREET", "L", "ST", "C"
	};
	
	/**
	 * A value containing any of these characters is quoted by OIDInfo.escape.
	 */
	public static final String specialCharacters = ",+=\r\n<>#;\"";
	
	static {
		for (int i = 0; i < table.length; i++) {
			String [] keys = table[i].split("=");
			knownNamesTable.put(keys[0], keys[1]);
			knownOidsTable.put(keys[1], keys[0]);
		}
	}	
		
	/**
	 * Holds OIDInfo objects in their final order; sort() only appends to it.
	 */
	private Vector attributes = new Vector();
	
	public AvX500Name(X500Name name) {	
		HashMap unsorted = new HashMap();			
		// Only the first AVA of each RDN is kept, and a repeated OID replaces the earlier value in
		// the map.
		Iterator i = name.rdns().iterator();
		while (i.hasNext()) {
	        RDN next = (RDN)i.next();
	        Iterator k = next.avas().iterator();
			if (k.hasNext()) {
	        	AVA ava = (AVA) k.next();
	        	unsorted.put(ava.getObjectIdentifier().toString(), ava.getValueString());	        	
			}	        	
		}
		sort(unsorted);
	}

	/**
	 * sort() removes each known OID from the passed map, so afterwards the caller's map holds only
	 * the unrecognised OIDs.
	 */
	public AvX500Name(HashMap unsorted) {	
		sort(unsorted);
	}

	public AvX500Name(String name) throws IOException {
		// The replacement collapses each pair of double quotes into a single quote, undoing the
		// doubling that OIDInfo.escape applies, before the JDK parser reads the name.
		this(new X500Name(name.replaceAll("\"\"", "\\\"")));
	}
	public Vector getAttributes() {
		return attributes;
	}
	
	private void sort(HashMap unsorted) {	
		Vector intermediateVector = new Vector();
		intermediateVector.setSize(order.length);
		List theOrder = Arrays.asList(order);
		// Iterates over a copy so that known keys can be removed from `unsorted` without
		// disturbing the iterator.
		HashMap clone = (HashMap) unsorted.clone();
		Iterator k = clone.keySet().iterator();
		while (k.hasNext()) {
			String key = (String) k.next();
			String value = (String) clone.get(key);
			if (knownOidsTable.containsKey(key)) {
				String oidName = getNameByOid(key);
				intermediateVector.set(theOrder.indexOf(oidName), new OIDInfo(oidName, value, key));
				unsorted.remove(key);
			}	
		}
		
		Iterator m = intermediateVector.iterator();
		while (m.hasNext()) {
			OIDInfo next = (OIDInfo) m.next(); 
			if (next != null) {
				attributes.add(next);
			}
		}
		
		Object[] keys = unsorted.keySet().toArray();		
		Arrays.sort(keys);
		for (int i = 0; i < keys.length; i++) {
			String key = (String) keys[i];
			attributes.add(new OIDInfo(getNameByOid(key), (String) unsorted.get(key), key));
		}
	}
	
	public static String getNameByOid(String oid) {
		// Unknown OIDs are labelled with the "OID." prefix, e.g. "OID.2.5.4.5".
		return (String) (knownOidsTable.containsKey(oid) ? knownOidsTable.get(oid) : OID_SYM + oid);
	}
	
	/**
	 * Matches case-insensitively and returns the first hit, or null when there is none. Unknown
	 * attributes must be looked up by their "OID.x" label.
	 */
	public OIDInfo getAttributeByName(String name) {
		Iterator i = attributes.iterator();
		while (i.hasNext()) {
			OIDInfo attr = (OIDInfo) i.next();
			if (attr.getName().equalsIgnoreCase(name)) {
				return attr;
			}
		}
		return null;
	}
	
	@Override
	public final String toString() {
		String result = "";
		Iterator i = attributes.iterator();
		while (i.hasNext()) {
			result += i.next().toString() + ", ";
		}
		if (result.length() == 0) {
			return result;
		}
		// Drops the trailing ", " left by the loop. An empty attribute list returns "" above.
		return result.substring(0, result.length() - 2);
	}
	
	public static class OIDInfo {
		private String name = null;
		private String value = null;
		private String oid = null;

		public OIDInfo(String name, String value, String oid) {
			this.name = name;
			this.value = value;
			this.oid = oid;
		}
		
		public String getName() {
			return name;
		}
		
		public String getValue() {
			return value;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public void setValue(String value) {
			this.value = value;
		}		
		
		@Override
		public String toString() {
			return name + "=" + escape(value);
		}

		public String getOid() {
			return oid;
		}
		public void setOid(String oid) {
			this.oid = oid;
		}
		
		private String escape(String unescapedString) {
			if (hasSpecialChars(unescapedString)) {
				// Wraps the value in quotes and doubles any inner quote, so a,b becomes "a,b".
				return "\"" + unescapedString.replaceAll("\"", "\"\"") + "\"";
			}
			return unescapedString;
		}
		
		private boolean hasSpecialChars(String unescapedString) {
			for (int i = 0; i < specialCharacters.length(); i++) {
				if (unescapedString.indexOf(specialCharacters.charAt(i)) >= 0) {
					return true;
				}
			}
			// Leading or trailing whitespace also forces quoting, so " x" is written with quotes.
			return (unescapedString.length() != unescapedString.trim()
					.length());
		}
	}
}
