/*
 * Tests the "AvDB" CertStore against live PostgreSQL and MySQL-compatible servers, and tests three
 * BlobDownloader implementations against the MySQL-compatible one. Each store test first rebuilds
 * the CERTMAIN, CERTBLOB and CERTNAME tables through fill, which writes every row through the two
 * insert helpers. It then asks the store for the CRLs that cover the holder's certificate. Next it
 * overwrites the blob of row 12 so that the CRL numbers have a gap, and expects a
 * CertStoreException. The blob test reads one certificate in 100-byte chunks and checks that a
 * part file left in the temp directory is resumed and then removed.
 */
package by.peltelin.certstore.db;

import static by.peltelin.certstore.TestPki.DAY;
import static by.peltelin.certstore.TestPki.HOUR;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import by.peltelin.certstore.MultipleX509CRLSelector;
import by.peltelin.certstore.TestPki;
import by.peltelin.certstore.db.jdbc.BlobDownloader;
import by.peltelin.certstore.db.jdbc.MysqlBlobDownloader;
import by.peltelin.certstore.db.jdbc.MysqlExtBlobDownloader;
import by.peltelin.certstore.db.jdbc.SimpleBlobDownloader;
import by.peltelin.certstore.db.util.AvX500Name;
import by.peltelin.crypto.AvPKIExtensions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sun.security.x509.X500Name;

/** Runs against the servers that .ci/run starts; skipped where CERTSTORE_PG_URL / CERTSTORE_MYSQL_URL are not set. */
class DatabaseCertStoreTest {

    /**
     * Both URLs are read once, when the class loads; null means the variable is unset, and
     * assumeTrue then skips the matching tests. The same URL reaches both DriverManager and the
     * store parameters, so the test and the store name one database.
     */
    private static final String PG = System.getenv("CERTSTORE_PG_URL"), MYSQL = System.getenv("CERTSTORE_MYSQL_URL");

    /**
     * JUnit gives each test a fresh temporary directory; only the blob test uses it, as the place
     * for the extended downloader's part files.
     */
    @TempDir
    Path dir;

    /**
     * Supplies the CA, AA and holder certificates, the CRL factory and the reference time now that
     * every date below is measured from.
     */
    private final TestPki pki = TestPki.get();

    /**
     * The pki field's initializer runs inside this constructor, so any checked exception it throws
     * has to be declared here.
     */
    DatabaseCertStoreTest() throws Exception {
    }

    /**
     * Creates the CA database's tables holding the CA certificate (CertID 1), its renewal under another key from
     * after the current CRL (2; the AA's certificate stands in for it) and three CRLs of the CA: an old one (10), the
     * current one (11, returned) and the next one, not yet in force, with the NMC CRL number (12).
     */
    private X509CRL fill(Connection c, String blobColumn, String timeType) throws Exception {
        // Dropping and recreating the tables makes each run start from exactly the rows below,
        // whatever an earlier run left behind.
        try (Statement s = c.createStatement()) {
            for (String table : List.of("CERTMAIN", "CERTBLOB", "CERTNAME")) {
                s.execute("DROP TABLE IF EXISTS " + table);
            }
            // The column types are spliced into the DDL so that one method serves both dialects,
            // e.g. "Blob bytea" with "timestamp", or "`Blob` longblob" with "datetime".
            s.execute("CREATE TABLE CERTMAIN (CertID int, CertType int, IssuerID int, SubjectID int, NotBefore "
                    + timeType + ", NotAfter " + timeType + ")");
            s.execute("CREATE TABLE CERTBLOB (CertID int, " + blobColumn + ")");
            s.execute("CREATE TABLE CERTNAME (NameID int, CName varchar(255))");
        }
        // Name row 1 is the CA's subject as rendered by AvX500Name; insert hardcodes both IssuerID
        // and SubjectID as 1, so every row points at this name.
        try (PreparedStatement s = c.prepareStatement("INSERT INTO CERTNAME VALUES (1, ?)")) {
            s.setString(1, new AvX500Name(X500Name.asX500Name(pki.ca.getSubjectX500Principal())).toString());
            s.executeUpdate();
        }
        // Worked times: the current CRL runs from now-1h to now+1d, the renewal starts at
        // now+30min (after that CRL's thisUpdate), CRL 10 ended a day ago, and CRL 12 starts in an
        // hour.
        long now = pki.now.getTime();
        X509CRL current = pki.crl(Extension.cRLNumber, 2, new Date(now - HOUR), new Date(now + DAY));
        // The second argument goes into CertType: the two certificates get 1, the old and next
        // CRLs get 2, and the current CRL gets 12.
        insert(c, 1, 1, pki.ca.getNotBefore(), pki.ca.getNotAfter(), pki.ca.getEncoded());
        insert(c, 2, 1, new Date(now + HOUR / 2), pki.ca.getNotAfter(), pki.aa.getEncoded());
        insert(c, 10, 2, pki.crl(Extension.cRLNumber, 1, new Date(now - 3 * DAY), new Date(now - DAY)));
        insert(c, 11, 12, current);
        // The next CRL carries its number 3 under the extension OID from
        // AvPKIExtensions.NmcCrlNumberId, not under the standard cRLNumber extension.
        ASN1ObjectIdentifier nmc = new ASN1ObjectIdentifier(AvPKIExtensions.NmcCrlNumberId.toString());
        insert(c, 12, 2, pki.crl(nmc, 3, new Date(now + HOUR), new Date(now + 2 * DAY)));
        return current;
    }

    /**
     * The CRL's thisUpdate and nextUpdate become NotBefore and NotAfter, so the CRL must carry a
     * nextUpdate, because its getTime() is called.
     */
    private static void insert(Connection c, int id, int type, X509CRL crl) throws Exception {
        insert(c, id, type, crl.getThisUpdate(), crl.getNextUpdate(), crl.getEncoded());
    }

    /**
     * Writes one CERTMAIN row and one CERTBLOB row under the same id, converting each Date to a
     * SQL Timestamp through its millisecond value.
     */
    private static void insert(Connection c, int id, int type, Date from, Date to, byte[] blob) throws Exception {
        try (PreparedStatement m = c.prepareStatement("INSERT INTO CERTMAIN VALUES (?, ?, 1, 1, ?, ?)");
                PreparedStatement b = c.prepareStatement("INSERT INTO CERTBLOB VALUES (?, ?)")) {
            m.setInt(1, id);
            m.setInt(2, type);
            m.setTimestamp(3, new Timestamp(from.getTime()));
            m.setTimestamp(4, new Timestamp(to.getTime()));
            m.executeUpdate();
            b.setInt(1, id);
            b.setBytes(2, blob);
            b.executeUpdate();
        }
    }

    private void storeReturnsTheCurrentCrl(String url, DatabaseCertStoreParameters params, String blobColumn,
            String timeType) throws Exception {
        try (Connection c = DriverManager.getConnection(url)) {
            X509CRL current = fill(c, blobColumn, timeType);
            // The params name the same URL as c, so the store is expected to see the rows that
            // fill has just written.
            CertStore store = CertStore.getInstance("AvDB", params, TestPki.provider());
            X509CRLSelector byCert = new X509CRLSelector();
            // This selector asks for CRLs relevant to the holder's certificate: CRL 10 has expired
            // and CRL 12 is not yet in force, so only CRL 11 is expected back.
            byCert.setCertificateChecking(pki.holder);
            // Copying the result into a List makes the check demand exactly one element, equal to
            // the current CRL.
            assertEquals(List.of(current), new ArrayList<>(store.getCRLs(byCert)));

            // This CRL is numbered 4 under the standard cRLNumber; once it replaces row 12, no
            // stored CRL follows the current number 2, and the exception message below names that
            // gap.
            X509CRL gap = pki.crl(Extension.cRLNumber, 4, new Date(pki.now.getTime() + HOUR), new Date(pki.now.getTime() + 2 * DAY));
            // split(" ")[0] takes the column name from its definition, giving "Blob" or "`Blob`"
            // with its backticks kept for the MySQL dialect.
            try (PreparedStatement s = c.prepareStatement("UPDATE CERTBLOB SET " + blobColumn.split(" ")[0] + "=? WHERE CertID=12")) {
                s.setBytes(1, gap.getEncoded());
                s.executeUpdate();
            }
            MultipleX509CRLSelector any = new MultipleX509CRLSelector();
            any.add(byCert);
            CertStoreException e = assertThrows(CertStoreException.class, () -> store.getCRLs(any));
            assertEquals("could not find actual CRL: database is missing CRL with next CRLNumber", e.getMessage());
            // A selector of a plain anonymous CRLSelector type is expected to fail too; clone
            // returns this because the class holds no state.
            assertThrows(CertStoreException.class, () -> store.getCRLs(new CRLSelector() {
                public boolean match(CRL crl) {
                    return true;
                }

                public Object clone() {
                    return this;
                }
            }));
        }
    }

    @Test
    void postgresqlStoreReturnsTheCurrentCrl() throws Exception {
        // assumeTrue reports the test as skipped, not failed, when the URL is absent.
        assumeTrue(PG != null, "CERTSTORE_PG_URL is not set");
        // Unlike the MySQL case, this one passes the driver class name explicitly and uses the
        // constructor that takes -1 as its first argument.
        storeReturnsTheCurrentCrl(PG, new DatabaseCertStoreParameters(-1, "org.postgresql.Driver", PG, null, null),
                "Blob bytea", "timestamp");
    }

    @Test
    void mariadbStoreReturnsTheCurrentCrl() throws Exception {
        assumeTrue(MYSQL != null, "CERTSTORE_MYSQL_URL is not set");
        storeReturnsTheCurrentCrl(MYSQL, new DatabaseCertStoreParameters(DatabaseCertStoreParameters.DBT_MYSQL, MYSQL, null, null),
                "`Blob` longblob", "datetime");
    }

    @Test
    void blobDownloadersFetchABlobInChunksAndResumeAPart() throws Exception {
        assumeTrue(MYSQL != null, "CERTSTORE_MYSQL_URL is not set");
        try (Connection c = DriverManager.getConnection(MYSQL)) {
            // fill is called only to create CERTBLOB with a longblob column and to put the CA
            // certificate under CertID 1.
            fill(c, "`Blob` longblob", "datetime");
            byte[] blob = pki.ca.getEncoded();
            MysqlExtBlobDownloader ext = new MysqlExtBlobDownloader(c);
            ext.setPathForTempPart(dir.toString());
            for (BlobDownloader d : List.of(new SimpleBlobDownloader(c), new MysqlBlobDownloader(c), ext)) {
                d.setTableName("CERTBLOB");
                // The blob field is given qualified by its table; this exact string reappears in
                // the part file's name below.
                d.setBlobFieldName("CERTBLOB.Blob");
                d.setIDFieldName("CertID");
                // With 100-byte chunks, any blob longer than 100 bytes needs more than one fetch,
                // so the chunked path is exercised.
                d.setChunkSize(100);
                assertArrayEquals(blob, d.getBlob("1"), d.getClass().getSimpleName());
            }
            // The name is "blob.part." + table + "." + blob field + "." + id + ".tmp", i.e.
            // CERTBLOB, CERTBLOB.Blob and 1.
            Path part = dir.resolve("blob.part.CERTBLOB.CERTBLOB.Blob.1.tmp");
            // 150 bytes is one and a half chunks written in advance: ext must finish the blob from
            // this part and delete the file once it succeeds.
            Files.write(part, Arrays.copyOf(blob, 150));
            assertArrayEquals(blob, ext.getBlob("1"));
            assertFalse(Files.exists(part));
        }
    }
}
