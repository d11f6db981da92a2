// Stands in for the platform's GroupObjectUserPreferences: a marker type, named only as a parameter type by the AspectJ closures.
package melnorio.interop.form.object.table.grid.user.design;

public interface GroupObjectUserPreferences {
}
