/*
 * Immutable payload telling members that a member turned video on (true) or off (false), keyed by
 * the call id. Its type is always CallMute.
 */
package callmessage;

import message.SignalPayload;

/**
 * A member turns video on or off. The user id carries the call's id.
 */
public class CallMuteMessage implements SignalPayload {
    private final String callId;
    private final boolean videoEnabled;

    public CallMuteMessage(String callId, boolean videoEnabled) {
        this.callId = callId;
        this.videoEnabled = videoEnabled;
    }

    @Override
    public String getType() {
        return "CallMute";
    }

    public String getUserId() {
        return callId;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }
}
