// Stands in for the platform's message to the client (melnorio.interop).
package melnorio.interop.action;

public class MessageClientAction implements ClientAction {
    public final String message;
    public final String caption;

    public MessageClientAction(String message, String caption) {
        this.message = message;
        this.caption = caption;
    }

    @Override
    public String toString() {
        return caption + ": " + message;
    }
}
