/*
 * Immutable payload carrying a member's departure from a call, with the end reason and a session
 * number. getType always reports CallEnd.
 */
package callmessage;

import app.call.CallEngine;
import message.SignalPayload;

/**
 * A member leaves the call, with the reason. The user id carries the call's id.
 */
public class CallEndMessage implements SignalPayload {
    private final String callId;
    private final CallEngine.CallEndReason reason;
    private final long sessionId;

    public CallEndMessage(String callId, CallEngine.CallEndReason reason, long sessionId) {
        this.callId = callId;
        this.reason = reason;
        this.sessionId = sessionId;
    }

    @Override
    public String getType() {
        return "CallEnd";
    }

    /**
     * Returns the call id passed in, under the user-id name that the other call payloads also use.
     */
    public String getUserId() {
        return callId;
    }

    public CallEngine.CallEndReason getReason() {
        return reason;
    }

    public long getSessionId() {
        return sessionId;
    }
}
