// Stand-in for the chat client that loads the call engine: the conversation a message goes to.
package target;

public class CallTarget {

    public enum CallTargetType {
        Single,
        Group
    }

    public CallTargetType type;

    public CallTarget(CallTargetType type) {
        this.type = type;
    }
}
