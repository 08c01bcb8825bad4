/*
 * Checks how the call engine handles a one-to-one call that rings on this device. It drives the
 * engine through TestHost with CallInfoMessage invites from CALLER and reads back the listener
 * events, the session state and the messages the signaling client sent or stored. Some tests
 * deliver extra invites or accepts while a call rings to check the busy replies. Others pass
 * messages straight to onReceiveCallMessage to check which of them it reports as consumed.
 */
package app.call;

import static app.call.TestHost.CALLER;
import static app.call.TestHost.CALL_ID;
import static app.call.TestHost.ME;
import static app.call.TestHost.SESSION_ID;
import static app.call.TestHost.SINGLE;
import static app.call.TestHost.deliver;
import static app.call.TestHost.drain;
import static app.call.TestHost.sent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import callmessage.CallAcceptMessage;
import callmessage.CallEndMessage;
import callmessage.CallMuteMessage;
import callmessage.CallPingMessage;
import callmessage.CallPresenceMessage;
import callmessage.CallRequestMessage;

import message.CallInfoMessage;
import message.CallOffer;
import message.SignalMessage;
import message.SignalPayload;
import messaging.MessageDirection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import signaling.SignalingClient;

/**
 * A call that rings here: ringing, answering, other clients, time-outs, old messages, failed
 * sends and the call record.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    private TestHost host;
    private final long now = TestHost.callerTime();

    @Before
    public void setUp() {
        host = TestHost.start();
    }

    @After
    public void tearDown() {
        // The engine is a single shared instance, so this flag would otherwise carry over from one
        // test to the next.
        CallEngine.getInstance().multiClient = false;
        host.finish();
    }

    @Test
    public void inviteForThisUserRingsAndASecondGetsBusy() {
        // A record for call-0 that does not list ME; if it rang, the invite below would find the
        // engine busy and never report created.
        deliver(new CallInfoMessage("call-0", Arrays.asList("someone"), false), CALLER, SINGLE, now);
        CallEngine.CallSession session = host.invite(now, "third");

        assertEquals(CallEngine.CallState.Incoming, session.getState());
        assertEquals(CALL_ID, session.getLocalUserId());
        // incoming:true comes before created, and these are the first two events after the invite
        // clears the list.
        assertEquals(Arrays.asList("incoming:true", "created"), host.events.subList(0, 2));
        // Ringing is expected to hold a wake lock and to register a CallStateReceiver with the
        // application.
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
        assertTrue(shadowOf((Application) TestHost.context).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver instanceof CallStateReceiver));

        // A second invite, call-2 from other, arrives while this one rings.
        deliver(new CallInfoMessage("call-2", Arrays.asList(ME, "x"), false), "other", SINGLE, now);
        drain();
        assertEquals(1, Collections.frequency(host.events, "created"));
        SignalMessage busy = sent(CallEndMessage.class).get(0);
        CallEndMessage end = (CallEndMessage) busy.payload;
        assertEquals("call-2", end.getUserId());
        assertEquals(CallEngine.CallEndReason.Busy, end.getReason());
        // Busy goes to the other listed member (x) and then to the sender, never to ME.
        assertArrayEquals(new String[]{"x", "other"}, busy.recipients);
    }

    @Test
    public void answerSendsTheAcceptAndOffersToTheEarlierCaller() throws Exception {
        // Answering sends the accept; the invite's time is a second older than this answer, so
        // this side is the one that sends the offer.
        CallEngine.CallSession session = host.invite(now);
        session.answer(false);
        host.await(() -> !sent(CallRequestMessage.class).isEmpty(), "offer");

        assertEquals(CallEngine.CallState.Connecting, session.getState());
        assertTrue(host.events.contains("connecting"));
        // The ring message stored under SESSION_ID is gone after answering.
        assertNull(SignalingClient.getInstance().findMessage(SESSION_ID));
        SignalMessage accept = sent(CallAcceptMessage.class).get(0);
        assertEquals(CALL_ID, ((CallAcceptMessage) accept.payload).getUserId());
        assertEquals(SESSION_ID, ((CallAcceptMessage) accept.payload).getSessionId());
        // The accept carries the call id and the session id and goes only to CALLER.
        assertArrayEquals(new String[]{CALLER}, accept.recipients);
        SignalMessage offer = sent(CallRequestMessage.class).get(0);
        assertArrayEquals(new String[]{CALLER}, offer.recipients);
        assertEquals("offer", TestHost.json(offer).getString("type"));

        // A second answer while Connecting sends no second accept.
        session.answer(false);
        drain();
        assertEquals(1, sent(CallAcceptMessage.class).size());
    }

    @Test
    public void acceptByOwnOtherClientStopsRingingAndOneForAnotherCallGetsBusy() {
        host.invite(now);
        // An accept for unrelated call-9 gets a busy reply that echoes its own session id, 55, not
        // SESSION_ID.
        deliver(new CallAcceptMessage("call-9", false, 55), "stranger", SINGLE, now);
        drain();
        SignalMessage busy = sent(CallEndMessage.class).get(0);
        assertEquals("call-9", ((CallEndMessage) busy.payload).getUserId());
        assertEquals(55, ((CallEndMessage) busy.payload).getSessionId());
        assertArrayEquals(new String[]{"stranger"}, busy.recipients);

        // An accept sent by ME for this call comes from another client of the same account;
        // ringing ends with AcceptByOtherClient and no end message of its own is sent.
        deliver(new CallAcceptMessage(CALL_ID, false, SESSION_ID), ME, SINGLE, now);
        host.await("ended:AcceptByOtherClient");
        assertEquals(1, sent(CallEndMessage.class).size());
        assertFalse(SignalingClient.getInstance().findMessage(SESSION_ID).payload instanceof CallInfoMessage);
    }

    @Test
    public void inviteOlderThanTheRingWindowTimesOutAtOnce() {
        // An invite dated 70 s back is already past the ring window, so it ends at once with
        // Timeout, the Wait connect timeout error and a duration of 0.
        host.invite(now - 70 * 1000);
        host.await("ended:Timeout");
        assertTrue(host.events.contains("error:Wait connect timeout"));
        assertTrue(host.events.contains("duration:Timeout:0"));
    }

    @Test
    public void oldMessagesAreDroppedAndOwnAcceptOrHangupDeletesTheRingMessage() {
        CallEngine engine = CallEngine.getInstance();
        SignalMessage old = message(new CallInfoMessage(CALL_ID, Arrays.asList(ME), false), CALLER);
        // 91 s old: onReceiveCallMessage returns false and no session is made.
        old.time = now - 91 * 1000;
        assertFalse(engine.onReceiveCallMessage(old));
        drain();
        assertFalse(host.events.contains("created"));

        // Request, accept and end messages are reported as consumed, even from a stranger with no
        // matching call.
        List<SignalPayload> consumed = Arrays.asList(new CallRequestMessage("c", new byte[0]),
                new CallAcceptMessage("c", false, 0), new CallEndMessage("c", CallEngine.CallEndReason.Busy, 0));
        for (SignalPayload payload : consumed) {
            // The payload type is the assertion message, so a failure names which kind of message
            // broke.
            assertTrue(payload.getType(), engine.onReceiveCallMessage(message(payload, "stranger")));
        }
        // Invites, offers, presence, mute and ping messages all return false.
        List<SignalPayload> handledOnly = Arrays.asList(new CallInfoMessage("c", Arrays.asList("x"), false),
                new CallOffer("c", "x", "x", Arrays.asList("x"), null, false, false),
                new CallPresenceMessage("c", true), new CallMuteMessage("c", true), new CallPingMessage());
        for (SignalPayload payload : handledOnly) {
            assertFalse(payload.getType(), engine.onReceiveCallMessage(message(payload, "stranger")));
        }

        // Stores a message under SESSION_ID for the two ends below to act on.
        deliver(new CallInfoMessage(CALL_ID, Arrays.asList("x"), false), CALLER, SINGLE, now);
        // An end from ME has direction Send; with reason Busy the stored message is kept.
        engine.onReceiveCallMessage(message(new CallEndMessage(CALL_ID, CallEngine.CallEndReason.Busy, SESSION_ID), ME));
        assertNotNull(SignalingClient.getInstance().findMessage(SESSION_ID));
        // With reason Hangup, the same end deletes it.
        engine.onReceiveCallMessage(message(new CallEndMessage(CALL_ID, CallEngine.CallEndReason.Hangup, SESSION_ID), ME));
        assertNull(SignalingClient.getInstance().findMessage(SESSION_ID));
        drain();
    }

    @Test
    public void failedAcceptEndsTheCallAndAFailedBusyIsSentAgain() {
        CallEngine.CallSession session = host.invite(now);
        // The next send fails; that send is the busy reply to call-2.
        SignalingClient.getInstance().failNextSends(1);
        deliver(new CallInfoMessage("call-2", Arrays.asList(ME), false), "other", SINGLE, now);
        drain();
        // One busy end is still expected in the sent list after the failed first try, and the
        // ringing call is untouched.
        assertEquals(1, sent(CallEndMessage.class).size());
        assertEquals(CallEngine.CallState.Incoming, session.getState());

        // This time the accept's send fails, which ends the call with SignalError and reports
        // Signal error.
        SignalingClient.getInstance().failNextSends(1);
        session.answer(false);
        host.await("ended:SignalError");
        assertTrue(host.events.contains("error:Signal error"));
    }

    @Test
    public void missedCallRecordGetsTheEndTimeFlagAndReason() {
        // Set only here; tearDown resets it.
        CallEngine.getInstance().multiClient = true;
        host.invite(now);
        deliver(new CallEndMessage(CALL_ID, CallEngine.CallEndReason.Hangup, SESSION_ID), CALLER, SINGLE, now);
        host.await("ended:RemoteHangup");

        SignalMessage record = SignalingClient.getInstance().findMessage(SESSION_ID);
        CallInfoMessage info = (CallInfoMessage) record.payload;
        // The end time is at or after now, the connect time stays 0 because the call never
        // connected, and the end reason is stored as the ordinal of RemoteHangup.
        assertTrue(info.getEndTime() >= now);
        assertEquals(0, info.getConnectTime());
        assertFalse(info.getVideoFlag());
        assertEquals(CallEngine.CallEndReason.RemoteHangup, CallEngine.CallEndReason.fromOrdinal(info.getEndReason()));
        assertTrue(record.updateTime >= now);
    }

    @Test
    public void endReasonsComeBackFromTheirOrdinals() {
        for (CallEngine.CallEndReason reason : CallEngine.CallEndReason.values()) {
            assertEquals(reason, CallEngine.CallEndReason.fromOrdinal(reason.ordinal()));
        }
        // Out-of-range ordinals such as -1 and 16 are expected to give UnKnown.
        assertEquals(CallEngine.CallEndReason.UnKnown, CallEngine.CallEndReason.fromOrdinal(-1));
        assertEquals(CallEngine.CallEndReason.UnKnown, CallEngine.CallEndReason.fromOrdinal(16));
    }

    @Test
    public void remoteEndReasonsAreMapped() {
        CallEngine.CallEndReason[][] mapping = {
                {CallEngine.CallEndReason.Hangup, CallEngine.CallEndReason.RemoteHangup},
                {CallEngine.CallEndReason.Busy, CallEngine.CallEndReason.RemoteBusy},
                {CallEngine.CallEndReason.Timeout, CallEngine.CallEndReason.RemoteTimeout},
                {CallEngine.CallEndReason.MediaError, CallEngine.CallEndReason.RemoteNetworkError},
        };
        // One call per pair: a reason sent by CALLER must end the ringing call with its Remote
        // form; each call has to end before the next invite, or that invite would never report
        // created.
        for (CallEngine.CallEndReason[] pair : mapping) {
            host.invite(now);
            deliver(new CallEndMessage(CALL_ID, pair[0], SESSION_ID), CALLER, SINGLE, now);
            host.await("ended:" + pair[1]);
        }
    }

    /**
     * Builds a message without going through deliver: sender ME counts as sent by this account and
     * any other sender as received; sessionId is left at 0, unlike deliver.
     */
    private SignalMessage message(SignalPayload payload, String senderId) {
        SignalMessage message = new SignalMessage();
        message.payload = payload;
        message.senderId = senderId;
        message.target = SINGLE;
        message.direction = ME.equals(senderId) ? MessageDirection.Send : MessageDirection.Receive;
        message.time = now;
        return message;
    }
}
