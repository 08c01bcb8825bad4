// Stand-in for the chat client that loads the call engine: hears the messages it receives.
package signaling;

import java.util.List;

import message.SignalMessage;

public interface SignalingListener {
    void onMessages(List<SignalMessage> messages, boolean hasMore);
}
