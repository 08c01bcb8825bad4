/*
 * Carries no data; only its fixed CallPing type matters.
 */
package callmessage;

import message.SignalPayload;

/**
 * Keeps a call alive; the engine only registers it.
 */
public class CallPingMessage implements SignalPayload {

    @Override
    public String getType() {
        return "CallPing";
    }
}
