// Stands in for the platform's PrevScope: a marker type, named only as a parameter type by the AspectJ closures.
package melnorio.server.logics.event;

public interface PrevScope {
}
