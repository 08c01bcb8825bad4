/*
 * Serves as both engine listeners for the tests, with helpers that feed the engine messages
 * through the signaling client and wait on its work. start runs init only for the first test in
 * the process, because the engine keeps its first context and listener; every start then resets
 * events and session. Each callback appends a short string such as created, state:Connected or
 * left:m1:Timeout to events. await polls those strings while drain runs the engine's executor and
 * the main looper. Tests read outgoing traffic through sent and json.
 */
package app.call;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import callmessage.CallRequestMessage;

import message.CallInfoMessage;
import message.SignalMessage;
import message.SignalPayload;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import signaling.SignalingClient;
import target.CallTarget;

/**
 * The host's part for the tests: inits the engine once per process, signs the chat stand-in in,
 * delivers messages and records what the engine tells it as short strings.
 */
public class TestHost implements CallEngine.CallEngineListener, CallEngine.CallSessionListener {

    static final String ME = "me";
    static final String CALLER = "caller";
    static final String CALL_ID = "call-1";
    /**
     * The session id that every delivered message carries, and the key that tests use to look up
     * stored records.
     */
    static final long SESSION_ID = 100;
    static final CallTarget SINGLE = new CallTarget(CallTarget.CallTargetType.Single);
    static final CallTarget GROUP = new CallTarget(CallTarget.CallTargetType.Group);

    // The engine keeps the context and listener of its first init.
    static Context context;
    /**
     * One host for the whole process, because the engine keeps the listener from its first init.
     */
    static final TestHost host = new TestHost();

    /**
     * Synchronized because callbacks may append from the engine's threads while the test thread
     * reads.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    volatile CallEngine.CallSession session;

    /**
     * Signs in as ME with a front camera, and forgets what earlier tests recorded.
     */
    static TestHost start() {
        if (context == null) {
            context = RuntimeEnvironment.getApplication();
            CallEngine.init(context, host);
        }
        host.events.clear();
        host.session = null;
        // Reconnects as ME on "account" for every test; offers must name this account to count as
        // this account's own.
        SignalingClient.getInstance().connect(ME, "account", 0);
        // Registers camera 0 as front-facing with ShadowCamera, so camera enumeration finds one
        // front camera.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        return host;
    }

    /**
     * A second back, so the local accept always syncs later than the caller and this side offers.
     */
    static long callerTime() {
        return System.currentTimeMillis() - 1000;
    }

    static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    static SignalMessage deliver(SignalPayload payload, String senderId, CallTarget target, long time) {
        SignalMessage message = new SignalMessage();
        message.payload = payload;
        message.senderId = senderId;
        message.target = target;
        // Every delivered message gets SESSION_ID; time is the server time the engine uses to
        // judge age and order, so tests pass past times to stand for old or earlier messages.
        message.sessionId = SESSION_ID;
        message.time = time;
        SignalingClient.getInstance().deliver(message);
        return message;
    }

    /**
     * CALLER invites ME and the others at that time; returns once the session rings. What earlier
     * calls told is forgotten.
     */
    CallEngine.CallSession invite(long time, String... others) {
        // Cleared so that the await below cannot be met by a session created earlier.
        events.clear();
        List<String> members = new ArrayList<>(Arrays.asList(others));
        // ME goes last; with others = {"third"} the list is [third, me].
        members.add(ME);
        deliver(new CallInfoMessage(CALL_ID, members, false), CALLER, SINGLE, time);
        await("created");
        return session;
    }

    /**
     * Runs the engine's queued work, and what it posts to the main looper, until none is left.
     */
    static void drain() {
        try {
            // The executor is private, so it is read by reflection.
            Field field = CallEngine.class.getDeclaredField("executor");
            field.setAccessible(true);
            ExecutorService executor = (ExecutorService) field.get(CallEngine.getInstance());
            for (int i = 0; i < 5; i++) {
                // An empty task whose get() returns only after the tasks queued before it have
                // run; idling the main looper then runs whatever those tasks posted. Five rounds
                // let work that passes between the two a few times settle, and await covers longer
                // chains.
                executor.submit(() -> {
                }).get();
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (Exception e) {
            // A reflection or task failure fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
    }

    void await(String event) {
        await(() -> events.contains(event), event);
    }

    void await(BooleanSupplier condition, String what) {
        // Polls for up to 10 s of wall-clock time; idle() runs only looper tasks that are already
        // due, so delayed posts need idleFor.
        long deadline = System.currentTimeMillis() + 10 * 1000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            drain();
        }
        // Checked again after the deadline, so a condition met on the last drain still passes; on
        // failure, every recorded event is listed.
        if (!condition.getAsBoolean()) {
            fail("no " + what + " in " + events);
        }
    }

    /**
     * CALLER's one-to-one call, answered here; CALLER answers the offer it gets.
     */
    CallEngine.CallSession connect(String answer) {
        int offers = sent(CallRequestMessage.class).size();
        CallEngine.CallSession session = invite(callerTime());
        session.answer(false);
        await(() -> sent(CallRequestMessage.class).size() > offers, "offer");
        deliver(new CallRequestMessage(CALL_ID, answer.getBytes()), CALLER, SINGLE, System.currentTimeMillis());
        await("state:Connected");
        return session;
    }

    static JSONObject json(SignalMessage message) throws JSONException {
        // Decodes the request's bytes with the platform default charset.
        return new JSONObject(new String(((CallRequestMessage) message.payload).getData()));
    }

    static List<SignalMessage> sent(Class<?> type) {
        List<SignalMessage> result = new ArrayList<>();
        // Filters by payload class, and builds a new list on every call.
        for (SignalMessage message : SignalingClient.getInstance().getSentMessages()) {
            if (type.isInstance(message.payload)) {
                result.add(message);
            }
        }
        return result;
    }

    /**
     * Leaves no live session behind: hangs up a running call and waits for its teardown.
     */
    void finish() {
        // Drains first so that a call still being set up reaches a settled state before it is
        // read.
        drain();
        CallEngine.CallSession current = CallEngine.getInstance().getCurrentSession();
        if (current != null && current.getState() != CallEngine.CallState.Idle) {
            current.hangUp();
        }
        // Runs the teardown that the hang-up queued.
        drain();
    }

    @Override
    public void onSessionCreated(CallEngine.CallSession session) {
        this.session = session;
        // Sets this host as the session listener, so session callbacks go to the same events list.
        session.setSessionListener(this);
        events.add("created");
    }

    @Override
    public void onCallEnded(CallEngine.CallEndReason reason, int duration) {
        // Durations between 0 and 60000, both excluded, are recorded as positive, so tests need no
        // exact value; anything else is kept as the number, for example duration:Timeout:0.
        events.add("duration:" + reason + ":" + (duration > 0 && duration < 60_000 ? "positive" : String.valueOf(duration)));
    }

    @Override
    public void onConnecting() {
        events.add("connecting");
    }

    @Override
    public void onIncomingChanged(boolean incoming) {
        events.add("incoming:" + incoming);
    }

    @Override
    public void onError(String error) {
        events.add("error:" + error);
    }

    @Override
    public void onAudioDeviceChanged(AudioDeviceController.AudioDevice device) {
        events.add("audio:" + device);
    }

    @Override
    public void onVideoChanged(boolean videoEnabled) {
        events.add("video:" + videoEnabled);
    }

    @Override
    public void onRemotePaused(String userId, boolean muted) {
        events.add("paused:" + userId + ":" + muted);
    }

    @Override
    public void onStateChanged(CallEngine.CallState state) {
        events.add("state:" + state);
    }

    @Override
    public void onCallEnded(CallEngine.CallEndReason reason) {
        events.add("ended:" + reason);
    }

    @Override
    public void onRemoteLeft(String userId, CallEngine.CallEndReason reason, boolean flag) {
        // The flag is not recorded.
        events.add("left:" + userId + ":" + reason);
    }

    @Override
    public void onRemoteJoined(String userId, boolean flag) {
        events.add("joined:" + userId);
    }

    @Override
    public void onActiveUserChanged(String userId) {
        events.add("active:" + userId);
    }
}
