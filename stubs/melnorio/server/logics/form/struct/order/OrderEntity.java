// Stands in for the platform's OrderEntity: a marker type, named only as a parameter type by the AspectJ closures.
package melnorio.server.logics.form.struct.order;

public interface OrderEntity {
}
