// Stand-in for the chat client that loads the call engine: hears the messages it receives.
package signaling;

import java.util.List;

public interface SignalingListener {
    void onMessages(List list, boolean hasMore);
}
