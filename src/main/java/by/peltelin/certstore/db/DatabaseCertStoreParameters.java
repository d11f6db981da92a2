/*
 * Holds the connection settings for a database-backed certificate store: a database type code, a
 * JDBC driver class name, a URL, a user and a password. The four-argument constructor derives the
 * driver from the type, and the five-argument form takes the driver as given. Fields are set only
 * in the constructor and read afterwards through final getters.
 */
package by.peltelin.certstore.db;

public class DatabaseCertStoreParameters implements java.security.cert.CertStoreParameters {

	public static final int DBT_MYSQL = 0;
	public static final int DBT_ORACLE = 1;

	public static final String DBT_MYSQL_DRIVER = "com.mysql.jdbc.Driver";
	public static final String DBT_ORACLE_DRIVER = "oracle.jdbc.OracleDriver";

	private int type;
	private String driver;
	private String url;
	private String user;
	private String password;

	public DatabaseCertStoreParameters(int type, String url, String user, String password) {
		// The driver is looked up from the type, so type 1 yields the Oracle driver name, and any
		// type other than 0 or 1 throws before a field is set.
		this(type, typeToDriver(type), url, user, password);
	}

	public DatabaseCertStoreParameters(int type, String driver, String url, String user, String password) {
		this.type = type;
		this.driver = driver;
		this.url = url;
		this.user = user;
		this.password = password;
	}

	private static String typeToDriver(int type) {
		if (type == DBT_MYSQL) {
			return DBT_MYSQL_DRIVER;
		} else if (type == DBT_ORACLE) {
			return DBT_ORACLE_DRIVER;
		} else {
			throw new DatabaseCertStoreException("Unknown database type: " + type);
		}
	}

	/**
	 * Return a copy of this object
	 */
	@Override
	public Object clone() {
		// Builds a new instance from the same field values rather than calling super.clone().
		return new DatabaseCertStoreParameters(type, driver, url, user, password);
	}

	public final int getType() {
		return type;
	}

	public final String getDriver() {
		return driver;
	}

	public final String getUrl() {
		return url;
	}

	public final String getUser() {
		return user;
	}

	public final String getPassword() {
		return password;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("DatabaseCertStoreParameters [type=");
		buffer.append(type);
		buffer.append(", driver=");
		buffer.append(driver);
		buffer.append(", url=");
		buffer.append(url);
		buffer.append(", user=");
		buffer.append(user);
		buffer.append(", password=");
		// Prints "***" in place of the password so log output does not reveal it, while a null
		// password still shows as null.
		buffer.append(password == null ? "null" : "***");
		buffer.append("]");
		return buffer.toString();
	}
}
