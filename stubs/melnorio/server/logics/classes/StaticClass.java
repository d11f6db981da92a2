// Stands in for the platform's StaticClass: a marker type, named only as a parameter type by the AspectJ closures.
package melnorio.server.logics.classes;

public interface StaticClass {
}
