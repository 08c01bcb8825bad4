/*
 * Tracks one remote member of a call session and drives its connection. The session creates a
 * peer, sets its state and invitation time with updateTime, and calls start when connecting. The
 * two timers run on the signaling client's handler and report Timeout or ConnectingTimeout to the
 * listener through the executor unless they are cancelled first. A received offer or answer goes
 * to handleSignal, which answers offers, cancels both timers, marks the peer and the session
 * Connected and tells the listener the peer is ready. Outgoing offers and answers are JSON built
 * from media constraints and sent to this peer only.
 */
package app.call;

import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.concurrent.ExecutorService;

import callmessage.CallRequestMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaConstraints;
import org.webrtc.k_2;

import signaling.SignalingClient;

/**
 * One remote user of a session: its state and times, its timers, the offer and answer exchanged
 * with it, and its renderer.
 */
public class RemotePeer {

    private static final String TAG = "PCRTCClient";

    public interface PeerEventListener {
        void onReady();

        void onError(String userId, String error);
    }

    /**
     * The media settings of a session.
     */
    public static class PeerMediaOptions {
        public final boolean videoCapture;
        public final boolean tracing;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        /**
         * In kbps; it carries the video profile's bitrate, for example 500 for a low-latency
         * profile.
         */
        public final int videoMaxBitrate;
        public final String videoCodec;
        public final boolean hwAcceleration;
        public final boolean flexfecEnabled;
        public final int audioStartBitrate;
        public final String audioCodec;
        public final boolean noAudioProcessing;
        public final boolean aecDump;
        public final boolean useOpenSles;
        public final boolean disableBuiltInAec;
        public final boolean disableBuiltInAgc;
        public final boolean disableBuiltInNs;
        public final boolean levelControl;
        public final boolean disableWebRtcAgcAndHpf;
        public final Object dataChannel;

        public PeerMediaOptions(boolean videoCapture, boolean tracing, int videoWidth, int videoHeight, int videoFps,
                                int videoMaxBitrate, String videoCodec, boolean hwAcceleration, boolean flexfecEnabled,
                                int audioStartBitrate, String audioCodec, boolean noAudioProcessing, boolean aecDump,
                                boolean useOpenSles, boolean disableBuiltInAec, boolean disableBuiltInAgc,
                                boolean disableBuiltInNs, boolean levelControl, boolean disableWebRtcAgcAndHpf,
                                Object dataChannel) {
            this.videoCapture = videoCapture;
            this.tracing = tracing;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoMaxBitrate = videoMaxBitrate;
            this.videoCodec = videoCodec;
            this.hwAcceleration = hwAcceleration;
            this.flexfecEnabled = flexfecEnabled;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.noAudioProcessing = noAudioProcessing;
            this.aecDump = aecDump;
            this.useOpenSles = useOpenSles;
            this.disableBuiltInAec = disableBuiltInAec;
            this.disableBuiltInAgc = disableBuiltInAgc;
            this.disableBuiltInNs = disableBuiltInNs;
            this.levelControl = levelControl;
            this.disableWebRtcAgcAndHpf = disableWebRtcAgcAndHpf;
            this.dataChannel = dataChannel;
        }
    }

    public String userId;
    public boolean muted;
    // When this user joined, on the server's clock; 0 until known.
    public long remoteTime;
    /**
     * Null until the session sets it; the timers read it when they fire, not when they are posted.
     */
    public CallEngine.CallState state;
    /**
     * Made at most once, after a signal asking for video arrives while a container is set; null
     * until then.
     */
    public k_2 renderer;
    // Where the host wants this user's video shown.
    public ViewGroup container;
    // Whether this side sends the offer.
    public boolean sendsOffer;

    private final PeerEventListener listener;
    private final ExecutorService executor;
    private final CallEngine.CallSession session;
    // The timers run on the signaling handler, and their errors are reported on the executor.
    private final Handler handler = SignalingClient.getInstance().getHandler();
    /**
     * Kept so that a repeated updateTime or start, or a release, can cancel the pending timer
     * before another is posted.
     */
    private Runnable joinTimeout;
    private Runnable connectTimeout;

    public RemotePeer(String userId, PeerEventListener listener, ExecutorService executor, CallEngine.CallSession session) {
        this.userId = userId;
        this.listener = listener;
        this.executor = executor;
        this.session = session;
    }

    public void setState(CallEngine.CallState state) {
        this.state = state;
    }

    /**
     * The user was invited at this server time, and has the same 60 s window as the session's
     * ring. A later call replaces the earlier window.
     */
    public void updateTime(long time) {
        handler.removeCallbacks(joinTimeout);
        joinTimeout = () -> {
            // The state is checked when the timer fires, so a peer that has since moved to
            // Connecting or Connected gets no Timeout.
            if (state == CallEngine.CallState.Incoming || state == CallEngine.CallState.Outgoing) {
                reportError("Timeout");
            }
        };
        // The delay is measured from the invitation time through ringWindowLeft, not from now.
        handler.postDelayed(joinTimeout, CallEngine.CallSession.ringWindowLeft(time));
    }

    /**
     * The peer is connecting, and has 60 s to connect. A peer that already connected stays so.
     */
    public void start() {
        if (state == CallEngine.CallState.Connected) {
            return;
        }
        state = CallEngine.CallState.Connecting;
        handler.removeCallbacks(connectTimeout);
        // Unlike the join timeout, this one reports whatever the state is; only release, which
        // runs when a signal connects the peer, stops it.
        connectTimeout = () -> reportError("ConnectingTimeout");
        handler.postDelayed(connectTimeout, 60 * 1000);
    }

    public void createOffer(MediaConstraints constraints) {
        sendSignal("offer", constraints);
    }

    /**
     * An offer is answered. An offer or an answer connects this peer, and shows its video when
     * the pairs ask for it and the host gave a container.
     */
    public void handleSignal(JSONObject json) {
        String type = json.optString("type");
        if ("offer".equals(type)) {
            // An offer is answered with the session's answer constraints, while an answer needs no
            // reply; both then fall through to connect the peer.
            sendSignal("answer", session.answerConstraints);
        } else if (!"answer".equals(type)) {
            Log.w(TAG, "unknown signal " + type);
            return;
        }
        // Both timers are cancelled first, so a pending Timeout or ConnectingTimeout cannot fire
        // after the peer has connected.
        release();
        state = CallEngine.CallState.Connected;
        session.setState(CallEngine.CallState.Connected);
        // optBoolean also accepts the string "true", which is how constraint values arrive in the
        // JSON; an answer that asks only for audio shows no video.
        if (json.optBoolean("OfferToReceiveVideo") && container != null) {
            // Posted to the handler, so the renderer is built and added there rather than on the
            // thread that delivered the signal.
            handler.post(this::showRenderer);
        }
        // Called on the delivering thread, after both the peer and the session are Connected.
        listener.onReady();
    }

    public void release() {
        handler.removeCallbacks(joinTimeout);
        handler.removeCallbacks(connectTimeout);
    }

    private void reportError(String error) {
        // Runs on the executor, so listeners receive errors there rather than on the handler where
        // the timers fire.
        executor.submit(() -> {
            listener.onError(userId, error);
        });
    }

    private void showRenderer() {
        // Prevents a second renderer when another offer or answer arrives, and skips the work if
        // the container was cleared before the post ran.
        if (container == null || renderer != null) {
            return;
        }
        renderer = new k_2(container.getContext());
        renderer.addOnLayoutChangeListener(session.layoutChangeListener);
        container.addView(renderer);
        session.updateVideoLayout(null);
    }

    private void sendSignal(String type, MediaConstraints constraints) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            if (constraints != null) {
                // Each constraint pair becomes one key with its value; for example, answer
                // constraints asking for video add "OfferToReceiveVideo":"true" beside
                // "type":"answer".
                for (MediaConstraints.a_2 pair : constraints.a) {
                    json.put(pair.a(), pair.b());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CallRequestMessage message = new CallRequestMessage(session.getLocalUserId(), json.toString().getBytes());
        // Addressed to this peer's user only, under the session's call type.
        CallEngine.getInstance().sendCallMessage(session.getCallType(), message, Collections.singletonList(userId), true, null);
    }
}
