// Stands in for the platform's IncrementType: a marker type, named only as a parameter type by the AspectJ closures.
package melnorio.server.logics.action.session.changed;

public interface IncrementType {
}
