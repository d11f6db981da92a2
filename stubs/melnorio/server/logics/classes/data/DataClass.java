// Stands in for the platform's DataClass: a marker type, named only as a parameter type by the AspectJ closures.
package melnorio.server.logics.classes.data;

public interface DataClass {
}
