// Stands in for the platform's EvalScriptingLogicsModule: a marker type, named only as a parameter type by the AspectJ closures.
package melnorio.server.language;

public interface EvalScriptingLogicsModule {
}
