// Stands in for the platform's PropertyChanges: a marker type, named only as a parameter type by the AspectJ closures.
package melnorio.server.logics.action.session.change;

public interface PropertyChanges {
}
