// Stands in for the platform's CustomClass: a marker type, named only as a parameter type by the AspectJ closures.
package melnorio.server.logics.classes.user;

public interface CustomClass {
}
