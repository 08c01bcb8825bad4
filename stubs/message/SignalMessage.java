// Stand-in for the chat client that loads the call engine: one stored or sent message.
package message;

import messaging.MessageDirection;
import target.CallTarget;

public class SignalMessage {
    public SignalPayload payload;
    public CallTarget target;
    public String[] recipients;
    public long id;
    public String senderId;
    public long sessionId;
    // Server time, in ms.
    public long time;
    public MessageDirection direction;
    // Time given to the last updateCallInfoAt, 0 when none.
    public long updateTime;
}
