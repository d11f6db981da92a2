// Stands in for the platform's Compare: a marker type, named only as a parameter type by the AspectJ closures.
package melnorio.interop.form.property;

public interface Compare {
}
