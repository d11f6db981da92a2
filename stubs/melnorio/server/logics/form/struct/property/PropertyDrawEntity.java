// Stands in for the platform's PropertyDrawEntity: a marker type, named only as a parameter type by the AspectJ closures.
package melnorio.server.logics.form.struct.property;

public interface PropertyDrawEntity {
}
