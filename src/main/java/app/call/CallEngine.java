/*
 * Runs audio and video calls over a signaling client, keeping at most one current CallSession per
 * engine. Call messages reach onMessages and are filtered by target type, age and direction in
 * onReceiveCallMessage. They are then handled one at a time on a single-thread executor that
 * creates, updates or ends the current session. A CallSession keeps one RemotePeer per remote user
 * id and moves through CallState via setState. Each transition registers or frees the proximity
 * sensor, wake lock, phone-state receiver and timeout timers, and updates the stored call-info
 * message. Outgoing call messages go through sendCallMessage, which either ends the call on
 * failure or retries once without reporting; init must run before getInstance, which otherwise
 * throws.
 */
package app.call;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import he.n_2;
import he.p_2;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import callmessage.CallAcceptMessage;
import callmessage.CallEndMessage;
import callmessage.CallMuteMessage;
import callmessage.CallPingMessage;
import callmessage.CallPresenceMessage;
import callmessage.CallRequestMessage;

import errors.SignalException;

import message.CallInfoMessage;
import message.CallOffer;
import message.SignalMessage;
import message.SignalPayload;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.audio.JavaAudioDeviceModule;
import org.webrtc.k_2;
import org.webrtc.l_2;
import org.webrtc.m_2;
import org.webrtc.voiceengine.WebRtcAudioManager;
import org.webrtc.voiceengine.WebRtcAudioRecord;
import org.webrtc.voiceengine.WebRtcAudioTrack;

import messaging.MessageDirection;

import target.CallTarget;

import signaling.SignalSendCallback;
import signaling.SignalingClient;
import signaling.SignalingListener;

/**
 * 语音通话
 */
public class CallEngine implements SignalingListener {

    public static boolean isSupported;
    public static boolean isEnabled = true;
    /**
     * When true, setState records call-info changes through updateCallInfoAt with the current time
     * instead of updateCallInfo.
     */
    public boolean multiClient = false;

    /**
     * Both sessions and remote peers carry one of these values; setState never moves a session
     * from Connected back to Connecting, and a session returns to Idle when it ends.
     */
    public enum CallState {
        Idle,//挂断状态
        Outgoing,//去电状态
        Incoming,//来点状态
        Connecting,//连接中状态
        Connected,//已连接状态
    }

    /**
     * Called on the engine's executor after a call message is sent, with the id and timestamp the
     * send callback reports; answerCall uses the timestamp as the local sync time.
     */
    public interface SendProgressListener {
        void onProgress(long messageId, long timestamp);
    }

    public enum VideoStreamType {
        VIDEO_TYPE_NONE,
        VIDEO_TYPE_BIG_STREAM,
        VIDEO_TYPE_SMALL_STREAM
    }

    /**
     * Ordinals are persisted: setState writes endReason.ordinal() into the stored call info and
     * fromOrdinal reads them back, so inserting or reordering constants changes the meaning of
     * stored values.
     */
    public enum CallEndReason {
        UnKnown,
        Busy,//通道占用
        SignalError,//发送信令失败
        Hangup,//主动挂断
        MediaError,
        RemoteHangup,//对方挂断
        OpenCameraFailure,
        Timeout,//超时无应答
        AcceptByOtherClient,//已在其它设备应答
        AllLeft,
        RemoteBusy,
        RemoteTimeout,
        RemoteNetworkError,
        RoomDestroyed,
        RoomNotExist,
        RoomParticipantsFull;

        /**
         * There are 16 constants, so 0 to 15 map directly (3 gives Hangup) and anything else, such
         * as -1 or 16, gives UnKnown instead of throwing.
         */
        public static CallEndReason fromOrdinal(int ordinal) {
            if (ordinal >= 0 && ordinal < CallEndReason.values().length) {
                return CallEndReason.values()[ordinal];
            } else {
                return UnKnown;
            }
        }
    }

    /**
     * Set once by init and never cleared, so the first context and listener stay for the life of
     * the process.
     */
    private static CallEngine engine;

    /**
     * Private so that init is the only place an engine is built.
     */
    private CallEngine() {

    }

    /**
     * Throws SignalException until init has run; CallSession code calls this too, which is safe
     * because sessions are only created by an initialised engine.
     */
    public static CallEngine getInstance() {
        if (engine == null) {
            throw new SignalException();
        }
        return engine;
    }

    /**
     * The context given to init; used for system services and for registering and unregistering
     * the phone-state receiver.
     */
    private Context context;
    /**
     * These are engine-wide rather than per session: setState fills them on entering Incoming or
     * Outgoing and clears them on Idle.
     */
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private PowerManager.WakeLock wakeLock;
    private CallStateReceiver phoneStateReceiver;

    /**
     * Application-level callbacks. onSessionCreated fires for sessions built from incoming
     * invitations or offers, and onCallEnded gets the connected time in milliseconds, 0 if the
     * call never connected. onConnecting fires on entering Connecting and also when a call goes
     * Idle straight from Incoming or Outgoing. onIncomingChanged gets true for Incoming and false
     * for Outgoing.
     */
    public interface CallEngineListener {

        void onSessionCreated(CallSession session);

        void onCallEnded(CallEndReason reason, int duration);

        void onConnecting();

        void onIncomingChanged(boolean incoming);
    }

    /**
     * Per-session callbacks, installed with setSessionListener. Most are made from the engine's
     * executor, but onVideoChanged runs on whichever thread calls setVideoEnabled.
     */
    public interface CallSessionListener {

        void onError(String error);

        void onAudioDeviceChanged(AudioDeviceController.AudioDevice device);

        void onVideoChanged(boolean videoEnabled);

        void onRemotePaused(String userId, boolean muted);

        void onStateChanged(CallState state);

        void onCallEnded(CallEndReason reason);

        void onRemoteLeft(String userId, CallEndReason reason, boolean flag);

        void onRemoteJoined(String userId, boolean flag);

        void onActiveUserChanged(String userId);
    }

    /**
     * A second call returns at the early check below, so later contexts and listeners are ignored.
     */
    public static void init(Context context, CallEngineListener listener) {


        Log.e("avenginekit", "engine init");
        if (engine != null) {
            return;
        }

        // The engine is assigned before the signaling client is touched, so getInstance already
        // works if callbacks arrive during registration.
        engine = new CallEngine();
        engine.context = context;
        engine.callListener = listener;
        // If one registration throws, the types after it in this block are skipped, but the
        // listener below is still installed.
        try {
            SignalingClient.getInstance().registerMessageType(CallAcceptMessage.class);
            SignalingClient.getInstance().registerMessageType(CallPingMessage.class);
            SignalingClient.getInstance().registerMessageType(CallEndMessage.class);
            SignalingClient.getInstance().registerMessageType(CallRequestMessage.class);
            SignalingClient.getInstance().registerMessageType(CallMuteMessage.class);
            SignalingClient.getInstance().registerMessageType(CallOffer.class);
            SignalingClient.getInstance().registerMessageType(CallPresenceMessage.class);
        } catch (SignalException e) {
            e.printStackTrace();
        }

        // From here on, incoming messages reach onMessages and then onReceiveCallMessage.
        SignalingClient.getInstance().setListener(engine);
    }


    /**
     * Shared by every RemotePeer of every session; onReady is moved onto the executor, while
     * onError runs on the thread the peer reports from.
     */
    private RemotePeer.PeerEventListener peerListener = new RemotePeer.PeerEventListener() {

        private void handleReady() {
            handleLocalReady();
        }

        @Override
        public void onReady() {

            executor.submit(() -> {
                handleReady();
            });
        }

        // Maps the peer's error text to an end reason: "Timeout" gives RemoteTimeout when the
        // local user is the active caller and Timeout otherwise, "ConnectingTimeout" gives
        // RemoteNetworkError, and anything else gives MediaError. The session listener gets the
        // error even when no peer matches.
        @Override
        public void onError(String uid, String error) {
            // Peers are keyed by user id, so at most one matches and the loop stops after ending
            // it.
            for (RemotePeer peer : currentSession.remoteSessions.values()) {
                if (peer.userId.equals(uid)) {
                    CallEndReason endReason = CallEndReason.MediaError;
                    if ("Timeout".equals(error)) {
                        endReason = currentSession.isLocalUser() ? CallEndReason.RemoteTimeout : CallEndReason.Timeout;
                    } else if ("ConnectingTimeout".equals(error)) {
                        endReason = CallEndReason.RemoteNetworkError;
                    }
                    currentSession.endRemoteCall(peer.userId, endReason);
                    break;
                }
            }
            if (currentSession.sessionListener != null) {
                currentSession.sessionListener.onError(error);
            }
        }
    };
    /**
     * The one session the engine acts on; a new session replaces it only when the old one is
     * absent or Idle. Timer tasks compare against this field to ignore sessions that are no longer
     * current.
     */
    private CallSession currentSession;
    /**
     * A single worker thread, so message handling, answering, state changes and finishCall never
     * run concurrently with each other. They run in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private CallEngineListener callListener;


    /**
     * Built lazily on the signaling client's handler thread by createSession and released on that
     * same handler by stopCapture; it is null before the first session and after teardown.
     */
    private AudioDeviceController audioManager = null;

    /**
     * Passed unchanged to createPeerConnection for every remote connection.
     */
    private List iceServers = new ArrayList<>();

    /**
     * The payload bytes are parsed as JSON in the platform charset. Malformed JSON is logged and
     * dropped, and so is everything when there is no session or the sender has no peer in it.
     */
    private void dispatchSignal(String remote, byte[] data) {

        String message = new String(data);

        try {
            JSONObject json = new JSONObject(message);

            if (currentSession != null) {
                currentSession.onSignalJson(remote, json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * While something is near, the proximity wake lock is held, which lets the system turn the
     * screen off during a call held to the ear; moving away releases it.
     */
    SensorEventListener proximityListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // After setState(Idle) clears the sensor field, events still in flight are ignored
            // here.
            if (proximitySensor == null) {

                return;
            }

            // getting the distance of sensor from the head
            float currentDistance = event.values[0];

            // A reading below the maximum range counts as near; for example, with a maximum of
            // 5.0, a reading of 0.0 is near and 5.0 is far.
            float maxRange = event.sensor.getMaximumRange();

            // Checking whether the "get close to face" event occurred or not.
            boolean isNear = currentDistance < maxRange;

            // Wake-lock failures are printed rather than thrown back into the sensor callback.
            try {
                if (isNear && wakeLock != null) {
                    if (!wakeLock.isHeld()) {
                        // The 30-minute timeout (30 × 60 × 1000 = 1,800,000 ms) lets the lock
                        // lapse on its own if a far reading never arrives.
                        wakeLock.acquire(30 * 60 * 1000L);
                    }
                }
                if (!isNear && wakeLock != null) {
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Device changes are dropped when there is no session, it is Idle, or no listener is set.
     */
    private void notifyAudioDeviceChanged(AudioDeviceController.AudioDevice device) {

        if (currentSession != null && currentSession.state != CallState.Idle && currentSession.sessionListener != null) {
            currentSession.sessionListener.onAudioDeviceChanged(device);
        }
    }

    // Nothing to do once the local media is ready.
    private void handleLocalReady() {

    }

    private void handleAudioDevices(AudioDeviceController.AudioDevice device, Set<AudioDeviceController.AudioDevice> devices) {
        onAudioDevicesChanged(device, devices);
    }

    /**
     * Runs on the signaling client's handler; the listener forwards the selected device and the
     * full set to onAudioDevicesChanged, which moves on to the executor.
     */
    private void initAudioManager(boolean isVideo) {
        audioManager = AudioDeviceController.create(context, isVideo);
        audioManager.setListener((device, devices) -> { handleAudioDevices(device, devices); });
    }

    /**
     * Fixed to false, so createCamera1Capturer always builds its enumerator with this flag off.
     */
    private boolean isCamera2Enabled() {
        return false;
    }

    /**
     * Builds a session whose peers come from members, with activeUser starting as Outgoing and
     * everyone else as Incoming. callerId starts as activeUser until updateActiveUser recomputes
     * it from timestamps.
     */
    private CallSession createSession(CallTarget callType, String callId, boolean video, List<String> members, String activeUser, String targetId) {
        Log.d("PCRTCClient", "newSession, multi " + activeUser);
        CallSession callSession = new CallSession();
        callSession.callId = callId;
        callSession.createdAt = System.currentTimeMillis();
        callSession.videoFlag = video;
        callSession.callerId = activeUser;
        callSession.targetId = targetId;
        callSession.callType = callType;
        callSession.remoteSessions = new HashMap<>();
        callSession.addRemoteUsers(members, video, activeUser);
        // Exactly one remote member makes the call one-to-one, which makes endRemoteCall end the
        // call with the last leaver's reason instead of AllLeft.
        callSession.isOneToOne = members.size() == 1;
        // The audio manager is created asynchronously, so getAudioManager may still return null
        // right after this returns.
        if (audioManager == null) {
            SignalingClient.getInstance().getHandler().post(() -> {
                initAudioManager(video);
            });
        }
        return callSession;
    }

    /**
     * Runs on the executor. Each branch compares the payload's getUserId with the current
     * session's callId to decide whether the message belongs to the call in progress, a different
     * call, or no call.
     */
    private void handleCallMessage(SignalMessage message) {

        // Requests carry peer signaling data. For the current call they are forwarded only in
        // Connected, Connecting or Outgoing, so data arriving while still Incoming is dropped.
        // With no active session the message is ignored.
        if (message.payload instanceof CallRequestMessage) {
            CallRequestMessage request = (CallRequestMessage) message.payload;
            if (currentSession != null && currentSession.state != CallState.Idle) {

                // Call payloads carry the call's id in getUserId.
                if (!request.getUserId().equals(currentSession.callId)) {
                    // A request for a different call while busy is answered with a Busy end
                    // message to the call's default recipients.
                    sendBusyMessage(message.target, request.getUserId(), null, message.sessionId);
                } else if (currentSession.state == CallState.Connected
                        || currentSession.state == CallState.Connecting
                        || currentSession.state == CallState.Outgoing) {

                    dispatchSignal(message.senderId, request.getData());
                }
            }
        } else if (message.payload instanceof CallInfoMessage) {
            // An invitation matters only if the local user is among its members.
            CallInfoMessage info = (CallInfoMessage) message.payload;
            if (!info.getMemberIds().contains(SignalingClient.getInstance().getLocalUserId())) {
                return;
            }

            // The remote members are the listed ids minus the local user plus the sender; for
            // example, an invitation from A listing [me, B] gives [B, A], with A as the active
            // user and target.
            List<String> members = new ArrayList<>(info.getMemberIds());
            members.remove(SignalingClient.getInstance().getLocalUserId());
            members.add(message.senderId);
            // A second invitation while any call is active gets a Busy reply to the recomputed
            // members instead of a new session.
            if (currentSession == null || currentSession.state == CallState.Idle) {
                CallSession session = createSession(message.target, info.getUserId(), info.isVideo(), members, message.senderId, message.senderId);
                session.sessionId = message.sessionId;
                this.currentSession = session;
                currentSession.setState(CallState.Incoming);
                currentSession.updateRemoteTimes(members, message.time);
                // The ring window is measured from the invitation's own time, so an invitation
                // that arrives 20 s late has about 40 s left, before clock offset.
                currentSession.scheduleWaitTimeout(message.time);
                currentSession.setRemoteTimestamp(message.senderId, message.time);
                this.callListener.onSessionCreated(session);
            } else {
                sendBusyMessage(message.target, info.getUserId(), members, message.sessionId);
            }
        } else if (message.payload instanceof CallOffer) {
            // Offers cover four cases. If the local user is listed and busy with another call, the
            // sender gets a Busy reply. If the local user is listed and idle, a new incoming
            // session is created. If the offer names the current call without listing the local
            // user, its members are added to that call. Otherwise the offer gets a Busy reply.
            CallOffer offer = (CallOffer) message.payload;
            if (offer.getMemberIds().contains(SignalingClient.getInstance().getLocalUserId())) {
                List<String> members = new ArrayList<>(offer.getMemberIds());
                if (currentSession != null && currentSession.state != CallState.Idle) {
                    // getLocalUserId returns the session's callId, so this is the same-call test;
                    // a repeat offer for the current call is ignored.
                    if (!offer.getUserId().equals(currentSession.getLocalUserId())) {
                        members.remove(SignalingClient.getInstance().getLocalUserId());
                        members.add(message.senderId);
                        List<CallOffer.CallMember> memberList = offer.getMembers();
                        if (memberList != null) {
                            for (CallOffer.CallMember member : memberList) {
                                members.add(member.userId);
                            }
                        }
                        // The Busy reply goes to the offer's members, the sender and everyone
                        // already in the call the offer describes.
                        sendBusyMessage(message.target, offer.getUserId(), members, message.sessionId);
                    }
                } else {
                    members.remove(SignalingClient.getInstance().getLocalUserId());
                    // The offer's caller becomes the active user while the sender becomes the
                    // target id, and these can be different users.
                    CallSession session = createSession(message.target, offer.getUserId(), offer.isVideo(), members, offer.getCallerId(), message.senderId);
                    session.sessionId = message.sessionId;
                    this.currentSession = session;
                    currentSession.setState(CallState.Incoming);
                    // Peers listed in the offer take the offer's time first; addIncomingUsers then
                    // adds the members already in the call with their own join times.
                    currentSession.updateRemoteTimes(currentSession.getRemoteUserIds(), message.time);
                    session.addIncomingUsers(offer.getMembers(), message.time, offer.getCallerId());
                    this.callListener.onSessionCreated(session);
                    // Auto-answer applies only when this account created the offer.
                    if (offer.isAutoAnswer() && SignalingClient.getInstance().getAccountId().equals(offer.getCreatorId())) {
                        session.answer(offer.isVideo());
                    }
                }
            } else {
                if (currentSession != null && currentSession.state != CallState.Idle
                        && currentSession.getLocalUserId().equals(offer.getUserId())) {
                    // addRemoteUsers puts a new RemotePeer for every listed id, replacing any
                    // existing entry with the same id.
                    currentSession.addRemoteUsers(offer.getMemberIds(), offer.isVideo(), offer.getCallerId());
                    currentSession.updateRemoteTimes(offer.getMemberIds(), message.time);
                } else {
                    List<String> members = new ArrayList<>(offer.getMemberIds());
                    members.remove(SignalingClient.getInstance().getLocalUserId());
                    members.add(message.senderId);
                    List<CallOffer.CallMember> memberList = offer.getMembers();
                    if (memberList != null) {
                        for (CallOffer.CallMember member : memberList) {
                            members.add(member.userId);
                        }
                    }
                    sendBusyMessage(message.target, offer.getUserId(), null, message.sessionId);
                }
            }
        }else if (message.payload instanceof CallAcceptMessage){
            // An accept for the current call either finishes a ring answered elsewhere or advances
            // the call; an accept for another call is answered as Busy.
            CallAcceptMessage answer = (CallAcceptMessage) message.payload;
            if (currentSession != null && currentSession.state != CallState.Idle) {
                if (answer.getUserId().equals(currentSession.callId)) {
                    // A Send-direction accept for our own ringing call means another device of
                    // this account answered. AcceptByOtherClient makes finishCall skip
                    // broadcasting an end message.
                    if (currentSession.state == CallState.Incoming && message.direction == MessageDirection.Send) {
                        currentSession.endCall(CallEndReason.AcceptByOtherClient);
                        return;
                    }
                    // Only the calling side moves from Outgoing to Connecting here; the answering
                    // side already did so in answerCall.
                    if (currentSession.state == CallState.Outgoing) {
                        currentSession.setState(CallState.Connecting);
                    }
                    currentSession.setVideoEnabled(answer.isVideo());
                    // Recording the sender's time can change the active user and, once the local
                    // side has synced, start connections through checkRemoteSessions.
                    currentSession.setRemoteTimestamp(message.senderId, message.time);
                } else if (message.direction == MessageDirection.Receive) {
                    // Only accepts received from others trigger a Busy reply, sent to that sender
                    // alone.
                    sendBusyMessage(message.target, answer.getUserId(), Arrays.asList(message.senderId), answer.getSessionId());
                }
            }

        }else if (message.payload instanceof CallEndMessage) {
            CallEndMessage endMessage = (CallEndMessage) message.payload;
            if (currentSession != null && currentSession.state != CallState.Idle) {
                if (currentSession.callId.equals(endMessage.getUserId())) {
                    // Hangup, Busy and Timeout become their Remote counterparts; every other
                    // reason is treated as RemoteNetworkError.
                    CallEndReason reason = CallEndReason.RemoteNetworkError;
                    switch (endMessage.getReason()) {
                        case Hangup:
                            reason = CallEndReason.RemoteHangup;
                            break;
                        case Busy:
                            reason = CallEndReason.RemoteBusy;
                            break;
                        case Timeout:
                            reason = CallEndReason.RemoteTimeout;
                            break;
                        default:
                            break;

                    }
                    // Only the sender leaves; endRemoteCall decides whether the whole call ends.
                    currentSession.endRemoteCall(message.senderId, reason);
                }
            }
        }   else if (message.payload instanceof CallMuteMessage) {
            CallMuteMessage muteMessage = (CallMuteMessage) message.payload;
            // Video mute changes are applied only once the call is Connected; setVideoEnabled
            // returns early when the flag is unchanged.
            if (currentSession != null && currentSession.state == CallState.Connected) {
                if (currentSession.callId.equals(muteMessage.getUserId())) {
                    currentSession.setVideoEnabled(muteMessage.isVideoEnabled());
                }
            }
        } else if (message.payload instanceof CallPresenceMessage) {
            CallPresenceMessage presenceMessage = (CallPresenceMessage) message.payload;
            if (currentSession != null && currentSession.callId.equals(presenceMessage.getUserId())) {
                if (currentSession.state != CallState.Idle) {
                    // Presence updates are applied in any non-Idle state and reach the listener
                    // only when a peer's muted flag actually changes.
                    currentSession.setRemoteMuted(message.senderId, presenceMessage.isMuted());
                }
            }
        }
    }

    /**
     * reportError is false, so a failed Busy reply is retried once and never ends the local call;
     * the receiver maps Busy to RemoteBusy.
     */
    private void sendBusyMessage(CallTarget target, String callId, List<String> members, long sessionId) {
        sendCallMessage(target, new CallEndMessage(callId, CallEndReason.Busy, sessionId), members, false, null);
    }

    /**
     * A null members list leaves recipients null. With reportError true, a send failure ends the
     * current call with SignalError. With reportError false, the message is sent once more and
     * that second result is ignored. A non-null listener hears about success on the executor.
     */
    void sendCallMessage(CallTarget target, SignalPayload payload, List<String> members, boolean reportError, SendProgressListener listener) {
        SignalMessage message = new SignalMessage();
        message.payload = payload;
        message.target = target;
        message.recipients = members == null ? null : members.toArray(new String[1]);
        Log.d("PCRTCClient", "sendCallMessage" + message.payload.getType());
        try {
            SignalingClient.getInstance().sendMessage(message, new SignalSendCallback() {

                // Acts on whichever session is current and not Idle when the failure is handled,
                // after first telling its listener.
                private void handleSendError() {
                    if (currentSession != null && currentSession.getState() != CallState.Idle) {
                        if (currentSession.sessionListener != null) {
                            currentSession.sessionListener.onError("Signal error");
                        }
                        currentSession.endCall(CallEndReason.SignalError);
                    }
                }

                @Override
                public void onPrepare(long messageId, long timestamp) {
                    Log.d("PCRTCClient", "send message prepared");
                }

                @Override
                public void onSuccess(long messageId, long timestamp) {
                    Log.d("PCRTCClient", "send message success");
                    if (listener != null) {
                        executor.submit(() -> {
                            listener.onProgress(messageId, timestamp);
                        });
                    }
                }

                @Override
                public void onFail(int errorCode) {
                    // The failure handling is moved to the executor so that endCall runs in order
                    // with other call work.
                    if (reportError) {
                        executor.submit(() -> {
                            handleSendError();
                        });
                    } else {
                        // Send once more without reporting errors.
                        try {
                            // The retry uses empty callbacks, so a second failure is silent and
                            // cannot loop.
                            SignalingClient.getInstance().sendMessage(message, new SignalSendCallback() {
                                @Override
                                public void onPrepare(long messageId, long timestamp) {
                                }

                                @Override
                                public void onFail(int errorCode) {
                                }

                                @Override
                                public void onSuccess(long messageId, long timestamp) {
                                }

                                @Override
                                public void onMediaUpload(String remoteUrl) {
                                }
                            });
                        } catch (SignalException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onMediaUpload(String remoteUrl) {
                }
            });
        } catch (SignalException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the seven call payload types are handled here. The return value is true only for
     * request, accept and end payloads and false for everything else, including invitation, offer,
     * presence and mute.
     */
    public boolean onReceiveCallMessage(SignalMessage message) {

        if (message.payload instanceof CallRequestMessage
                || message.payload instanceof CallInfoMessage
                || message.payload instanceof CallAcceptMessage
                || message.payload instanceof CallEndMessage
                || message.payload instanceof CallOffer
                || message.payload instanceof CallPresenceMessage
                || message.payload instanceof CallMuteMessage) {
            Log.d("PCRTCClient", "onReceiveCallMessage " + message.payload.getType());
            // If the time offset cannot be read, 0 is used and message ages are taken on the local
            // clock.
            long offset = 0;
            try {
                offset = SignalingClient.getInstance().getTimeOffset();
            } catch (SignalException e) {
                e.printStackTrace();
            }
            // Only Single and Group targets reach handleCallMessage; the stored-message cleanup
            // below still runs for every target type.
            if (message.target.type == CallTarget.CallTargetType.Single || message.target.type == CallTarget.CallTargetType.Group) {

                // Age on the shifted clock: for example, now 1,000,000, message time 950,000 and
                // offset 5,000 give 55,000 ms, under the 90 s limit, so the message is handled.
                long delay = System.currentTimeMillis() - (message.time - offset);
                // Besides received messages, accepts in either direction pass, which is how an
                // answer from another device of this account reaches the AcceptByOtherClient
                // branch.
                if (delay < 90 * 1000 && (message.direction == MessageDirection.Receive || message.payload instanceof CallAcceptMessage)) {

                    executor.submit(() -> {
                        handleCallMessage(message);
                    });
                }
            }

            // Runs on the caller's thread, not the executor. When this account accepted, or hung
            // up, the stored message with that session id is deleted; other end reasons and a
            // session id of 0 leave it in place.
            if ((message.payload instanceof CallAcceptMessage || message.payload instanceof CallEndMessage) && message.senderId.equals(SignalingClient.getInstance().getLocalUserId())) {

                long sessionId = 0;
                if (message.payload instanceof CallAcceptMessage) {
                    sessionId = ((CallAcceptMessage) message.payload).getSessionId();
                } else if (message.payload instanceof CallEndMessage) {
                    CallEndMessage endMessage = (CallEndMessage) message.payload;
                    if (endMessage.getReason() == CallEndReason.Hangup) {
                        sessionId = endMessage.getSessionId();
                    }
                }
                if (sessionId > 0) {

                    SignalMessage storedMessage = SignalingClient.getInstance().findMessage(sessionId);
                    if (storedMessage != null) {
                        SignalingClient.getInstance().deleteMessage(storedMessage.id);
                    }
                }
            }
            return message.payload instanceof CallRequestMessage
                    || message.payload instanceof CallAcceptMessage
                    || message.payload instanceof CallEndMessage;
        }
        return false;
    }

    /**
     * Every message is passed through; the hasMore flag and the per-message return values are
     * ignored.
     */
    @Override
    public void onMessages(List<SignalMessage> messages, boolean hasMore) {

        for (SignalMessage message : messages) {

            onReceiveCallMessage(message);
        }
    }

    /**
     * May be null; see the audioManager field.
     */
    public AudioDeviceController getAudioManager() {
        return audioManager;
    }

    public CallSession getCurrentSession() {
        return currentSession;
    }

    /**
     * A single call: its id and target, the remote peers keyed by user id, media options, timers
     * and the current state. All state changes go through setState, and endCall tears the session
     * down on the engine's executor.
     */
    public class CallSession {

        private static final String TAG = "PCRTCClient";
        public boolean isPaused;
        /**
         * The user who sent the invitation or offer that created the session.
         */
        public String targetId;

        private CallSession() {
        }

        public CallState getState() {
            return state;
        }

        private long createdAt = System.currentTimeMillis();
        /**
         * Keyed by user id. endRemoteCall removes single peers; finishCall releases them all but
         * leaves the map filled.
         */
        private Map<String, RemotePeer> remoteSessions = new HashMap<>();

        public boolean isVideoEnabled() {
            return videoFlag;
        }

        public boolean isScreenShare() {
            return false;
        }

        public boolean isAudioOnly() {
            return false;
        }

        public boolean isRecording() {
            return false;
        }

        public VideoStreamType videoType = VideoStreamType.VIDEO_TYPE_NONE;

        /**
         * Any layout change re-ranks every view, because a null active id makes updateVideoLayout
         * consider all peers.
         */
        View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateVideoLayout(null);
            }
        };


        /**
         * Picks the participant with the earliest positive time. The local user takes part with
         * lastSyncTime once that is set, and a remote must be strictly earlier to win, so the
         * local user wins ties. For example, local at 1500, A at 1000 and B at 1200 make A active.
         * With no times at all, callerId becomes null.
         */
        private void updateActiveUser() {

            long minTime = lastSyncTime > 0 ? lastSyncTime : Long.MAX_VALUE;
            String activeUser = null;
            if (lastSyncTime > 0) {
                activeUser = SignalingClient.getInstance().getLocalUserId();
            }
            for (Map.Entry<String, RemotePeer> entry : remoteSessions.entrySet()) {
                if (entry.getValue().remoteTime > 0 && entry.getValue().remoteTime < minTime) {
                    minTime = entry.getValue().remoteTime;
                    activeUser = entry.getKey();
                }
            }

            String prevUserId = callerId;
            callerId = activeUser;
            // The listener hears only of a non-empty, changed active user, and never when the
            // previous active user was the local user.
            if (!TextUtils.isEmpty(callerId) && !callerId.equals(prevUserId) && !SignalingClient.getInstance().getLocalUserId().equals(prevUserId)) {
                if (sessionListener != null) {
                    sessionListener.onActiveUserChanged(callerId);
                }
            }

        }

        private boolean useHighRes = true;

        /**
         * Does nothing when the flag is unchanged. Otherwise the listener is told on the current
         * thread and the status message is queued on the executor.
         */
        public void setVideoEnabled(boolean videoEnabled) {

            if (videoFlag == videoEnabled) {
                return;
            }

            videoFlag = videoEnabled;
            if (sessionListener != null) {
                sessionListener.onVideoChanged(videoEnabled);
            }
            executor.submit(() -> {
                sendMediaStatus(videoEnabled);
            });
        }

        private void sendMediaStatus(boolean videoEnabled) {

            // Skips sessions that were replaced or ended before the queued task ran.
            if (CallEngine.getInstance().currentSession != this || state == CallState.Idle) {
                return;
            }

            // The mute status goes out only once Connected, to every remote user. It is sent with
            // reportError true, so a failed send ends the call with SignalError.
            if (CallEngine.this.currentSession.getState() == CallState.Connected) {
                CallMuteMessage message = new CallMuteMessage(callId, videoEnabled);
                CallEngine.this.sendCallMessage(CallEngine.this.currentSession.callType, message, CallEngine.this.currentSession.getRemoteUserIds(), true, null);
            }
            // if turned off video
            if (videoEnabled) {
                if (capturer != null) {
                    try {
                        capturer.b();
                    } catch (InterruptedException e) {

                    }
                    capturer.a();
                    capturer = null;
                }
                releaseCapturer();
            }
        }

        public String getTargetId() {
            return targetId;
        }


        private boolean isEnded = false;

        /**
         * Returns callerId, which updateActiveUser keeps rewriting, so this is the earliest-joined
         * participant rather than necessarily the original caller.
         */
        public String getActiveUserId() {
            return callerId;
        }

        public long getStartTime() {
            return startTime;
        }

        public CallTarget getCallType() {
            return callType;
        }

        public CallEndReason getEndReason() {
            return endReason;
        }

        public long getEndTime() {
            return endTime;
        }

        /**
         * Returns a fresh list each time, so callers may change it; its order follows the HashMap
         * and is not defined.
         */
        public List<String> getRemoteUserIds() {
            List<String> userIds = new ArrayList<>();
            userIds.addAll(remoteSessions.keySet());
            return userIds;
        }

        public long getCreatedAt() {
            return createdAt;
        }

        /**
         * Public and mutable; updateActiveUser overwrites it whenever timestamps change or a peer
         * leaves.
         */
        public String callerId;
        /**
         * Compared against each call payload's getUserId to tell this call from others.
         */
        private String callId;
        private CallTarget callType;
        private boolean videoFlag;
        /**
         * Session id of the stored signaling message for this call; every use checks for a value
         * above 0 or looks it up with findMessage, which can return null.
         */
        private long sessionId;
        private p_2 capturer;
        private k_2 videoView;
        /**
         * Created with each session and released in stopCapture; initWebRtc hands it to the
         * hardware codec factories.
         */
        private org.webrtc.b_2 eglBase = org.webrtc.a_2.b();
        private p_2 screenCapturer;
        private Timer pendingTimer;
        private ViewGroup containerView;

        private MediaConstraints mediaConstraints;
        public RemotePeer.PeerMediaOptions mediaOptions;
        /**
         * Built by configureMedia and passed to createOffer when this side sends the offer.
         */
        public MediaConstraints answerConstraints;

        /**
         * Clears hasVideo and fires the shared peer listener's onReady, which queues
         * handleLocalReady on the executor.
         */
        public void releaseCapturer() {
            hasVideo = false;
            CallEngine.this.peerListener.onReady();
        }

        private boolean hasVideo;
        private boolean audioEnabled = true;
        private boolean useIsac;
        private boolean mediaReady;
        private String videoCodec;
        private boolean captureStopped;
        private int captureWidth;
        private int captureHeight;
        private int captureFps;
        /**
         * The invitation time that the ring window in scheduleWaitTimeout counts from.
         */
        private long setupTime;
        /**
         * At most one timer is live. Entering Connecting or calling scheduleWaitTimeout cancels
         * any previous one, and Connected, Idle, stopCapture and finishCall cancel it.
         */
        private Timer connectTimeoutTimer;
        /**
         * Public, but writing it directly skips the listeners, timers and resource handling done
         * in setState.
         */
        public CallState state;
        private boolean isOneToOne;
        /**
         * The local sync time, taken from the send timestamp of our accept. 0 means the local user
         * has not answered, which keeps checkRemoteSessions from starting connections.
         */
        private long lastSyncTime;
        public CallSessionListener sessionListener;
        /**
         * Set by endCall before finishCall runs; setState stores its ordinal in the call info, so
         * a call that connects records UnKnown (0) at connect time.
         */
        private CallEndReason endReason = CallEndReason.UnKnown;
        private long endTime;
        /**
         * Set on entering Connected; it stays 0 for calls that never connect, which makes the
         * reported duration 0.
         */
        private long startTime;
        public boolean isLocalMuted;

        /**
         * Returns early until initialize has set mediaOptions; otherwise it records the capturer
         * and rebuilds constraints through configureMedia.
         */
        public void createPeerConnection(String remoteUserId, p_2 videoCapturer, List iceServers) {

            if (mediaOptions == null) {
                Log.e(TAG, "Creating peer connection without initializing factory.");
                return;
            }
            this.capturer = videoCapturer;

            configureMedia();

            reportFactoryError(remoteUserId);

        }

        private void reportFactoryError(String remoteUserId) {
            Log.e(TAG, "Peerconnection factory is not created");
        }

        public void setSessionListener(CallSessionListener sessionListener) {
            this.sessionListener = sessionListener;
        }

        /**
         * Set by createCapturer according to which of its two passes produced the camera.
         */
        private boolean usingFrontCamera = true;

        /**
         * Requires mediaOptions to be set. The built-in echo cancellation and noise suppression
         * flags are passed as the inverse of the matching disable options, and the four callback
         * objects override nothing.
         */
        ie.a_2 createAudioModule(Context context) {
            // Only logs; the module is built the same way either way.
            if (!mediaOptions.useOpenSles) {
                Log.w(TAG, "External OpenSLES ADM not implemented yet.");
            }

            // Audio record and track callbacks.
            JavaAudioDeviceModule.b_2 audioRecordErrorCallback =
                    new JavaAudioDeviceModule.b_2() {

                    };
            JavaAudioDeviceModule.d_2 audioTrackErrorCallback =
                    new JavaAudioDeviceModule.d_2() {

                    };
            JavaAudioDeviceModule.c_2 audioRecordStateCallback =
                    new JavaAudioDeviceModule.c_2() {

                    };
            JavaAudioDeviceModule.e_2 audioTrackStateCallback =
                    new JavaAudioDeviceModule.e_2() {

                    };

            return JavaAudioDeviceModule.b(context)
                    .f(null)
                    .g(!mediaOptions.disableBuiltInAec)
                    .h(!mediaOptions.disableBuiltInNs)
                    .b(audioRecordErrorCallback)
                    .d(audioTrackErrorCallback)
                    .c(audioRecordStateCallback)
                    .e(audioTrackStateCallback)
                    .a();
        }


        /**
         * A late send timestamp is ignored once this session is Idle or no longer current, so it
         * cannot start connections in a newer call.
         */
        private void onTimeSync(long lastTime) {

            if (state != CallState.Idle && CallEngine.getInstance().currentSession == this) {
                updateRemoteTime(lastTime);
            }
        }

        /**
         * Returns callId, not a user id; handleCallMessage relies on this when testing whether an
         * offer is for the current call.
         */
        public String getLocalUserId() {
            return callId;
        }

        /**
         * True when the earliest-joined participant is this user; timeouts then report
         * RemoteTimeout instead of Timeout.
         */
        public boolean isLocalUser() {
            return callerId != null && callerId.equals(SignalingClient.getInstance().getLocalUserId());
        }

        /**
         * Runs on the executor through endCall and does nothing once Idle, so ending a call twice
         * tears it down only once. It stamps the end time, tells the remote side, switches to
         * Idle, releases views, peers and capture, and notifies both listeners. It then cancels
         * the timers.
         */
        private void finishCall(CallEndReason callEndReason) {
            if (state == CallState.Idle) {
                return;
            }

            endTime = System.currentTimeMillis();

            // Skipped for AcceptByOtherClient because the other device of this account is now in
            // the call.
            if (callEndReason != CallEndReason.AcceptByOtherClient) {
                CallEndMessage message = new CallEndMessage(callId, callEndReason, sessionId);
                // Sent with reportError false, so a failed end message is retried once and cannot
                // re-enter endCall.
                CallEngine.this.sendCallMessage(callType, message, getRemoteUserIds(), false, null);
            }

            // Going Idle first stores the end in the call info and frees the sensor, wake lock and
            // receiver, and it makes the Idle guards in sendMediaStatus, onTimeSync and
            // notifyAudioDeviceChanged ignore this session during teardown.
            setState(CallState.Idle);

            if (videoView != null) {
                videoView.a();
            }
            videoView = null;
            for (RemotePeer peer : remoteSessions.values()) {
                if (peer.renderer != null) {
                    peer.renderer.a();
                }
                peer.release();
            }

            stopCapture();

            if (this.sessionListener != null) {
                this.sessionListener.onCallEnded(callEndReason);
            }
            if (CallEngine.getInstance().callListener != null) {
                // The duration is end minus connect time: for example, connected at 10,000 and
                // ended at 70,000 reports 60,000 ms.
                CallEngine.getInstance().callListener.onCallEnded(callEndReason, startTime > 0 ? (int) (endTime - startTime) : 0);
            }

            if (connectTimeoutTimer != null) {
                try {
                    connectTimeoutTimer.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                connectTimeoutTimer = null;
            }
            if (pendingTimer != null) {
                pendingTimer.cancel();
                pendingTimer = null;
            }

        }

        /**
         * Records when this participant joined, then re-picks the active user and, if the local
         * side has synced, may start connections. Unknown senders are ignored.
         */
        public void setRemoteTimestamp(String senderId, long timestamp) {

            RemotePeer remotePeer = remoteSessions.get(senderId);
            if (remotePeer != null) {
                remotePeer.remoteTime = timestamp;

                updateActiveUser();
                checkRemoteSessions();
            }
        }

        /**
         * Stores the local sync time. The active user is recomputed only if none is set yet, and
         * pending peers are then connected.
         */
        private void updateRemoteTime(long syncTime) {
            lastSyncTime = syncTime;
            if (callerId == null) {
                updateActiveUser();
            }
            checkRemoteSessions();
        }

        /**
         * Passes the time to each listed peer's updateTime; ids without a peer are skipped.
         */
        public void updateRemoteTimes(List<String> userIds, long syncTime) {
            for (String userId : userIds) {
                RemotePeer remotePeer = remoteSessions.get(userId);
                if (remotePeer != null) {
                    remotePeer.updateTime(syncTime);
                }
            }
        }

        public void setRemoteTime(String userId, long syncTime) {
            RemotePeer remotePeer = remoteSessions.get(userId);
            if (remotePeer != null) {
                remotePeer.updateTime(syncTime);
            }
        }

        /**
         * The listener is told only when the flag actually changes for a known peer.
         */
        private void setRemoteMuted(String userId, boolean muted) {

            RemotePeer remotePeer = remoteSessions.get(userId);
            if (remotePeer != null) {
                if (remotePeer.muted != muted) {
                    remotePeer.muted = muted;
                    if (sessionListener != null) {
                        sessionListener.onRemotePaused(userId, muted);
                    }
                }
            }
        }

        /**
         * Marks which side offers and moves the session to Connecting. That restarts the 60 s
         * connect timer, but it has no effect once Connected. The connection itself is queued on
         * the executor, so it runs after the current task.
         */
        private void startRemoteConnection(String userId, boolean sendsOffer) {
            RemotePeer remotePeer = CallEngine.this.currentSession.getRemoteSession(userId);
            remotePeer.sendsOffer = sendsOffer;
            CallEngine.this.currentSession.setState(CallState.Connecting);
            if (capturer == null && !CallEngine.this.currentSession.isVideoEnabled()) {
                capturer = CallEngine.this.createCamera1Capturer();
            }
            if (CallEngine.this.currentSession.isVideoEnabled() && capturer != null) {
                try {
                    capturer.b();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                capturer.a();
                capturer = null;

                releaseCapturer();
            }
            executor.submit(() -> {
                connectRemote(userId, sendsOffer, remotePeer);
            });

        }

        /**
         * The peer connection is set up first, then this side creates an offer only if it was
         * chosen to, and finally the peer is started.
         */
        private void connectRemote(String remoteUid, boolean sendsOffer, RemotePeer peer) {
            createPeerConnection(remoteUid, capturer, CallEngine.this.iceServers);
            if (sendsOffer) {
                peer.createOffer(answerConstraints);
            }
            peer.start();
        }

        private void onSignalJson(String remote, JSONObject message) {

            RemotePeer remotePeer = CallEngine.this.getCurrentSession().getRemoteSession(remote);
            Log.d(TAG, "receive signal message " + message.toString());

            if (remotePeer != null) {
                remotePeer.handleSignal(message);
            }
        }

        /**
         * Returns null for an unknown user id.
         */
        public RemotePeer getRemoteSession(String userId) {

            if (remoteSessions != null) {
                return remoteSessions.get(userId);
            }

            return null;
        }

        /**
         * Acts only on the first call per session, while mediaOptions is still null; later calls
         * from addRemoteUsers keep the first options and codec setup.
         */
        public void initialize(Context context, RemotePeer.PeerEventListener listener, boolean videoCapture, int videoWidth, int videoHeight, int videoFps, int videoBitrate) {
            // Reset variables to initial states.

            if (mediaOptions == null) {
                mediaOptions =
                        new RemotePeer.PeerMediaOptions(videoCapture, false, videoWidth, videoHeight, videoFps, videoBitrate, "H264 Baseline", true,
                                true, 0, "OPUS", false, false, false, true, true, true, false, true,
                                null);
                hasVideo = mediaOptions.videoCapture;
                useIsac = false;
                captureStopped = true;

                mediaReady = false;

                capturer = null;

                pendingTimer = new Timer();

                if (mediaOptions.videoCapture) {
                    captureWidth = mediaOptions.videoWidth;
                    captureHeight = mediaOptions.videoHeight;
                    captureFps = mediaOptions.videoFps;

                    // Zero width or height falls back to 1280x720, and zero fps falls back to 30;
                    // for example, 0x0 at 0 fps captures 1280x720 at 30.
                    if (videoWidth == 0 || videoHeight == 0) {
                        captureWidth = 1280;
                        captureHeight = 720;
                    }
                    if (captureFps == 0) {
                        captureFps = 30;
                    }

                    Logging.b(TAG, "Capturing format: " + videoWidth + "x" + videoHeight + "@" + videoFps);
                }

                initWebRtc(context);

            }
        }

        /**
         * Builds the field-trial string, sets up WebRTC with it, picks codec factories by hardware
         * acceleration, and builds a factory with the audio module from createAudioModule.
         */
        private void initWebRtc(Context context) {
            mediaReady = false;

            // Field trials are concatenated Name/Value/ pairs; with FlexFEC on, the result is the
            // two FlexFEC entries followed by the IntelVP8 and VideoFrameEmit entries.
            String fieldTrials = "";
            if (mediaOptions.flexfecEnabled) {
                fieldTrials += "WebRTC-FlexFEC-03-Advertised/Enabled/WebRTC-FlexFEC-03/Enabled/";
                Log.d(TAG, "Enable FlexFEC field trial.");
            }
            fieldTrials += "WebRTC-IntelVP8/Enabled/";

            fieldTrials += "VideoFrameEmit/Enabled/";


            // Check preferred video codec.
            videoCodec = "H264";

            Log.d(TAG, "Preferred video codec: " + videoCodec);
            Log.d(TAG, "Initialize WebRTC. Field trials: " + fieldTrials + " Enable video HW acceleration: " + mediaOptions.hwAcceleration);

            // Initialization of factory
            PeerConnectionFactory.e(PeerConnectionFactory.c_2.a(context)
                    .c(fieldTrials)
                    .b(true)
                    .a());
            // Record event log.
            if (mediaOptions.tracing) {
                // The trace file goes to the root of external storage as webrtc-trace.txt.
                String logPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "webrtc-trace.txt";
                PeerConnectionFactory.g(logPath);
            }

            // Check preferred audio codec.
            useIsac = mediaOptions.audioCodec != null && mediaOptions.audioCodec.equals("ISAC");
            if (!mediaOptions.useOpenSles) {
                Log.d(TAG, "Disable OpenSL ES audio even if device supports it");
                WebRtcAudioManager.a(true);
            } else {
                Log.d(TAG, "Allow OpenSL ES audio if device supports it");
                WebRtcAudioManager.a(false);
            }

            WebRtcAudioRecord.b(new WebRtcAudioRecord.a_2() {
            });

            WebRtcAudioTrack.a(new WebRtcAudioTrack.a_2() {
            });

            // High profile is chosen only when the option text is exactly "H264 High".
            boolean highProfile = "H264 High".equals(mediaOptions.videoCodec);
            // Create peer connection factory.
            VideoEncoderFactory encoderFactory;
            VideoDecoderFactory decoderFactory;

            // The hardware pair is built with the session's EGL context; the software pair takes
            // none.
            if (mediaOptions.hwAcceleration) {
                encoderFactory = new m_2(this.eglBase.a(), true, highProfile);
                decoderFactory = new l_2(this.eglBase.a());
            } else {
                encoderFactory = new n_2();
                decoderFactory = new he.m_2();
            }

            ie.a_2 audioModule = createAudioModule(context);

            PeerConnectionFactory.c()
                    .c(null)
                    .b(audioModule)
                    .e(encoderFactory)
                    .d(decoderFactory)
                    .a();
            Log.d(TAG, "Peer connection factory created.");
            audioModule.release();
        }

        /**
         * This is the 60 s ring window, less the time already spent since setupTime on the shifted
         * clock. For example, now 100000, setupTime 70000 and offset 5000 give 60000 - 35000 =
         * 25000 ms. A window that has already run out still gets 10 ms, so an expired invite ends
         * promptly instead of never.
         */
        static long ringWindowLeft(long setupTime) {
            long delay = 60 * 1000 - (System.currentTimeMillis() - setupTime + SignalingClient.getInstance().getTimeOffset());
            if (delay <= 0) {
                delay = 10;
            }
            return delay;
        }

        /**
         * Any previous timer is cancelled before the new one is scheduled. The timer thread only
         * queues the check, and the check runs on the executor in order with other call work.
         */
        private void scheduleWaitTimeout(long setupTime) {
            this.setupTime = setupTime;
            if (connectTimeoutTimer != null) {
                connectTimeoutTimer.cancel();
                connectTimeoutTimer = null;
            }

            long delay = ringWindowLeft(setupTime);

            connectTimeoutTimer = new Timer();
            connectTimeoutTimer.schedule(new TimerTask() {

                private void checkConnectTimeout() {

                    // Ends the call only if this session is still current and has not connected,
                    // so a stale timer from a replaced session does nothing.
                    if (CallEngine.this.currentSession != null && CallEngine.this.currentSession == CallSession.this && CallEngine.this.currentSession.state != CallState.Connected) {
                        if (CallEngine.this.currentSession.sessionListener != null) {
                            CallEngine.this.currentSession.sessionListener.onError("Wait connect timeout");
                        }

                        // The reason follows isLocalUser: RemoteTimeout when the local user is the
                        // active caller, Timeout otherwise.
                        CallEngine.this.currentSession.endCall(CallEngine.this.currentSession.isLocalUser() ? CallEndReason.RemoteTimeout : CallEndReason.Timeout);
                    }

                }

                @Override
                public void run() {
                    CallEngine.this.executor.submit(() -> {
                        checkConnectTimeout();
                    });
                }
            }, delay);

        }

        /**
         * No-op when no stored message has this session id.
         */
        private void removeSignalMessage(long sessionId) {
            SignalMessage message = SignalingClient.getInstance().findMessage(sessionId);
            if (message != null) {
                SignalingClient.getInstance().deleteMessage(message.id);
            }
        }

        /**
         * Only works while Incoming. Our accept's send timestamp comes back through onSendProgress
         * and onTimeSync as lastSyncTime. checkRemoteSessions then uses that time to start the
         * peer connections.
         */
        private void answerCall(boolean video) {
            if (state != CallState.Incoming) {
                Log.d(TAG, "can not answer call in state " + state);
                return;
            }

            removeSignalMessage(sessionId);
            // Answering can add video but never remove it: if the session already has video, a
            // false argument is overridden.
            if (isVideoEnabled()) {
                video = true;
            }
            setVideoEnabled(video);
            setState(CallState.Connecting);

            CallAcceptMessage acceptMessage = new CallAcceptMessage(callId, video, sessionId);
            // Sent with reportError true, so a failed accept ends the call with SignalError.
            CallEngine.this.sendCallMessage(CallEngine.this.currentSession.callType, acceptMessage, CallEngine.this.currentSession.getRemoteUserIds(), true, (messageId, timestamp) -> { onSendProgress(messageId, timestamp); });

        }

        private void onSendProgress(long messageId, long timestamp) {
            executor.submit(() -> {
                onTimeSync(timestamp);
            });
        }

        /**
         * Queues answerCall on the executor, so the state check happens in order with incoming
         * messages.
         */
        public void answer(boolean videoEnabled) {
            executor.submit(() -> {
                answerCall(videoEnabled);
            });
        }

        /**
         * Applies a state change with its side effects and always notifies the session listener at
         * the end. Setting the same state again does nothing, except that a repeated Connected is
         * reported again.
         */
        void setState(CallState callState) {
            CallState oldState = state;
            if (oldState == callState) {

                if (callState == CallState.Connected && this.sessionListener != null) {
                    this.sessionListener.onStateChanged(callState);
                }
                return;
            }
            // A peer joining an established call goes through startRemoteConnection, which asks
            // for Connecting. Ignoring that keeps the session Connected and avoids a new 60 s
            // connect timeout.
            if (oldState == CallState.Connected && callState == CallState.Connecting) {
                return;
            }

            state = callState;

            if (callState == CallState.Incoming || callState == CallState.Outgoing) {
                callListener.onIncomingChanged(callState == CallState.Incoming);

                // Ringing in either direction turns on the proximity sensor and prepares the
                // screen-off wake lock; the sensor listener holds or releases the lock.
                sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                if (sensorManager != null) {
                    proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                    if (proximitySensor != null) {
                        sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_FASTEST);
                    }

                    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    if (powerManager != null) {
                        wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "wfc_bright:");
                        if (wakeLock != null) {
                            // With reference counting off, one release undoes any number of
                            // acquires, so the sensor listener's repeated acquires cannot leave
                            // the lock held.
                            wakeLock.setReferenceCounted(false);
                        }
                    }
                }
                phoneStateReceiver = new CallStateReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
                intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
                // Watches for new outgoing phone calls and phone-state changes for the rest of the
                // call; the Idle branch unregisters it.
                context.registerReceiver(phoneStateReceiver, intentFilter);
            } else if (callState == CallState.Idle || callState == CallState.Connected) {
                if (callState == CallState.Connected) {
                    startTime = System.currentTimeMillis();
                }
                if (callState == CallState.Idle) {
                    // A call that ends while still ringing, in either direction, also fires
                    // onConnecting.
                    if (oldState == CallState.Incoming
                            || oldState == CallState.Outgoing) {
                        callListener.onConnecting();
                    }
                }

                if (connectTimeoutTimer != null) {
                    connectTimeoutTimer.cancel();
                    connectTimeoutTimer = null;
                }

                // When a stored invitation exists, Connected writes the connect time and Idle
                // writes the end time. Both also store the video flag and the end reason ordinal.
                if (sessionId > 0) {
                    try {
                        SignalMessage message = SignalingClient.getInstance().findMessage(sessionId);
                        if (message != null && message.payload instanceof CallInfoMessage) {
                            CallInfoMessage info = (CallInfoMessage) message.payload;
                            long now = System.currentTimeMillis();
                            if (callState == CallState.Connected) {
                                info.setConnectTime(now);
                            } else {
                                info.setEndTime(now);
                            }
                            info.setVideoFlag(videoFlag);
                            info.setEndReason(endReason.ordinal());
                            if (CallEngine.this.multiClient) {
                                SignalingClient.getInstance().updateCallInfoAt(message.id, info, now);
                            } else {
                                SignalingClient.getInstance().updateCallInfo(message.id, info);
                            }

                        }
                    } catch (SignalException e) {
                        e.printStackTrace();
                    }

                }

                if (callState == CallState.Idle) {
                    // The wake lock is released only if the sensor was registered; all three
                    // fields are cleared either way.
                    if (sensorManager != null && proximitySensor != null) {
                        sensorManager.unregisterListener(proximityListener);
                        try {
                            if (wakeLock != null) {
                                if (wakeLock.isHeld()) {
                                    wakeLock.release();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    sensorManager = null;
                    proximitySensor = null;
                    wakeLock = null;
                    if (phoneStateReceiver != null) {
                        context.unregisterReceiver(phoneStateReceiver);
                        phoneStateReceiver = null;
                    }
                }
            } else if (callState == CallState.Connecting) {
                // Each entry into Connecting restarts a 60 s limit on reaching Connected.
                callListener.onConnecting();

                if (connectTimeoutTimer != null) {
                    connectTimeoutTimer.cancel();
                    connectTimeoutTimer = null;
                }

                connectTimeoutTimer = new Timer();
                connectTimeoutTimer.schedule(new TimerTask() {

                    private void checkConnectTimeout() {
                        if (CallEngine.this.currentSession != null && CallEngine.this.currentSession.state != CallState.Connected) {
                            if (CallEngine.this.currentSession.sessionListener != null) {
                                CallEngine.this.currentSession.sessionListener.onError("Connect timeout");
                            }

                            CallEngine.this.currentSession.endCall(CallEngine.this.currentSession.isLocalUser() ? CallEndReason.RemoteTimeout : CallEndReason.Timeout);
                        }
                    }

                    @Override
                    public void run() {
                        // Checked on the timer thread to avoid queueing work once connected, and
                        // checked again on the executor because the state can change in between.
                        if (CallEngine.this.currentSession != null && CallEngine.this.currentSession.state != CallState.Connected) {
                            CallEngine.this.executor.submit(() -> {
                                checkConnectTimeout();
                            });
                        }
                    }
                }, 60 * 1000);
            }

            if (sessionListener != null) {
                sessionListener.onStateChanged(callState);
            }
        }

        private void configureMedia() {


            // Media capture and constraints.
            if (capturer == null) {
                // Without a capturer, the call continues as audio only and the SDP constraints
                // below ask for no video.
                Log.w(TAG, "No camera on device. Switch to audio only call.");
                hasVideo = false;
            }
            if (hasVideo) {
                captureWidth = mediaOptions.videoWidth;
                captureHeight = mediaOptions.videoHeight;
                captureFps = mediaOptions.videoFps;
                // If video resolution not specified, default to HD.
                if (captureWidth == 0 || captureHeight == 0) {
                    // Same defaults as initialize: 0x0 becomes 1280x720.
                    captureWidth = 1280;
                    captureHeight = 720;
                }
                // If fps is not specified, default to 30.
                if (captureFps == 0) {
                    captureFps = 30;
                }

                Logging.b(TAG, "Capturing format: " + captureWidth + "x" + captureHeight + "@" + captureFps);
            }
            // Create audio constraints.
            mediaConstraints = new MediaConstraints();
            // With audio processing disabled, echo cancellation, auto gain, the high-pass filter
            // and noise suppression are all turned off.
            if (mediaOptions.noAudioProcessing) {
                Log.d(TAG, "Disabling audio processing");
                mediaConstraints.a.add(new MediaConstraints.a_2("googEchoCancellation", "false"));
                mediaConstraints.a.add(new MediaConstraints.a_2("googAutoGainControl", "false"));
                mediaConstraints.a.add(new MediaConstraints.a_2("googHighpassFilter", "false"));
                mediaConstraints.a.add(new MediaConstraints.a_2("googNoiseSuppression", "false"));
            }
            if (mediaOptions.levelControl) {
                Log.d(TAG, "Enabling level control.");
                mediaConstraints.a.add(new MediaConstraints.a_2("levelControl", "true"));
            }
            // Create SDP constraints.
            answerConstraints = new MediaConstraints();
            // Audio is always requested; video is requested only when the session still has video
            // after the capturer check above.
            answerConstraints.a.add(
                    new MediaConstraints.a_2("OfferToReceiveAudio", "true"));
            if (hasVideo) {
                answerConstraints.a.add(new MediaConstraints.a_2("OfferToReceiveVideo", "true"));
            } else {
                answerConstraints.a.add(new MediaConstraints.a_2("OfferToReceiveVideo", "false"));
            }
        }

        private void checkRemoteSessions() {
            // Nothing starts until the local user has answered and synced. After that, each peer
            // that has a time and is still Incoming or Outgoing is connected.
            if (lastSyncTime > 0) {
                for (RemotePeer remotePeer : remoteSessions.values()) {
                    if (remotePeer.remoteTime > 0
                            && (remotePeer.state == CallState.Incoming || remotePeer.state == CallState.Outgoing)) {
                        // The side that synced later creates the offer. For example, a peer at
                        // 1000 and local at 1500 give sendsOffer true, so the local side offers.
                        startRemoteConnection(remotePeer.userId, remotePeer.remoteTime < lastSyncTime);
                    }
                }
            }
        }

        /**
         * Finds the largest remote renderer, which must be strictly wider and taller than the
         * local view and any earlier pick. That renderer becomes the main surface under
         * everything, and the local view and other renderers are drawn on top. For example, with
         * no local view, A at 640x480 and B at 320x240, A is main and B overlays. With a non-null
         * activeId, only that peer is re-layered.
         */
        void updateVideoLayout(String activeId) {
            String largestId = SignalingClient.getInstance().getLocalUserId();
            int width = videoView == null ? 0 : videoView.getWidth();
            int height = videoView == null ? 0 : videoView.getHeight();
            SurfaceView mainView = videoView;
            List<SurfaceView> overlays = new ArrayList<>();
            for (Map.Entry<String, RemotePeer> entry : remoteSessions.entrySet()) {
                SurfaceView view = entry.getValue().renderer;
                if (view != null && view.getWidth() > width && view.getHeight() > height) {
                    width = view.getWidth();
                    height = view.getHeight();
                    largestId = entry.getKey();
                }
            }

            for (Map.Entry<String, RemotePeer> entry : remoteSessions.entrySet()) {
                if (activeId != null && !entry.getKey().equals(activeId)) {
                    continue;
                }
                boolean isLargest = entry.getKey().equals(largestId);
                RemotePeer peer = entry.getValue();
                SurfaceView overlay;
                if (isLargest) {
                    mainView = peer.renderer;
                    overlay = videoView;
                } else {
                    overlay = peer.renderer;
                }
                overlays.add(overlay);
            }
            if (mainView != null) {
                mainView.setZOrderOnTop(false);
                mainView.setZOrderMediaOverlay(false);
            }
            for (SurfaceView overlay : overlays) {
                if (overlay != null) {
                    overlay.setZOrderOnTop(true);
                    overlay.setZOrderMediaOverlay(true);
                }
            }
        }

        public void hangUp() {
            // Removes the stored invitation before ending, so the Hangup end message reaches the
            // others as RemoteHangup.
            removeSignalMessage(sessionId);
            this.endCall(CallEndReason.Hangup);
        }

        /**
         * A local id ends the whole call. If the active user leaves while no other remote has a
         * time and the local side has not synced, nobody who joined is left, so the call ends.
         * Otherwise the single peer is released and removed, and the call ends only when no peers
         * remain.
         */
        public void endRemoteCall(String remoteId, CallEndReason reason) {
            Log.e(TAG, "endCall " + remoteId + " " + reason.name());
            if (remoteId.equals(SignalingClient.getInstance().getLocalUserId())) {
                this.endCall(reason);
                return;
            }
            if (remoteId.equals(CallEngine.this.currentSession.getActiveUserId())) {
                boolean inCall = false;
                for (RemotePeer remotePeer : remoteSessions.values()) {
                    // For example, if active user A leaves, B joined at 1200 and the local side
                    // never answered, B keeps the call alive; if B had no time, the call ends with
                    // A's reason.
                    if (remotePeer.remoteTime > 0 && !remoteId.equals(remotePeer.userId)) {
                        inCall = true;
                        break;
                    }
                }
                if (!inCall && lastSyncTime <= 0) {
                    this.endCall(reason);
                    return;
                }
            }

            RemotePeer peer = remoteSessions.get(remoteId);
            if (peer != null) {
                if (peer.renderer != null) {
                    peer.renderer.a();
                }
                peer.container = null;
                peer.release();

                remoteSessions.remove(remoteId);
                // Listeners hear about a departure, and the active user is re-picked, only while
                // other peers remain; the last departure is reported through the end of the call
                // instead.
                if (this.sessionListener != null && remoteSessions.size() > 0) {
                    updateActiveUser();
                    this.sessionListener.onRemoteLeft(remoteId, reason, false);
                }
            }

            if (remoteSessions.size() == 0) {
                // A single-target or one-to-one call ends with the leaver's reason, while a group
                // ends with AllLeft.
                if (callType.type == CallTarget.CallTargetType.Single || isOneToOne) {
                    this.endCall(reason);
                } else {
                    this.endCall(CallEndReason.AllLeft);
                }
            }

        }

        /**
         * The reason is recorded at once, so getEndReason reflects it before the queued finishCall
         * runs. Only the first finishCall acts, so a later endCall can change endReason without a
         * second teardown.
         */
        public void endCall(CallEndReason reason) {
            this.endReason = reason;

            Log.d(TAG, "endCall " + reason.name());
            executor.submit(() -> {

                finishCall(reason);
            });
        }

        /**
         * Adds the members already in the call that an offer describes. Each gets its muted flag,
         * Outgoing if it is the active user or Incoming otherwise, the offer time, and then its
         * own join time. That last step can change the active user and start connections.
         */
        public void addIncomingUsers(List<CallOffer.CallMember> members, long time, String activeId) {
            for (CallOffer.CallMember member : members) {
                RemotePeer remotePeer = new RemotePeer(member.userId, CallEngine.this.peerListener, executor, this);
                remotePeer.userId = member.userId;
                remotePeer.muted = member.muted;
                remoteSessions.put(remotePeer.userId, remotePeer);
                remotePeer.setState(remotePeer.userId.equals(activeId) ? CallState.Outgoing : CallState.Incoming);
                this.setRemoteTime(remotePeer.userId, time);
                this.setRemoteTimestamp(remotePeer.userId, member.time);

                if (this.sessionListener != null) {
                    this.sessionListener.onRemoteJoined(remotePeer.userId, false);
                }
            }

        }

        /**
         * Video settings come from setVideoParams through VideoProfile. A new RemotePeer is put
         * for every id, with activeId as Outgoing and every other id as Incoming.
         */
        public void addRemoteUsers(List<String> remoteUsers, boolean video, String activeId) {

            VideoProfile profile = VideoProfile.create(CallEngine.this.videoFps, CallEngine.this.useLowLatency);
            initialize(CallEngine.this.context, CallEngine.this.peerListener, !video, profile.width, profile.height, profile.fps, profile.bitrate);

            for (String userId : remoteUsers) {
                RemotePeer remotePeer = new RemotePeer(userId, CallEngine.this.peerListener, executor, this);
                remotePeer.userId = userId;
                remotePeer.setState(userId.equals(activeId) ? CallState.Outgoing : CallState.Incoming);
                remoteSessions.put(userId, remotePeer);

                if (this.sessionListener != null) {
                    this.sessionListener.onRemoteJoined(userId, false);
                }
            }
        }

        /**
         * Frees both capturers, the local view and the EGL base, and cancels the connect timer.
         * The audio manager is released on the signaling client's handler, the same thread that
         * created it.
         */
        public void stopCapture() {
            Log.d(TAG, "Stopping capture.");

            if (capturer != null) {
                capturer.a();
                capturer = null;
            }
            if (screenCapturer != null) {
                screenCapturer.a();
                screenCapturer = null;
            }
            captureStopped = true;
            if (videoView != null) {
                videoView.a();
                videoView = null;
            }
            containerView = null;

            if (audioManager != null) {
                SignalingClient.getInstance().getHandler().post(() -> {
                    releaseAudioManager();
                });
            }
            Log.d(TAG, "Closing audio source.");
            Log.d(TAG, "Closing video source.");

            Log.d(TAG, "Closing peer connection factory.");
            eglBase.release();

            if (connectTimeoutTimer != null) {
                try {
                    connectTimeoutTimer.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                connectTimeoutTimer = null;
            }

        }

        /**
         * Runs on the signaling client's handler after stopCapture posts it; afterwards the next
         * createSession builds a new manager.
         */
        private void releaseAudioManager() {
            CallEngine.this.audioManager.release();
            CallEngine.this.audioManager = null;
        }
    }

    /**
     * Set by setVideoParams and read when addRemoteUsers builds a VideoProfile. Because initialize
     * acts once per session, a change affects only sessions that have not added users yet.
     */
    private boolean useLowLatency = false;
    private int videoFps = 30;

    /**
     * If no camera can be opened, the call is ended with OpenCameraFailure on the executor and
     * null is returned.
     */
    private p_2 createCamera1Capturer() {
        Logging.b("PCRTCClient", "Creating capturer using camera1 API.");
        he.f_2 enumerator = new he.d_2(this.isCamera2Enabled());
        p_2 capturer = this.createCapturer(enumerator);
        if (capturer == null) {
            executor.submit(() -> {
                onCameraOpenFailed();
            });
            return null;
        } else {
            return capturer;
        }

    }

    /**
     * The full device set is only logged; only the selected device is passed on to the session
     * listener.
     */
    private void onAudioDevicesChanged(AudioDeviceController.AudioDevice device, Set<AudioDeviceController.AudioDevice> devices) {
        Log.d("PCRTCClient", "onAudioManagerDevicesChanged: " + devices + ", selected: " + device);

        executor.submit(() -> {
            notifyAudioDeviceChanged(device);
        });
    }

    /**
     * Tells the listener first, then ends the current call, if any, with OpenCameraFailure.
     */
    private void onCameraOpenFailed() {
        if (this.currentSession != null) {
            if (this.currentSession.sessionListener != null) {
                this.currentSession.sessionListener.onError("Failure open camera");
            }

            this.currentSession.endCall(CallEndReason.OpenCameraFailure);
        }
    }

    /**
     * Makes two passes over the device names. It first tries those the enumerator's check accepts,
     * logged as front-facing, then the rest, and returns the first capturer that is created. It
     * returns null if none can be, for example when there are no devices at all.
     */
    private p_2 createCapturer(he.f_2 enumerator) {
        String[] deviceNames = enumerator.a();
        Logging.b("PCRTCClient", "Looking for front facing cameras.");

        for (String deviceName : deviceNames) {
            if (enumerator.b(deviceName)) {
                Logging.b("PCRTCClient", "Creating front facing camera capturer.");
                he.h_2 videoCapturer = enumerator.c(deviceName, null);
                if (videoCapturer != null) {
                    if (this.currentSession != null) {
                        this.currentSession.usingFrontCamera = true;
                    }

                    return videoCapturer;
                }
            }
        }

        Logging.b("PCRTCClient", "Looking for other cameras.");

        for (String deviceName : deviceNames) {
            if (!enumerator.b(deviceName)) {
                Logging.b("PCRTCClient", "Creating other camera capturer.");
                he.h_2 videoCapturer = enumerator.c(deviceName, null);
                if (videoCapturer != null) {
                    if (this.currentSession != null) {
                        this.currentSession.usingFrontCamera = false;
                    }

                    return videoCapturer;
                }
            }
        }

        return null;
    }

    /**
     * No range checks are made; the values are used the next time a session adds remote users.
     */
    public void setVideoParams(int maxFps, boolean lowLatency) {
        videoFps = maxFps;
        useLowLatency = lowLatency;
    }
}
