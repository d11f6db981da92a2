// Stands in for the platform's FormEvent: a marker type, named only as a parameter type by the AspectJ closures.
package melnorio.interop.form.event;

public interface FormEvent {
}
