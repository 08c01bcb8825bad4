/*
 * Immutable payload carrying a callee's acceptance: the call id, whether video is on, and a
 * session number. getType always reports CallAccept.
 */
package callmessage;

import message.SignalPayload;

/**
 * A callee takes the call. The user id carries the call's id.
 */
public class CallAcceptMessage implements SignalPayload {
    private final String callId;
    private final boolean video;
    private final long sessionId;

    public CallAcceptMessage(String callId, boolean video, long sessionId) {
        this.callId = callId;
        this.video = video;
        this.sessionId = sessionId;
    }

    @Override
    public String getType() {
        return "CallAccept";
    }

    /**
     * Returns the call id passed to the constructor, not the id of a user.
     */
    public String getUserId() {
        return callId;
    }

    public boolean isVideo() {
        return video;
    }

    public long getSessionId() {
        return sessionId;
    }
}
