/*
 * Drives one-to-one calls from CALLER through the engine using the TestHost helper. The tests
 * check what the host's listeners see, what the engine sends back, and how the phone's devices and
 * the media libraries are set up. Each test starts a fresh host and finishes it afterwards.
 * Because the engine is one shared instance, tearDown also resets the video parameters to 30 fps
 * without low latency. Messages from the caller are stamped with callerTime, which is taken once
 * per test instance.
 */
package app.call;

import static app.call.TestHost.CALLER;
import static app.call.TestHost.CALL_ID;
import static app.call.TestHost.SINGLE;
import static app.call.TestHost.deliver;
import static app.call.TestHost.drain;
import static app.call.TestHost.sent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import java.util.Collections;

import callmessage.CallEndMessage;
import callmessage.CallMuteMessage;
import callmessage.CallPresenceMessage;
import callmessage.CallRequestMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.audio.JavaAudioDeviceModule;
import org.webrtc.voiceengine.WebRtcAudioManager;

import he.d_2;

/**
 * A one-to-one call from CALLER, answered here: connecting, video, presence, hanging up, the
 * phone's devices and the media set-up.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectedCallTest {

    /**
     * The caller's answer asks for both audio and video; the video flag is what lets a connected
     * peer show its renderer.
     */
    private static final String ANSWER = "{\"type\":\"answer\",\"OfferToReceiveAudio\":\"true\",\"OfferToReceiveVideo\":\"true\"}";

    private TestHost host;
    /**
     * Taken before the call starts, so a start time at or after it shows the session was stamped
     * later.
     */
    private final long now = TestHost.callerTime();

    @Before
    public void setUp() {
        host = TestHost.start();
    }

    @After
    public void tearDown() {
        // Undoes videoParamsShapeTheNextSession, whose low-latency 15 fps setting would otherwise
        // carry into the next test's session.
        CallEngine.getInstance().setVideoParams(30, false);
        host.finish();
    }

    @Test
    public void callersAnswerConnectsTheSession() {
        CallEngine.CallSession session = host.connect(ANSWER);
        assertEquals(CallEngine.CallState.Connected, session.getState());
        assertTrue(session.getStartTime() >= now);
        assertEquals(CallEngine.CallState.Connected, session.getRemoteSession(CALLER).state);
    }

    @Test
    public void videoChangesGoBothWays() {
        CallEngine.CallSession session = host.connect(ANSWER);
        session.setVideoEnabled(true);
        // contains rather than await: the local change is reported before setVideoEnabled returns,
        // while the mute message goes out asynchronously.
        assertTrue(host.events.contains("video:true"));
        host.await(() -> !sent(CallMuteMessage.class).isEmpty(), "mute message");
        CallMuteMessage mute = (CallMuteMessage) sent(CallMuteMessage.class).get(0).payload;
        assertEquals(CALL_ID, mute.getUserId());
        assertTrue(mute.isVideoEnabled());

        // The caller's mute message with false turns video off here, which the video:false event
        // shows.
        deliver(new CallMuteMessage(CALL_ID, false), CALLER, SINGLE, now);
        host.await("video:false");
        assertFalse(session.isVideoEnabled());
    }

    @Test
    public void presenceIsToldOnlyOnAChange() {
        host.invite(now);
        deliver(new CallPresenceMessage(CALL_ID, true), CALLER, SINGLE, now);
        // The second identical presence must not produce a second event; only the change to false
        // does.
        deliver(new CallPresenceMessage(CALL_ID, true), CALLER, SINGLE, now);
        deliver(new CallPresenceMessage(CALL_ID, false), CALLER, SINGLE, now);
        host.await("paused:caller:false");
        assertEquals(1, Collections.frequency(host.events, "paused:caller:true"));
    }

    @Test
    public void hangUpReportsTheDurationFromConnect() throws Exception {
        // A session that never connected reports a duration of 0.
        host.invite(now).hangUp();
        host.await("duration:Hangup:0");

        CallEngine.CallSession session = host.connect(ANSWER);
        Thread.sleep(20);
        session.hangUp();
        host.await("duration:Hangup:positive");
        assertTrue(host.events.contains("ended:Hangup"));
        // Index 1 is the second session's end message, because the unanswered call sent the first;
        // it goes to the caller only.
        CallEndMessage end = (CallEndMessage) sent(CallEndMessage.class).get(1).payload;
        assertEquals(CallEngine.CallEndReason.Hangup, end.getReason());
        assertArrayEquals(new String[]{CALLER}, sent(CallEndMessage.class).get(1).recipients);
    }

    @Test
    public void headsetReachesTheSessionListener() {
        host.invite(now);
        // A voice invitation routes to the earpiece by default; a plug broadcast with state 1
        // switches to the headset.
        host.await("audio:EARPIECE");
        TestHost.context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        host.await("audio:WIRED_HEADSET");
    }

    @Test
    public void nearTurnsTheScreenOffAndFarOn() {
        SensorManager sensors = (SensorManager) TestHost.context.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // With a maximum range of 5, a reading of 0 counts as near and holds the wake lock, while
        // a reading of 5 counts as far and releases it.
        shadowOf(proximity).setMaximumRange(5);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        shadowSensors.addSensor(proximity);
        host.invite(now);
        // The wake lock toggled by proximity is the latest one created, which happens during
        // invite.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();

        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{0}).build());
        assertTrue(wakeLock.isHeld());
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{5}).build());
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void phoneGoingOffHookHangsUp() {
        CallEngine.CallSession session = host.invite(now);
        Intent phone = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // A ringing phone leaves the call untouched; the same intent, with its state extra
        // replaced by OFFHOOK, hangs the call up through CallStateReceiver.
        TestHost.context.sendBroadcast(phone.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        drain();
        assertEquals(CallEngine.CallState.Incoming, session.getState());
        TestHost.context.sendBroadcast(phone.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        host.await("ended:Hangup");
    }

    @Test
    public void frontCameraFirstThenOthersAndNoneEndsTheCall() {
        TestHost.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        TestHost.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        host.connect(ANSWER).hangUp();
        host.await("ended:Hangup");
        // The front camera is chosen even at index 1; with only a back camera, that one is used.
        assertEquals("Camera 1, Facing front", d_2.lastDeviceName);

        // Camera info persists between sessions, so it is cleared before each case; with no camera
        // left, answering ends the call with OpenCameraFailure and an error event.
        ShadowCamera.clearCameraInfo();
        TestHost.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        host.connect(ANSWER).hangUp();
        host.await("ended:Hangup");
        assertEquals("Camera 0, Facing back", d_2.lastDeviceName);

        ShadowCamera.clearCameraInfo();
        host.invite(now).answer(false);
        host.await("ended:OpenCameraFailure");
        assertTrue(host.events.contains("error:Failure open camera"));
    }

    @Test
    public void videoParamsShapeTheNextSession() {
        CallEngine.getInstance().setVideoParams(15, true);
        // setVideoParams(15, true) gives the next session the values of VideoProfile.create(15,
        // true): 640x360, 15 fps and 500 kbps.
        RemotePeer.PeerMediaOptions options = host.invite(now).mediaOptions;
        assertEquals(640, options.videoWidth);
        assertEquals(360, options.videoHeight);
        assertEquals(15, options.videoFps);
        assertEquals(500, options.videoMaxBitrate);
    }

    @Test
    public void mediaIsSetUpFromTheSessionsOptions() throws Exception {
        host.connect(ANSWER);
        // The field trials string is built from the session's options and must match exactly.
        assertEquals("WebRTC-FlexFEC-03-Advertised/Enabled/WebRTC-FlexFEC-03/Enabled/WebRTC-IntelVP8/Enabled/VideoFrameEmit/Enabled/",
                PeerConnectionFactory.initialization.fieldTrials);
        assertNull(PeerConnectionFactory.tracePath);
        assertTrue(WebRtcAudioManager.openSlesBlacklisted);
        assertTrue(PeerConnectionFactory.created.encoderFactory instanceof org.webrtc.m_2);
        JavaAudioDeviceModule audio = (JavaAudioDeviceModule) PeerConnectionFactory.created.audioModule;
        // Built-in echo cancellation and noise suppression stay off, and the audio module ends up
        // released.
        assertFalse(audio.hardwareAec);
        assertFalse(audio.hardwareNs);
        assertTrue(audio.released);

        // Index 1 of the answer constraints is the video pair; its value travels as the string
        // "true" in the JSON answer sent to the caller.
        MediaConstraints.a_2 video = host.session.answerConstraints.a.get(1);
        assertEquals("OfferToReceiveVideo", video.a());
        assertEquals("true", video.b());
        assertEquals("true", TestHost.json(sent(CallRequestMessage.class).get(0)).getString("OfferToReceiveVideo"));
    }
}
