// Stands in for the platform's SQLSession: a marker type, named only as a parameter type by the AspectJ closures.
package melnorio.server.data.sql;

public interface SQLSession {
}
