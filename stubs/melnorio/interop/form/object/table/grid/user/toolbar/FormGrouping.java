// Stands in for the platform's FormGrouping: a marker type, named only as a parameter type by the AspectJ closures.
package melnorio.interop.form.object.table.grid.user.toolbar;

public interface FormGrouping {
}
