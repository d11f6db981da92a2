// Stands in for the platform's FormChangeFlowType: a marker type, named only as a parameter type by the AspectJ closures.
package melnorio.server.logics.action.flow;

public interface FormChangeFlowType {
}
