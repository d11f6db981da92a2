package by.peltelin.certstore.db.jdbc;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * <p>
 * Title: JDBC Utilities
 * </p>
 * 
 */
public class Utilities {
    private static final int BLOB_SEGMENT = 32768; // maximum number of bytes to
                                                   // read

    /**
     * This function returns whether the specified column is a blob field (and
     * thus an InputStream must be used to retrieve the value) or not.
     * This implementation assumes that the column name is valid.
     * @param aSet the current ResultSet.
     * @param aColumnName the name of the column to check.
     * @return true if the column must be treated as a binary stream; false
     * otherwise.
     */
    public static boolean isBlobField(ResultSet aSet, String aColumnName)
            throws SQLException
    {
        ResultSetMetaData rmd = aSet.getMetaData();
        int ind = aSet.findColumn(aColumnName);
        int f_type = rmd.getColumnType(ind);

        if( f_type != Types.BINARY && f_type != Types.VARBINARY &&
            f_type != Types.LONGVARBINARY && f_type != Types.BLOB &&
            f_type != Types.CLOB )
        {
            return false;
        }
        return true;
    }

    /**
     * This function returns the contents of the given column as an array of
     * bytes, whether that column involves a stream or simple type.
     * This implementation assumes that the column name is valid.
     * @param aColumnName the name of the column from which to read bytes.
     * @param aSet the current ResultSet.
     * @return array of read bytes, or null if the value is SQL NULL.
     */
    public static byte[] retrieveBlob(String aColumnName, ResultSet aSet)
            throws IOException, SQLException
    {
        if (!isBlobField(aSet, aColumnName))
        {
            String val = aSet.getString(aColumnName);
            if (val == null)
                return null;
            return val.getBytes();
        }

        byte[] data = null;

        byte[] binData = new byte[BLOB_SEGMENT];
        int bytesRead = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(BLOB_SEGMENT);
        BufferedInputStream bis =
                new BufferedInputStream(aSet.getBinaryStream(aColumnName));
        if (!aSet.wasNull())
        {
            while ((bytesRead = bis.read(binData, 0, binData.length)) != -1)
            {
                baos.write(binData, 0, bytesRead);
            }
            data = baos.toByteArray();
        }
        bis.close();
        baos.close();
        return data;
    }
}
