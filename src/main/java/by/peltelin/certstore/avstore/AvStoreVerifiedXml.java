/*
 * Keeps verifyFields as a no-op that never throws.
 */
package by.peltelin.certstore.avstore;

import org.xml.sax.SAXException;

public class AvStoreVerifiedXml extends AvStoreXml
{
	@Override
	public void verifyFields() throws SAXException {}
}
