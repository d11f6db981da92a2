/*
 * Downloads one MySQL blob in chunks with SUBSTRING queries and appends each chunk to a temporary
 * part file, so an interrupted download can resume from the bytes already saved. getBlob takes the
 * part file's length as the resume offset. chunkedMySqlFetch checks that file, fetches the
 * remaining chunks, compares the total with OCTET_LENGTH and returns a stream over the file.
 * getBlob then reads that stream fully and deletes the file. The queries and the part file name
 * all use tblIDValue, so getBlob must set it before anything else runs.
 */
package by.peltelin.certstore.db.jdbc;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.PreparedStatement;

/**
 * <p>
 * Title: MySQL database specific implementation of BLOB fetches's utility class
 * with saving of downloaded part of data to specified location (temporary file)
 * in case of failing.
 * </p>
 * For your database class should be rewritten according to its specific
 * requirements.
 * 
 */
public class MysqlExtBlobDownloader extends BlobDownloader {

    /**
     * Row ID of the current download, set by getBlob; the queries bind it and the part file name
     * includes it.
     */
    private String tblIDValue;

    public MysqlExtBlobDownloader (Connection theDbConnection) {
        super (theDbConnection);
    }

    public String getPathForTempPart () {
        return pathForTempPart;
    }

    public void setPathForTempPart (String pathForTempPart) {
        this.pathForTempPart = pathForTempPart;
        // Normalises the new path so that constructPartFileName can append the file name directly.
        setupTempPath ();
    }

    @Override
    public byte[] getBlob (String theIDValue) throws SQLException, IOException {
        tblIDValue = theIDValue;
        InputStream is;
        // Resume offset: the length of a part file left by an earlier failed call, or 0 if there
        // is none.
        long sz = getAlreadyDownlodedSize ();
        is = chunkedMySqlFetch (sz);
        byte[] val;
        // The finally block deletes the part file only once chunkedMySqlFetch has returned. An
        // exception inside the chunk loop leaves the saved part on disk for the next call.
        try {
            val = getInputStreamBytes (is);
        } finally {
            is.close ();
            File f = new File (constructPartFileName ());
            f.delete ();
        }
        return val;
    }

    /**
     * Chunk fetch straightly.
     * 
     * @param theAlreadyDownloadedSize
     *            if you download given blob part by part it must be the already
     *            downloaded part will be skipped (sequential fetch).
     * @return The fetched InputStream
     * @throws SQLException
     */
    protected InputStream chunkedMySqlFetch (long theAlreadyDownloadedSize)
            throws SQLException, IOException {
        long chunkSize = getChunkSize ();
        long real_blob_size = getBlobSize ();

        // check that we have part downloaded
        checkDownloadedPart (theAlreadyDownloadedSize);
        // Opened in append mode, so new chunks land after the bytes kept from an earlier call.
        FileOutputStream file = new FileOutputStream (constructPartFileName (),
                true);
        long full_sz;
        try {
            DataOutputStream out = new DataOutputStream (file);
            full_sz = theAlreadyDownloadedSize;
            // SUBSTRING positions are 1-based
            for (long i = theAlreadyDownloadedSize + 1; i < 0xFFFFFFF; i += chunkSize) {
                long sz = 0;
                long currentChunk = i;
                String query = "SELECT SUBSTRING(" + getBlobFieldName ()
                        + ", " + currentChunk + "," + chunkSize + ")"
                        + " FROM " + getTableName () + " WHERE "
                        + getIDFieldName () + "=?";
                PreparedStatement stmt = getDbConnection ().prepareStatement (query);
                stmt.setQueryTimeout (getTimeoutSeconds ());
                stmt.setString (1, tblIDValue);
                ResultSet rs = stmt.executeQuery ();
                try {
                    if (rs.next ()) {
                        Blob b = rs.getBlob (1);
                        byte[] part = getInputStreamBytes (b.getBinaryStream ());
                        out.write (part);
                        out.flush ();
                        // Counts the chunk's reported length, which is what gets compared with the
                        // blob size below.
                        sz = b.length ();
                        full_sz += sz;
                    } else
                        sz = 0;
                } finally {
                    rs.close ();
                    stmt.close ();
                }
                // A short chunk marks the end. If the blob length is an exact multiple of
                // chunkSize, one more query returns 0 bytes and the loop stops there.
                if (sz < chunkSize)
                    break;
            }
            out.flush ();
            out.close ();
        } finally {
            file.close ();
        }
        // A total that differs from OCTET_LENGTH removes the part file, so the next call starts
        // again from offset 0.
        if (real_blob_size != full_sz) {
            File f = new File (constructPartFileName ());
            f.delete ();
            throw new SQLException ("The blob was lost while downloading");
        }

        File f = new File (constructPartFileName ());
        return new FileInputStream (f);
    }

    /**
     * Returns 0 when no row matches the ID, which then fails the size check unless nothing was
     * fetched either.
     */
    protected int getBlobSize () throws SQLException {
        String query = "SELECT OCTET_LENGTH(" + getBlobFieldName () + ")"
                + " FROM " + getTableName () + " WHERE " + getIDFieldName ()
                + "=?";
        PreparedStatement stmt = getDbConnection ().prepareStatement (query);
        stmt.setQueryTimeout (getTimeoutSeconds ());
        stmt.setString (1, tblIDValue);
        ResultSet rs = stmt.executeQuery ();
        try {
            if (rs.next ())
                return rs.getInt (1);
        } finally {
            rs.close ();
            stmt.close ();
        }
        return 0;
    }

    /**
     * An empty path becomes the current directory, and a separator is added unless the path
     * already ends with one, so "tmp" becomes "tmp/" on Unix.
     */
    protected void setupTempPath () {
        if (pathForTempPart.length () == 0)
            pathForTempPart = ".";

        if ((pathForTempPart.lastIndexOf (File.separatorChar) != (pathForTempPart
                .length () - 1)))
            pathForTempPart += File.separatorChar;
    }

    /**
     * Reports 0 when no part file exists, so a fresh download starts at offset 0.
     */
    protected long getAlreadyDownlodedSize () {
        File f = new File (constructPartFileName ());
        if (!f.exists ())
            return 0;
        return f.length ();
    }

    protected String constructPartFileName () {
        setupTempPath ();
        return pathForTempPart + "blob.part." + getTableName () + "."
                + getBlobFieldName () + "." + tblIDValue + ".tmp";
    }

    /**
     * If the file is missing, a positive expected size is an error. A zero size creates an empty
     * file instead. The file's length must then match the expected size exactly.
     */
    protected void checkDownloadedPart (long thePreviousDownloadedSize)
            throws IOException {
        File f = new File (constructPartFileName ());
        if (!f.exists ()) {
            if (thePreviousDownloadedSize > 0)
                throw new IOException ("Downloded part not found.");
            else if (!f.createNewFile ())
                throw new IOException ("Downloded part already exists.");
        }
        if (getAlreadyDownlodedSize () != thePreviousDownloadedSize)
            throw new IOException ("Downloded part size differs.");
    }

    /**
     * @param is
     *            The input stream to read fully; it is closed afterwards.
     * @return The bytes read from the stream.
     * @throws IOException
     */
    protected byte[] getInputStreamBytes (InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream ();
        // Reads in 256 KiB blocks and collects them in memory.
        byte[] val = new byte[0x40000];
        int sz = 1;
        BufferedInputStream buf_in = new BufferedInputStream (is);
        try {
            // Stops when read returns -1 at end of stream; a read of 0 also ends the loop.
            while (sz > 0) {
                sz = buf_in.read (val);
                if (sz > 0)
                    os.write (val, 0, sz);
            }
        } finally {
            buf_in.close ();
        }
        return os.toByteArray ();
    }

    /**
     * Defaults to the current working directory until setPathForTempPart is called.
     */
    private String pathForTempPart = ".";
}
