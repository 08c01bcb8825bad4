// Stand-in for the chat client that loads the call engine: its unchecked error.
package errors;

public class SignalException extends RuntimeException {
}
