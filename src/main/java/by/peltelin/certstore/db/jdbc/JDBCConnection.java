package by.peltelin.certstore.db.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * <p>
 * The class encapsulates all preparations for SQL access using JDBC Data Access
 * Interface.
 * </p>
 * <p>
 * JDBC - is the database connectivity object that provides a set of methods
 * that can be used with the Java programming language to work with a wide range
 * of SQL databases.
 * </p>
 * 
 */
public final class JDBCConnection {

    String driver = null;
    String name = null;
    String userID = null;
    String userPassword = null;

    public JDBCConnection() {
    }

    /**
     * Constructor
     * 
     * @param aDriver
     *            driver class name.
     * @param aName
     *            connection resource (database url) name.
     * @param aUser
     *            connection user identifier.
     * @param aPassword
     *            connection user password.
     */
    public JDBCConnection(String aDriver, String aName, String aUser, String aPassword) {
        driver = aDriver;
        name = aName;
        userID = aUser;
        userPassword = aPassword;
    }

    /**
     * Sets driver class name.
     * 
     * @param aDriver
     *            driver class name.
     */
    public void setDriver(String aDriver) {
        driver = aDriver;
    }

    /**
     * Returns driver class name.
     * 
     * @return driver class name.
     */
    public String getDriver() {
        return driver;
    }

    /**
     * Sets connection resource (database url) name.
     * 
     * @param aName
     *            connection resource (database url) name.
     */
    public void setName(String aName) {
        name = aName;
    }

    /**
     * Returns connection resource (database url) name.
     * 
     * @return connection resource (database url) name.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets connection user identifier for DBMS authentication.
     * 
     * @param aUser
     *            connection user identifier for DBMS authentication.
     */
    public void setUserID(String aUser) {
        userID = aUser;
    }

    /**
     * Returns connection user identifier for DBMS authentication or null if
     * none defined.
     * 
     * @return connection user identifier for DBMS authentication.
     */
    public String getUserID() {
        return userID;
    }

    /**
     * Sets connection user password for DBMS authentication.
     * 
     * @param aPassword
     *            connection user password for DBMS authentication.
     */
    public void setUserPassword(String aPassword) {
        userPassword = aPassword;
    }

    /**
     * Returns connection user password for DBMS authentication or null if
     * none defined.
     * 
     * @return connection user password for DBMS authentication.
     */
    public String getUserPassword() {
        return userPassword;
    }

    public boolean isOracleDb() {
        return driver.endsWith("OracleDriver");
    }

    public boolean isMySqlDb() {
        return driver.equals("com.mysql.jdbc.Driver");
    }

    public boolean isSybaseEnterpriseDb() {
        return driver.endsWith("SybDriver");
    }

    protected void doMySqlInitProcedures(Connection theConnection) throws SQLException {
        String sql = "SET max_allowed_packet=1073741824";
        PreparedStatement stmt = theConnection.prepareStatement(sql);
        try {
            stmt.executeUpdate();
        } catch (SQLException e) {
            // read-only session variable on current MySQL/MariaDB servers: the server's own value stays in force
        } finally {
            stmt.close();
        }
    }

    protected void doOraInitProcedures(Connection theConnection) {
    }

    protected void doSybaseEnterpriseInitProcedures(Connection theConnection) {
    }

    protected void doInitProcedures(Connection theConnection) throws SQLException {
        if (isOracleDb()) {
            doOraInitProcedures(theConnection);
        } else if (isSybaseEnterpriseDb()) {
            doSybaseEnterpriseInitProcedures(theConnection);
        } else if (isMySqlDb()) {
            doMySqlInitProcedures(theConnection);
        }
    }

    /**
     * Opens of JDBC database connection.
     * 
     * @return JDBC Connection object
     * @throws SQLException
     * @throws ClassNotFoundException
     */
    public Connection openConnection() throws SQLException, ClassNotFoundException {

        Class.forName(getDriver());

        Connection connection = DriverManager.getConnection(getName(), getUserID(), getUserPassword());

        doInitProcedures(connection);

        return connection;
    }
}
