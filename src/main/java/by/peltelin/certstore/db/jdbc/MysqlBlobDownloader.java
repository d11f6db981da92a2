/*
 * Reads one BLOB value in pieces by running a separate SUBSTRING query for each chunk of bytes.
 * The chunk streams are joined in offset order into a single stream, and getBlob drains that
 * stream into a byte array. The table, BLOB field and key field names come from the base class
 * setters, so they must be set before any fetch.
 */
package by.peltelin.certstore.db.jdbc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.PreparedStatement;
import java.util.Vector;

/**
 * <p>
 * Title: MySql database specific implementation of BLOB fetches's utility class
 * </p>
 * For your database class should be rewritten according to its specific
 * requirements.
 * 
 */
public class MysqlBlobDownloader extends BlobDownloader {

    public MysqlBlobDownloader (Connection theDbConnection) {
        super (theDbConnection);
    }

    @Override
    public byte[] getBlob (String theIDValue) throws SQLException, IOException {
        // Reads the joined stream one byte at a time until it returns -1; a key with no matching
        // row yields an empty array.
        InputStream is = chunkedMySqlFetch (theIDValue);
        ByteArrayOutputStream os = new ByteArrayOutputStream ();
        for (int c = is.read (); c >= 0; c = is.read ())
            os.write (c);
        byte[] v = os.toByteArray ();
        return v;
    }

    /**
     * Chunk fetch straightly.
     * 
     * @param theIDValue
     *            The BLOB data key field's value for query.
     * @return The fetched InputStream
     * @throws SQLException
     */
    protected InputStream chunkedMySqlFetch (String theIDValue)
            throws SQLException, IOException {
        long chunkSize = getChunkSize ();
        Vector<InputStream> v = new Vector<InputStream> ();
        long full_sz = 0;
        // SUBSTRING positions are 1-based
        for (long i = 1; i < 0xFFFFFFF; i += chunkSize) {
            long sz = 0;
            long currentChunk = i;
            // Table and field names are placed directly into the SQL text; only the key value is
            // bound as a parameter.
            String query = "SELECT SUBSTRING(" + getBlobFieldName () + ", "
                    + currentChunk + "," + chunkSize + ")" + " FROM "
                    + getTableName () + " WHERE " + getIDFieldName () + "=?";
            PreparedStatement stmt = getDbConnection ().prepareStatement (query);
            stmt.setQueryTimeout (getTimeoutSeconds ());
            stmt.setString (1, theIDValue);
            ResultSet rs = stmt.executeQuery ();
            try {
                if (rs.next ()) {
                    Blob b = rs.getBlob (1);
                    // Streams are added in query order, so the joined stream returns the chunks in
                    // offset order.
                    v.add (b.getBinaryStream ());
                    sz = b.length ();
                    full_sz += sz;
                } else
                    sz = 0;
            } finally {
                rs.close ();
                stmt.close ();
            }
            // With chunk size 65536 and a 100000-byte value, the first query returns 65536 bytes
            // and the second (from position 65537) returns 34464, which is less than the chunk
            // size, so the loop stops. A missing row or a zero-length chunk also stops it.
            if (sz < chunkSize)
                break;
        }
        // An empty vector produces a stream that is already at its end.
        SequenceInputStream is = new SequenceInputStream (v.elements ());
        return is;
    }
}
