/*
 * Collects parsed fields and rows in insertion order. The getters return the live lists, so
 * changes made by callers affect the store. verifyFields is an empty hook that subclasses
 * override.
 */
package by.peltelin.certstore.avstore;

import java.util.ArrayList;

import org.xml.sax.SAXException;

public class AvStoreXml
{
	private ArrayList<Field> fields = new ArrayList<Field>();
	private ArrayList<Row> rows = new ArrayList<Row>();
	
	public void addField(Field field) {
		fields.add(field);
	}
	
	public void addRow(Row row) {
		rows.add(row);
	}
	
	public ArrayList<Field> getFields() {
		return fields;
	}
	
	public ArrayList<Row> getRows() {
		return rows;
	}
	
	public void verifyFields() throws SAXException {}
}
