// Stands in for the platform's FormSessionScope: a marker type, named only as a parameter type by the AspectJ closures.
package melnorio.server.logics.form.interactive.action.edit;

public interface FormSessionScope {
}
