/*
 * Immutable payload saying that a member paused (muted true) or resumed, keyed by the call id. Its
 * type is always CallPresence.
 */
package callmessage;

import message.SignalPayload;

/**
 * A member pauses or resumes. The user id carries the call's id.
 */
public class CallPresenceMessage implements SignalPayload {
    private final String callId;
    private final boolean muted;

    public CallPresenceMessage(String callId, boolean muted) {
        this.callId = callId;
        this.muted = muted;
    }

    @Override
    public String getType() {
        return "CallPresence";
    }

    public String getUserId() {
        return callId;
    }

    public boolean isMuted() {
        return muted;
    }
}
