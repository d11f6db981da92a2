// Stands in for the platform's client action (melnorio.interop): what the server hands on to the client.
package melnorio.interop.action;

public interface ClientAction {
}
