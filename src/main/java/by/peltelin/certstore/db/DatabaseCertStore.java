/*
 * Serves X.509 CRLs from a relational database through the JCA CertStore SPI, while certificate
 * lookups always return an empty collection. engineGetCRLs takes one X509CRLSelector or a
 * MultipleX509CRLSelector and turns each selector into a parameterized query over CERTMAIN,
 * CERTBLOB and optionally CERTNAME. It parses each returned blob as a CRL and keeps those the
 * selector matches. When a selector names a certificate to check, it keeps only the first match in
 * descending NotBefore order, after ensureCRLIsActual checks the CRL's successor and signature. A
 * single JDBC connection is opened on demand, shared by all queries of one call and closed when
 * engineGetCRLs returns.
 */
package by.peltelin.certstore.db;

import by.peltelin.certstore.MultipleX509CRLSelector;
import by.peltelin.certstore.Util;
import by.peltelin.certstore.db.jdbc.JDBCConnection;
import by.peltelin.certstore.db.jdbc.Utilities;
import by.peltelin.certstore.db.util.AvX500Name;
import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.x509.extensions.CRLNumberExtension;
import by.peltelin.crypto.x509.extensions.ExtensionFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.ConnectException;
import java.security.cert.CRLException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import sun.security.util.ObjectIdentifier;
import sun.security.x509.Extension;
import sun.security.x509.PKIXExtensions;
import sun.security.x509.X500Name;

public class DatabaseCertStore extends java.security.cert.CertStoreSpi {

	/**
	 * SimpleDateFormat is not thread-safe, so getDate formats under a lock on this shared
	 * instance; the text is the date parameter for databases other than Oracle.
	 */
	private static final SimpleDateFormat SDF = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * Built from the driver, URL and credentials in the parameters; it opens connections and also
	 * reports whether the target is Oracle, which decides how dates are bound.
	 */
	private JDBCConnection jdbcConnection;

	/**
	 * Set on first use by getConnection and reset to null by close, so the next query after a call
	 * reopens it.
	 */
	private Connection connection;

	public DatabaseCertStore(java.security.cert.CertStoreParameters certstoreparameters)
			throws java.security.InvalidAlgorithmParameterException {
		super(certstoreparameters);
		if (Util.isDebug()) {
			Util.log(Util.getClassName(this) + ".new(" + certstoreparameters + ")");
		}
		// Any other parameter type is rejected before a JDBCConnection is built.
		if (!(certstoreparameters instanceof DatabaseCertStoreParameters)) {
			throw new java.security.InvalidAlgorithmParameterException(
					"Parameter must be a by.peltelin.store.db.DatabaseCertStoreException instance.");
		}
		DatabaseCertStoreParameters params = (DatabaseCertStoreParameters) certstoreparameters;
		jdbcConnection = new JDBCConnection(params.getDriver(), params.getUrl(), params.getUser(),
				params.getPassword());
	}

	/**
	 * Synchronized because every call opens the shared connection field on demand and closes it in
	 * finally, so calls must not interleave.
	 */
	@Override
	public synchronized java.util.Collection<X509CRL> engineGetCRLs(
			java.security.cert.CRLSelector selector)
			throws java.security.cert.CertStoreException {
		if (Util.isDebug()) {
			Util.log(Util.getClassName(this) + ".engineGetCRLs(" + Util.getClassName(selector) + ")");
		}
		try {
			// The linked set keeps the first-seen order and drops a CRL returned again by another
			// selector of a MultipleX509CRLSelector.
			java.util.Set<X509CRL> result = new java.util.LinkedHashSet<X509CRL>();
			if (selector instanceof X509CRLSelector) {
				X509CRLSelector xselector = (X509CRLSelector) selector;
				result.addAll(getCRLs(xselector));
			} else if (selector instanceof MultipleX509CRLSelector) {
				MultipleX509CRLSelector mselector = (MultipleX509CRLSelector) selector;
				for (@SuppressWarnings("rawtypes")
				java.util.Iterator i = mselector.iterator(); i.hasNext();) {
					X509CRLSelector xselector = (X509CRLSelector) i.next();
					result.addAll(getCRLs(xselector));
				}
			} else {
				throw new java.security.cert.CertStoreException(
					"only java.security.cert.X509CRLSelector or by.peltelin.certstore.MultipleX509CRLSelector supported");
			}
			if (Util.isDebug()) {
				Util.log(Util.getClassName(this) + ".engineGetCRLs(), result: " + result.size());
			}
			return result;
		} finally {
			// Runs even when a query throws, so no connection outlives the call.
			close();
		}
	}

	/**
	 * Builds the query from the selector's date, issuer names and certificate to check, binds the
	 * parameters, parses each row and keeps the rows that pass xselector.match.
	 */
	private java.util.Collection<X509CRL> getCRLs(X509CRLSelector xselector)
			throws java.security.cert.CertStoreException {
		System.currentTimeMillis();
		if (Util.isDebug()) {
			Util.log("preparing selector: " + by.peltelin.certstore.X509CRLSelector.toString(xselector));
		}
		boolean byDate = false;
		java.util.Date date = xselector.getDateAndTime();
		if (date != null) {
			Util.log("byDate");
			byDate = true;
		}
		boolean byName = false;
		java.util.Collection<Object> issuerNames = xselector.getIssuerNames();
		if (issuerNames != null && issuerNames.size() > 0) {
			Util.log("byName");
			byName = true;
		}
		boolean byCert = false;
		java.security.cert.X509Certificate cert = xselector.getCertificateChecking();
		// A certificate to check replaces any issuer names with that certificate's issuer DN
		// string and defaults the date to now, so such a selector always filters by both date and
		// name.
		if (cert != null) {
			if (issuerNames == null) {
				issuerNames = new java.util.LinkedHashSet<Object>(1);
			} else {
				issuerNames.clear();
			}
			issuerNames.add(cert.getIssuerDN().getName());
			Util.log("byCert");
			byCert = true;
			byName = true;
			if (!byDate) {
				byDate = true;
				date = new java.util.Date();
			}
		}
		// With neither criterion the method returns nothing rather than querying every CRL.
		if (!byDate && !byName) {
			Util.log("no date or name, returning empty list");
			return java.util.Collections.emptyList();
		}
		try {
			final StringBuffer sb = new StringBuffer();
			sb.append("SELECT m.CertID, m.IssuerID, b.Blob ");
			sb.append("FROM (CERTMAIN m JOIN CERTBLOB b ON m.CertID=b.CertID) ");
			if (byName) {
				sb.append("LEFT JOIN CERTNAME n ON m.IssuerID=n.NameID ");
			}
			// Only rows with CertType 2 or 12 are read; their blobs are parsed as CRLs below.
			sb.append("WHERE (m.CertType=2 OR m.CertType=12)");
			if (byDate || byName) {
				sb.append(" AND (");
				List<String> andList = new ArrayList<String>();
				// The date must lie in the row's window: NotBefore <= date < NotAfter.
				if (byDate) {
					andList.add("m.NotBefore<=?");
					andList.add("m.NotAfter>?");
				}
				// One placeholder per issuer name, joined by OR; for example, a date and two names
				// give "... AND (m.NotBefore<=? AND m.NotAfter>? AND (n.CName=? OR n.CName=?)) ".
				if (byName) {
					List<String> orList = new ArrayList<String>();
					for (int names = 0; names < issuerNames.size(); names++) {
						orList.add("n.CName=?");
					}
					StringBuffer temp = new StringBuffer("(");
					appendList(temp, orList, " OR ");
					temp.append(")");
					andList.add(temp.toString());
				}
				appendList(sb, andList, " AND ");
				sb.append(") ");
				// Descending order puts the latest CRL first, which the byCert loop below relies
				// on.
				if (byCert) {
					sb.append("ORDER BY m.NotBefore DESC ");
				}
			}
			String query = sb.toString();
			if (Util.isDebug()) {
				Util.log("preparing query: " + query);
			}
			final PreparedStatement stmt = getConnection().prepareStatement(query);
			try {
				// Parameters are bound in placeholder order: the two date values first, then one
				// value per issuer name.
				int i = 1;
				if (byDate) {
					if (Util.isDebug()) {
						Util.log("adding date: " + getDate(date));
					}
					// Oracle gets java.sql.Date values; other databases get text in the
					// "yyyy-MM-dd HH:mm:ss" pattern.
					if (this.jdbcConnection.isOracleDb()) {
						stmt.setDate(i++, new java.sql.Date(date.getTime()));
						stmt.setDate(i++, new java.sql.Date(date.getTime()));
					} else {
						stmt.setString(i++, getDate(date));
						stmt.setString(i++, getDate(date));
					}
				}
				if (byName) {
					for (Object next : issuerNames) {
						// Selector issuer names are either a String or an encoded byte[]; both
						// become an X500Name whose AvX500Name string is compared with n.CName.
						X500Name name = (next instanceof String) 
								? new X500Name((String) next) : new X500Name((byte[]) next); 
						AvX500Name avname = new AvX500Name(name);
						if (Util.isDebug()) {
							Util.log("adding avname: " + avname.toString());
						}
						stmt.setString(i++, avname.toString());
					}
				}
				Util.log("executing query");
				ResultSet rs = stmt.executeQuery();
				try {
					final java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory
							.getInstance("X509");
					java.util.Set<X509CRL> result = new java.util.LinkedHashSet<X509CRL>();
					while (rs.next()) {
						int id = rs.getInt("CertID");
						int issuerId = rs.getInt("IssuerID");
						byte[] blob = Utilities.retrieveBlob("Blob", rs);
						X509CRL crl = (X509CRL) cf.generateCRL(new ByteArrayInputStream(blob));
						if (Util.isDebug()) {
							Util.debug(crl);
						}
						// The SQL filter is coarse, so the selector still applies all its own
						// criteria to the parsed CRL.
						final boolean match = xselector.match(crl);
						if (Util.isDebug()) {
							Util.log("selector match: " + match);
						}
						if (match) {
							result.add(crl);
							// For a certificate check the first match is kept, verified and the
							// loop stops; a failed check throws and the whole call fails.
							if (byCert) {
								if (Util.isDebug()) {
									Util.log("we need just 1 actual CRL (byCert)");
								}
								ensureCRLIsActual(cf, crl, id, issuerId);
								break;
							}
						}
					}
					if (Util.isDebug()) {
						Util.log("found CRLs: " + result.size());
					}
					return result;
				} finally {
					rs.close();
				}
			} finally {
				stmt.close();
			}
		} catch (CertStoreException e) {
			throw e;
		} catch (Exception e) {
			throw new CertStoreException("Error occured during statement execution", e);
		}
	}

	/**
	 * Finds the earliest other CRL from the same issuer with NotBefore at or after this CRL's
	 * thisUpdate and requires its CRL number to be the selected number plus one, then verifies the
	 * selected CRL against the issuer certificate. If no later CRL exists or either CRL lacks a
	 * number, it returns without further checks.
	 */
	private void ensureCRLIsActual(CertificateFactory cf, X509CRL crl, int id, int issuerId)
			throws SQLException, java.security.cert.CertStoreException, IOException,
			CRLException, java.security.cert.CertificateException {

		Util.log("checking that selected CRL is most actual (CRLNumber of next CRL must be +1)");
		BigInteger crlNumber = getCRLNumber(crl);
		if (crlNumber == null) {
			Util.log("selected CRL has no CRLNumber extension, check could not be completed!");
			return;
		}

		String query = "SELECT b.Blob FROM CERTMAIN m JOIN CERTBLOB b ON m.CertID=b.CertID"
				+ " WHERE (m.CertType=2 OR m.CertType=12)"
				+ " AND m.NotBefore>=?"
				+ " AND m.CertID<>?" + " AND m.IssuerID=?"
				+ " ORDER BY m.NotBefore ASC";

		if (Util.isDebug()) {
			Util.log("preparing query: " + query);
		}
		PreparedStatement stmt = getConnection().prepareStatement(query);
		try {
			Date date = crl.getThisUpdate();
			if (Util.isDebug()) {
				Util.log("adding date: " + getDate(date));
			}
			if (this.jdbcConnection.isOracleDb()) {
				stmt.setDate(1, new java.sql.Date(date.getTime()));
			} else {
				stmt.setString(1, getDate(date));
			}

			if (Util.isDebug()) {
				Util.log("adding cert id: " + id);
			}
			// Excluding the selected row's own CertID keeps it from being found as its own
			// successor when NotBefore equals thisUpdate.
			stmt.setInt(2, id);

			if (Util.isDebug()) {
				Util.log("adding issuer id: " + issuerId);
			}
			stmt.setInt(3, issuerId);

			Util.log("executing query");
			ResultSet rs = stmt.executeQuery();
			try {
				if (!rs.next()) {
					Util.log("next CRL is absent, so the selected CRL is the latest");
					return;
				}
				byte[] blob = Utilities.retrieveBlob("Blob", rs);
				X509CRL nextCrl = (X509CRL) cf.generateCRL(new ByteArrayInputStream(blob));
				if (Util.isDebug()) {
					Util.debug(crl);
				}
				final BigInteger nextCRLNumber = getCRLNumber(nextCrl);
				if (nextCRLNumber == null) {
					Util.log("found CRL has no CRLNumber extension, check could not be completed!");
					return;
				}
				// For example, a selected CRL numbered 41 requires the next stored CRL to be
				// numbered 42; 43 throws.
				if (!crlNumber.add(BigInteger.ONE).equals(nextCRLNumber)) {
					throw new java.security.cert.CertStoreException(
							"could not find actual CRL: database is missing CRL with next CRLNumber");
				}
				Util.log("selected CRL is actual, check CRL signature");
				// The issuer certificate is looked up by the CRL row's IssuerID and must be valid
				// at the CRL's thisUpdate.
				X509Certificate issuer = getIssuerCertificate(cf, issuerId, crl.getThisUpdate());
				if (issuer == null) {
					throw new java.security.cert.CertStoreException(
							"could not check CRL signature: issuer certificate is missing");
				}
				try {
					crl.verify(issuer.getPublicKey());
				} catch (Exception e) {
					throw new java.security.cert.CertStoreException("could not verify CRL signature", e);
				}
			} finally {
				rs.close();
			}
		} finally {
			stmt.close();
		}
	}

	/**
	 * Selects rows with CertType 1 or 11 whose SubjectID equals the given issuer ID and whose
	 * validity window includes thisUpdate at both ends. It returns the row with the latest
	 * NotBefore, or null when none exists.
	 */
	private X509Certificate getIssuerCertificate(CertificateFactory cf, int issuerId, Date thisUpdate)
			throws SQLException, java.security.cert.CertStoreException, IOException,
			java.security.cert.CertificateException {

		String query = "SELECT b.Blob FROM CERTMAIN m JOIN CERTBLOB b ON m.CertID=b.CertID"
				+ " WHERE (m.CertType=1 OR m.CertType=11)"
				+ " AND m.NotBefore<=?"
				+ " AND m.NotAfter>=? "
				+ " AND m.SubjectID=? ORDER BY m.NotBefore DESC";

		if (Util.isDebug()) {
			Util.log("preparing query: " + query);
		}
		PreparedStatement stmt = getConnection().prepareStatement(query);
		try {
			if (Util.isDebug()) {
				Util.log("adding date: " + getDate(thisUpdate));
			}
			if (this.jdbcConnection.isOracleDb()) {
				stmt.setDate(1, new java.sql.Date(thisUpdate.getTime()));
				stmt.setDate(2, new java.sql.Date(thisUpdate.getTime()));
			} else {
				stmt.setString(1, getDate(thisUpdate));
				stmt.setString(2, getDate(thisUpdate));
			}

			if (Util.isDebug()) {
				Util.log("adding issuer id: " + issuerId);
			}
			stmt.setInt(3, issuerId);

			Util.log("executing query");
			ResultSet rs = stmt.executeQuery();
			try {
				if (!rs.next()) {
					return null;
				}
				byte[] blob = Utilities.retrieveBlob("Blob", rs);
				return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(blob));
			} finally {
				rs.close();
			}
		} finally {
			stmt.close();
		}
	}

	/**
	 * Reads the standard CRLNumber extension and falls back to AvPKIExtensions.NmcCrlNumberId,
	 * returning null when neither is present. The raw value is wrapped in a non-critical Extension
	 * and decoded through ExtensionFactory as a CRLNumberExtension.
	 */
	private BigInteger getCRLNumber(X509CRL crl) throws IOException {
		@SuppressWarnings("deprecation")
		ObjectIdentifier oid = PKIXExtensions.CRLNumber_Id;
		byte[] extensionValue = crl.getExtensionValue(oid.toString());
		if (extensionValue == null) {
			@SuppressWarnings("deprecation")
			final
			ObjectIdentifier nmcOid = AvPKIExtensions.NmcCrlNumberId; 
			oid = nmcOid;
			extensionValue = crl.getExtensionValue(oid.toString());
		}
		if (extensionValue == null) {
			return null;
		}
		final CRLNumberExtension ext = (CRLNumberExtension) ExtensionFactory.newExtension(new Extension(oid, false,
				extensionValue));
		return ext.getNumber();
	}

	@Override
	public java.util.Collection<X509Certificate> engineGetCertificates(
			java.security.cert.CertSelector selector)
			throws java.security.cert.CertStoreException {
		if (Util.isDebug()) {
			Util.log(Util.getClassName(this) + ".engineGetCertificates(" + Util.getClassName(selector) + ")");
		}
		// The store serves CRLs only.
		return java.util.Collections.emptyList();
	}

	private String getDate(Date date) {
		synchronized (SDF) {
			return SDF.format(date);
		}
	}

	/**
	 * Joins the items with the separator and adds none after the last item; for example, ["a","b"]
	 * with " AND " gives "a AND b", and an empty list appends nothing.
	 */
	private void appendList(final StringBuffer sb, final List<String> list, final String separator) {
		for (Iterator<String> iterator = list.iterator(); iterator.hasNext();) {
			sb.append(iterator.next());
			if (iterator.hasNext()) {
				sb.append(separator);
			}
		}
	}

	private Connection open() throws java.security.cert.CertStoreException {
		try {
			Util.log("opening JDBC connection");
			return jdbcConnection.openConnection();
		} catch (Exception e) {
			// A ConnectException cause gets a configuration hint; every other failure is wrapped
			// with a generic message.
			if (e.getCause() instanceof ConnectException) {
				CertStoreException timedOut = new CertStoreException(
						"Database is not accessible, check your configuration");
				timedOut.initCause(e);
				throw timedOut;
			} else {
				throw new CertStoreException("Error opening database connection", e);
			}
		}
	}

	private Connection getConnection() throws CertStoreException {
		// Reuses the open connection so that all queries of one engineGetCRLs call share it.
		if (connection == null) {
			connection = open();
		}
		return connection;
	}

	private void close() {
		if (connection != null) {
			try {
				Util.log("closing JDBC connection");
				// A failure on close is ignored, and the field is nulled in any case so the next
				// getConnection reopens.
				connection.close();
			} catch (SQLException e) {
			}
			connection = null;
		}
	}
}
