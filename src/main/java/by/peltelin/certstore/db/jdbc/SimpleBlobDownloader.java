package by.peltelin.certstore.db.jdbc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * <p>
 * Title: Implemenatation of BLOB fetches's utility class
 * </p>
 * <p>
 * Description: Simple simplest implementation of class. For effective process
 * of downloading complicated implementations must be used.
 * </p>
 * 
 */
public class SimpleBlobDownloader extends BlobDownloader {

    public SimpleBlobDownloader (Connection theDbConnection) {
        super (theDbConnection);
    }

    /**
     * Standard BLOB fetch.
     * 
     * @throws SQLException
     */
    @Override
    public byte[] getBlob (String theIDValue) throws SQLException, IOException {
        PreparedStatement stmt = getDbConnection ().prepareStatement (
                "select " + getBlobFieldName () + " from " + getTableName ()
                        + " where " + getIDFieldName () + "=?");
        stmt.setString (1, theIDValue);
        ResultSet body = stmt.executeQuery ();
        byte[] value;
        try {
            if (body.next ())
                value = Utilities.retrieveBlob (getBlobFieldName (), body);
            else
                value = new byte[0];
        } finally {
            body.close ();
            stmt.close ();
        }
        return value;
    }
}
