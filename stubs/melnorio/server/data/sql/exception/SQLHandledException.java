// Stands in for the platform's handled SQL exception (melnorio.server.data).
package melnorio.server.data.sql.exception;

public class SQLHandledException extends Exception {
}
