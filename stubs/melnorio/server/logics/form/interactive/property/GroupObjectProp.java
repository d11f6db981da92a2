// Stands in for the platform's GroupObjectProp: a marker type, named only as a parameter type by the AspectJ closures.
package melnorio.server.logics.form.interactive.property;

public interface GroupObjectProp {
}
