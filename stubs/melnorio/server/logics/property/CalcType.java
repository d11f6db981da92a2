// Stands in for the platform's CalcType: a marker type, named only as a parameter type by the AspectJ closures.
package melnorio.server.logics.property;

public interface CalcType {
}
