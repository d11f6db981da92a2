// Stands in for the platform's Modifier: a marker type, named only as a parameter type by the AspectJ closures.
package melnorio.server.logics.action.session.change.modifier;

public interface Modifier {
}
