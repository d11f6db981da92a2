package by.peltelin.certstore.db.jdbc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * <p>
 * Title: Implementation of the utility class to download of the data stored in BLOB
 * field. Implementation of fetch method depends for each data access interface:
 * JDBC/ADO/ODBC/ODBC for .NET and must be adapted for each database management
 * system
 * </p>
 * 
 */
public abstract class BlobDownloader {

    public static final int DEFAULT_CHUNK_BYTES = 0x10000;

    protected BlobDownloader (Connection theDbConnection) {
        DbConnection = theDbConnection;
    }

    /**
     * @param theIDValue
     *            The value of the key field of table row that we want to get
     *            BLOB data from.
     * @return The bytes of BLOB field data.
     * @throws SQLException
     */
    public abstract byte[] getBlob (String theIDValue) throws SQLException,
            IOException;

    /**
     * @return Current value of field that keeps the BLOB data.
     */
    public String getBlobFieldName () {
        return BlobFieldName;
    }

    /**
     * @param blobFieldName
     *            Set name of field that keeps the BLOB data.
     */
    public void setBlobFieldName (String blobFieldName) {
        BlobFieldName = blobFieldName;
    }

    /**
     * @return Fetch's chunk size that was set for current downloader class.
     */
    public long getChunkSize () {
        return ChunkSize;
    }

    /**
     * @param chunkSize
     *            Chunk size used by downloading of BLOB data.
     */
    public void setChunkSize (long chunkSize) {
        ChunkSize = chunkSize;
    }

    /**
     * @return Current database connection that is used for BLOB data download.
     */
    public Connection getDbConnection () {
        return DbConnection;
    }

    /**
     * @param dbConnection
     *            The connection to the database that is used for BLOB data
     *            download.
     */
    public void setDbConnection (Connection dbConnection) {
        DbConnection = dbConnection;
    }

    /**
     * @return The name of the key field of table row that we want to get
     *         BLOB data from.
     */
    public String getIDFieldName () {
        return IDFieldName;
    }

    /**
     * @param fieldName
     *            The name of the key field of table row that we want to get
     *            BLOB data from.
     */
    public void setIDFieldName (String fieldName) {
        IDFieldName = fieldName;
    }

    /**
     * @return Current value of table's name where the row with keep the BLOB
     *         data exists.
     */
    public String getTableName () {
        return TableName;
    }

    /**
     * @param tableName
     *            The name of the table where the BLOB field keeps way big
     *            data.
     */
    public void setTableName (String tableName) {
        TableName = tableName;
    }

    protected long toKilobytes (long theBytes) {
        return theBytes / 1024;
    }

    /**
     * @return Seconds of query timeout for BLOB data fetch.
     */
    public int getTimeoutSeconds () {
        return TimeoutSeconds;
    }

    /**
     * @param timeoutSeconds
     *            The seconds of query timeout for BLOB data fetch. Zero means
     *            no limit.
     */
    public void setTimeoutSeconds (int timeoutSeconds) {
        TimeoutSeconds = timeoutSeconds;
    }

    private Connection DbConnection = null;
    private String TableName;
    private String BlobFieldName;
    private String IDFieldName;
    private int TimeoutSeconds = 0;
    private long ChunkSize = DEFAULT_CHUNK_BYTES;
}
