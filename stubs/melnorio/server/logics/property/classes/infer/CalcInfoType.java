// Stands in for the platform's CalcInfoType: a marker type, named only as a parameter type by the AspectJ closures.
package melnorio.server.logics.property.classes.infer;

public interface CalcInfoType {
}
