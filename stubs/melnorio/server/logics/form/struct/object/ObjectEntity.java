// Stands in for the platform's ObjectEntity: a marker type, named only as a parameter type by the AspectJ closures.
package melnorio.server.logics.form.struct.object;

public interface ObjectEntity {
}
