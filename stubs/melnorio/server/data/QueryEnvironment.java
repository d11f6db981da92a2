// Stands in for the platform's QueryEnvironment: a marker type, named only as a parameter type by the AspectJ closures.
package melnorio.server.data;

public interface QueryEnvironment {
}
