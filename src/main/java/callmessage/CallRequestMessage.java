/*
 * Immutable payload carrying offer or answer JSON as raw bytes for one member. getData returns the
 * same array it was given, so a caller that changes it changes the message.
 */
package callmessage;

import message.SignalPayload;

/**
 * Connection data (an offer or an answer, as JSON) for one member. The user id carries the call's
 * id.
 */
public class CallRequestMessage implements SignalPayload {
    private final String callId;
    private final byte[] data;

    public CallRequestMessage(String callId, byte[] data) {
        this.callId = callId;
        this.data = data;
    }

    @Override
    public String getType() {
        return "CallRequest";
    }

    public String getUserId() {
        return callId;
    }

    public byte[] getData() {
        return data;
    }
}
