// Stand-in for the chat client that loads the call engine: which way a message went.
package messaging;

public enum MessageDirection {
    Send,
    Receive
}
