// Stand-in for the chat client that loads the call engine (its host): an in-memory client with no
// server. It keeps the local user, account and server time offset given by connect, the
// registered payload types and a store of messages. The host (the example, a test) drives it:
// connect as a user, deliver what the other side sends, read what was sent.
package signaling;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import message.CallInfoMessage;
import message.SignalMessage;
import messaging.MessageDirection;

public class SignalingClient {

    public static final int ERROR_NOT_CONNECTED = 1;
    public static final int ERROR_SEND_FAILED = 2;

    private static SignalingClient instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<Class> messageTypes = new CopyOnWriteArraySet<>();
    private final Map<Long, SignalMessage> store = new LinkedHashMap<>();
    private final List<SignalMessage> sent = new ArrayList<>();
    private SignalingListener listener;
    private String localUserId;
    private String accountId;
    private long timeOffset;
    private long nextId = 1;
    private int failingSends;

    public static synchronized SignalingClient getInstance() {
        if (instance == null) {
            instance = new SignalingClient();
        }
        return instance;
    }

    /**
     * The host's part: signs in as a user of an account. The offset is server time less local
     * time. The store and the sent messages start empty.
     */
    public synchronized void connect(String userId, String accountId, long timeOffset) {
        this.localUserId = userId;
        this.accountId = accountId;
        this.timeOffset = timeOffset;
        this.failingSends = 0;
        store.clear();
        sent.clear();
    }

    /**
     * The host's part: the next count sends fail, as when the connection drops.
     */
    public synchronized void failNextSends(int count) {
        failingSends = count;
    }

    /**
     * The host's part: a message from the server, stored and handed to the listener when its
     * payload type was registered or is the client's own call record. A message sent by the local
     * user from another client comes with direction Send.
     */
    public void deliver(SignalMessage message) {
        SignalingListener target;
        synchronized (this) {
            message.direction = localUserId.equals(message.senderId) ? MessageDirection.Send : MessageDirection.Receive;
            message.id = nextId++;
            store.put(message.id, message);
            target = listener;
        }
        if (target != null && (message.payload instanceof CallInfoMessage || messageTypes.contains(message.payload.getClass()))) {
            List<SignalMessage> list = new ArrayList<>();
            list.add(message);
            target.onMessages(list, false);
        }
    }

    /**
     * The host's part: what was sent, oldest first.
     */
    public synchronized List<SignalMessage> getSentMessages() {
        return new ArrayList<>(sent);
    }

    /**
     * The host's part: the payload types registered.
     */
    public Set<Class> getMessageTypes() {
        return messageTypes;
    }

    public void registerMessageType(Class type) {
        messageTypes.add(type);
    }

    public synchronized void setListener(SignalingListener listener) {
        this.listener = listener;
    }

    public Handler getHandler() {
        return handler;
    }

    public synchronized String getLocalUserId() {
        return localUserId;
    }

    public synchronized String getAccountId() {
        return accountId;
    }

    public synchronized long getTimeOffset() {
        return timeOffset;
    }

    public void sendMessage(SignalMessage message, SignalSendCallback callback) {
        int error = 0;
        synchronized (this) {
            if (localUserId == null) {
                error = ERROR_NOT_CONNECTED;
            } else if (failingSends > 0) {
                failingSends--;
                error = ERROR_SEND_FAILED;
            } else {
                message.senderId = localUserId;
                message.direction = MessageDirection.Send;
                message.time = System.currentTimeMillis() + timeOffset;
                message.id = nextId++;
                store.put(message.id, message);
                sent.add(message);
            }
        }
        if (error != 0) {
            callback.onFail(error);
            return;
        }
        callback.onPrepare(message.id, message.time);
        callback.onSuccess(message.id, message.time);
    }

    public synchronized SignalMessage findMessage(long sessionId) {
        for (SignalMessage message : store.values()) {
            if (message.sessionId == sessionId) {
                return message;
            }
        }
        return null;
    }

    public synchronized void deleteMessage(long id) {
        store.remove(id);
    }

    public synchronized void updateCallInfo(long id, CallInfoMessage info) {
        SignalMessage message = store.get(id);
        if (message != null) {
            message.payload = info;
        }
    }

    public synchronized void updateCallInfoAt(long id, CallInfoMessage info, long time) {
        updateCallInfo(id, info);
        SignalMessage message = store.get(id);
        if (message != null) {
            message.updateTime = time;
        }
    }
}
