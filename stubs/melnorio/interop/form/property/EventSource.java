// Stands in for the platform's EventSource: a marker type, named only as a parameter type by the AspectJ closures.
package melnorio.interop.form.property;

public interface EventSource {
}
