/*
 * Filters rows as they are added during parsing. A row is kept when its CertType attribute equals
 * one of the numeric object-type constants, or, when no type is set, when an Acceptor callback
 * accepts it.
 */
package by.peltelin.certstore.avstore;

public class AvStoreFilteredXml extends AvStoreVerifiedXml
{
	public static final int ObjCert = 1;
	public static final int ObjCRL = 2;
	public static final int ObjCTL = 3;
	public static final int ObjRequest = 4;
	public static final int ObjRARequest = 5;
	public static final int ObjRenewRequest = 6;
	public static final int ObjARequest = 7;
	public static final int ObjARARequest = 8;
	public static final int ObjACert = 9;
	
	private int objType;
	private Acceptor acceptor;

	public AvStoreFilteredXml(int objType )
	{
		this.objType = objType;
	}
	public AvStoreFilteredXml(Acceptor acceptor)
	{
		this.objType = 0;
		this.acceptor = acceptor;
	}
	
	@Override
	public void addRow(Row row)
	{
		if(acceptRow(row))
			super.addRow(row);
	}
	
	/**
	 * A non-zero type always wins over the acceptor; with type 0 and no acceptor, as from the
	 * first constructor given 0, every row is dropped.
	 */
	private boolean acceptRow(Row row)
	{
		if(objType != 0)
		{
			// A non-numeric CertType makes parseInt throw NumberFormatException, which escapes
			// from addRow.
			return Integer.parseInt(row.getAttribute("CertType")) == objType;
		}
		else if(acceptor != null)
			return acceptor.acceptRow(row);
		else
			return false;
	}
	
	public interface Acceptor {
		boolean acceptRow(Row row);
	}
}
