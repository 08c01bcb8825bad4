/*
 * Plays alice's side of a one-to-one call from start to finish against the engine under
 * Robolectric, with bob simulated by handing signal messages straight to the signaling client. The
 * steps run in this order. The engine is set up with a listener that captures the session. The
 * client connects and a front camera is registered. Bob's invitation is delivered and alice
 * answers. Alice's offer is read back from the client's sent messages. Bob's answer is delivered,
 * followed by presence and video messages, and the call is hung up. Every step waits through
 * waitFor, which idles the main looper so work the engine posts there runs. The session and ended
 * fields are written from engine callbacks and polled from the test thread.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;

import java.util.Arrays;

import app.call.CallEngine;
import app.call.AudioDeviceController;

import callmessage.CallMuteMessage;
import callmessage.CallPresenceMessage;
import callmessage.CallRequestMessage;

import message.CallInfoMessage;
import message.SignalMessage;
import message.SignalPayload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import signaling.SignalingClient;
import target.CallTarget;

/**
 * The host's part, as a chat client plays it: "bob" calls "alice", alice answers, and the call
 * runs until she hangs up. Run under Robolectric by `mvn -q -Pexample test`.
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {

    /**
     * Every message bob sends is addressed to this one-to-one target.
     */
    private static final CallTarget CHAT = new CallTarget(CallTarget.CallTargetType.Single);
    /**
     * Volatile because engine callbacks write these fields while the test thread reads them inside
     * waitFor conditions.
     */
    private volatile CallEngine.CallSession session;
    private volatile boolean ended;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CallEngine.init(context, new CallEngine.CallEngineListener() {
            @Override
            public void onSessionCreated(CallEngine.CallSession created) {
                session = created;
                // The printer is attached as soon as the session exists, so no later state, audio
                // or video event is missed.
                created.setSessionListener(new SessionPrinter());
            }

            @Override
            public void onCallEnded(CallEngine.CallEndReason reason, int duration) {
                System.out.println("call ended: " + reason + " after " + duration + " ms");
                ended = true;
            }

            @Override
            public void onConnecting() {
            }

            @Override
            public void onIncomingChanged(boolean incoming) {
                System.out.println(incoming ? "state: Incoming" : "state: Outgoing");
            }
        });
        SignalingClient client = SignalingClient.getInstance();
        client.connect("alice", "alice-account", 0);
        // Answering with no camera registered ends the call with OpenCameraFailure, so one
        // front-facing camera is added at index 0 before the invitation arrives.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);

        deliver(new CallInfoMessage("call-7", Arrays.asList("alice"), false));
        // The wait passes only once the session has been created and has reached Incoming; session
        // alone becomes non-null earlier.
        waitFor(() -> session != null && session.getState() == CallEngine.CallState.Incoming);

        // Alice lets it ring a moment: the side that joins later makes the offer.
        Thread.sleep(200);
        session.answer(false);
        // Answering makes alice's side send its offer through the client; poll the sent messages
        // until one carries a CallRequestMessage.
        waitFor(() -> offer() != null);
        System.out.println("bob got: " + new String(((CallRequestMessage) offer().payload).getData()));
        // Bob's reply has type answer and asks only for audio, so the peer connects but no
        // renderer is shown, because OfferToReceiveVideo is absent.
        deliver(new CallRequestMessage("call-7", "{\"type\":\"answer\",\"OfferToReceiveAudio\":\"true\"}".getBytes()));
        waitFor(() -> session.getState() == CallEngine.CallState.Connected);

        deliver(new CallPresenceMessage("call-7", true));
        deliver(new CallMuteMessage("call-7", true));
        // A mute message with true switches the session's video on; wait until the session reports
        // it.
        waitFor(() -> session.isVideoEnabled());
        // Keeps the call connected for a while, so the duration reported at hang-up is well above
        // zero.
        Thread.sleep(1500);

        session.hangUp();
        waitFor(() -> ended);
    }

    /**
     * What bob sends reaches alice's chat client at the server's present time.
     */
    private static void deliver(SignalPayload payload) {
        SignalMessage message = new SignalMessage();
        message.payload = payload;
        message.senderId = "bob";
        message.target = CHAT;
        message.sessionId = 7;
        // Adding the client's time offset stamps the message on the server's clock, so the engine
        // reads it as sent just now.
        message.time = System.currentTimeMillis() + SignalingClient.getInstance().getTimeOffset();
        SignalingClient.getInstance().deliver(message);
    }

    private static SignalMessage offer() {
        // Returns the first CallRequestMessage among everything sent so far, or null while none
        // has been sent.
        for (SignalMessage message : SignalingClient.getInstance().getSentMessages()) {
            if (message.payload instanceof CallRequestMessage) {
                return message;
            }
        }
        return null;
    }

    /**
     * The engine works on its own thread and posts to the main looper, which this host runs.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of idle-then-sleep, about 5 s in all; each round runs whatever the
        // engine has posted to the main looper.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked again after the loop, so a condition met during the last round still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("the engine did not get there");
        }
    }

    private static class SessionPrinter implements CallEngine.CallSessionListener {
        @Override
        public void onError(String error) {
            System.out.println("error: " + error);
        }

        @Override
        public void onAudioDeviceChanged(AudioDeviceController.AudioDevice device) {
            System.out.println("audio device: " + device);
        }

        @Override
        public void onVideoChanged(boolean videoEnabled) {
            System.out.println("video enabled: " + videoEnabled);
        }

        @Override
        public void onRemotePaused(String userId, boolean muted) {
            System.out.println(userId + (muted ? " paused" : " resumed"));
        }

        @Override
        public void onStateChanged(CallEngine.CallState state) {
            System.out.println("state: " + state);
        }

        @Override
        public void onCallEnded(CallEngine.CallEndReason reason) {
            System.out.println("session ended: " + reason);
        }

        @Override
        public void onRemoteLeft(String userId, CallEngine.CallEndReason reason, boolean flag) {
            System.out.println(userId + " left: " + reason);
        }

        @Override
        public void onRemoteJoined(String userId, boolean flag) {
            System.out.println(userId + " joined");
        }

        @Override
        public void onActiveUserChanged(String userId) {
            System.out.println("active user: " + userId);
        }
    }
}
