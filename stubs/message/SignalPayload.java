// Stand-in for the chat client that loads the call engine: the content of a message.
package message;

public interface SignalPayload {
    String getType();
}
