// Stands in for the platform's script error log (melnorio.server.language): only its semantic error.
package melnorio.server.language;

public class ScriptingErrorLog {

    public static class SemanticErrorException extends Exception {
        public SemanticErrorException(String message) {
            super(message);
        }
    }
}
