/*
 * Holds the four descriptive attributes of one METADATA field as plain strings, width included,
 * with getters and setters and no parsing or checks.
 */
package by.peltelin.certstore.avstore;

/**
 * A FIELD of the avstore data packet's METADATA.
 */
public class Field
{
	/**
	 * Stays null until its setter is called, as do the other three fields.
	 */
	private String attrname;
	private String fieldtype;
	private String subtype;
	private String width;

	public String getAttrname() {
		return attrname;
	}

	public void setAttrname(String attrname) {
		this.attrname = attrname;
	}

	public String getFieldtype() {
		return fieldtype;
	}

	public void setFieldtype(String fieldtype) {
		this.fieldtype = fieldtype;
	}

	public String getSubtype() {
		return subtype;
	}

	public void setSubtype(String subtype) {
		this.subtype = subtype;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}
}
