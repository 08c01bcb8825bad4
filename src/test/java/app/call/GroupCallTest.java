/*
 * Drives the call engine through TestHost with group-call offers from CALLER, then checks the
 * listener events, session state and sent messages that come back. Each test starts with
 * TestHost.start and ends with finish, which hangs up any session still running. The offer helper
 * clears the recorded events and delivers a CallOffer that lists CALLER as the one member already
 * present. It then waits for the session to be created and, for an offer from this account, also
 * waits for the engine's own CallRequestMessage. Member and message times are set relative to now,
 * which decides which peer counts as earliest or as timed out.
 */
package app.call;

import static app.call.TestHost.CALLER;
import static app.call.TestHost.GROUP;
import static app.call.TestHost.ME;
import static app.call.TestHost.SESSION_ID;
import static app.call.TestHost.deliver;
import static app.call.TestHost.drain;
import static app.call.TestHost.sent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import callmessage.CallAcceptMessage;
import callmessage.CallEndMessage;
import callmessage.CallRequestMessage;

import message.CallOffer;
import message.SignalMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Group calls offered by CALLER, who is already in the call: members, auto-answer, busy replies,
 * joins and leaves, the active user, peer time-outs and the video layout.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupCallTest {

    /**
     * Call id shared by every offer, accept, request and end below, so they all reach one session;
     * group-2 in the first test is deliberately a different call.
     */
    private static final String GROUP_ID = "group-1";

    private TestHost host;
    /**
     * Taken when the test object is built, one second behind the clock, so local actions always
     * come later than it.
     */
    private final long now = TestHost.callerTime();

    @Before
    public void setUp() {
        host = TestHost.start();
    }

    @After
    public void tearDown() {
        // Hangs up whatever session is left, so the next test does not start while a call still
        // runs and get a busy reply.
        host.finish();
    }

    /**
     * CALLER (in the call since the given time) offers the group call to ME and the members;
     * with ownAccount, this account created it and it is answered at once.
     */
    private CallEngine.CallSession offer(boolean ownAccount, long time, String... members) {
        // Cleared first so that await("created") waits for this offer's session and cannot be met
        // by one created earlier in the same test.
        host.events.clear();
        // Count of offers already sent, so the wait below looks for a new one even when an earlier
        // call in this test sent some.
        int offers = sent(CallRequestMessage.class).size();
        // The third argument decides ownership: "account" is the account TestHost.start connects
        // with, and any other value marks the call as made elsewhere; CALLER is the one listed
        // member, with the given time.
        CallOffer offer = new CallOffer(GROUP_ID, CALLER, ownAccount ? "account" : "other-account", Arrays.asList(members),
                Collections.singletonList(new CallOffer.CallMember(CALLER, true, time)), false, true);
        deliver(offer, CALLER, GROUP, time);
        host.await("created");
        // Only an own-account offer is answered at once, which sends a CallRequestMessage; waiting
        // for it lets the test read the state after that answer.
        if (ownAccount) {
            host.await(() -> sent(CallRequestMessage.class).size() > offers, "offer");
        }
        return host.session;
    }

    /**
     * Most recent sent message of that type; sent() builds a new list on every call, so it is
     * built twice here, and an empty result throws IndexOutOfBoundsException.
     */
    private static SignalMessage lastSent(Class<?> type) {
        return sent(type).get(sent(type).size() - 1);
    }

    @Test
    public void groupOfferRingsWithEveryMemberAndAutoAnswersOnlyOwnCalls() {
        // Offer from another account: it rings but is not answered.
        CallEngine.CallSession session = offer(false, now, ME, "m1", "m2");
        // Remote users are CALLER plus the members other than ME, so ME is never its own remote
        // peer.
        assertEquals(new HashSet<>(Arrays.asList(CALLER, "m1", "m2")), new HashSet<>(session.getRemoteUserIds()));
        assertTrue(session.getRemoteSession(CALLER).muted);

        // A second group call, group-2, from x while this one rings; it is expected to get a busy
        // CallEndMessage instead of a new session.
        deliver(new CallOffer("group-2", "x", "account", Arrays.asList(ME, "y"),
                Collections.singletonList(new CallOffer.CallMember("z", false, now)), false, true), "x", GROUP, now);
        // An offer for the ringing call with a null member list only adds m3 as joined, without
        // starting another call.
        deliver(new CallOffer(GROUP_ID, CALLER, "account", Arrays.asList("m3"), null, false, false), CALLER, GROUP, now);
        host.await("joined:m3");
        SignalMessage busy = sent(CallEndMessage.class).get(0);
        assertEquals("group-2", ((CallEndMessage) busy.payload).getUserId());
        // Busy goes to the invitees other than ME (y), then the sender (x), then the listed member
        // (z).
        assertArrayEquals(new String[]{"y", "x", "z"}, busy.recipients);
        // Neither extra offer changed the ringing call.
        assertEquals(CallEngine.CallState.Incoming, session.getState());
        // Hung up here so that the engine has no call when the own-account offer below arrives.
        session.hangUp();
        host.await("ended:Hangup");

        // The same offer from this account is answered at once, so it is Connecting, and exactly
        // one accept has gone out because the first call was never answered.
        session = offer(true, now, ME, "m1", "m2");
        assertEquals(CallEngine.CallState.Connecting, session.getState());
        assertEquals(1, sent(CallAcceptMessage.class).size());
    }

    @Test
    public void laterMembersOfferIsAnsweredAndConnects() throws Exception {
        offer(true, now, ME, "m1");
        // m1 accepts at now+5000, later than ME's own answer at about now+1000, so m1 is the side
        // that offers and ME must answer it.
        deliver(new CallAcceptMessage(GROUP_ID, false, SESSION_ID), "m1", GROUP, now + 5000);
        deliver(new CallRequestMessage(GROUP_ID, "{\"type\":\"offer\",\"OfferToReceiveAudio\":\"true\"}".getBytes()), "m1", GROUP, now + 5000);
        host.await("state:Connected");

        // The offer sent on auto-answer, plus the answer to m1.
        assertEquals(2, sent(CallRequestMessage.class).size());
        SignalMessage answer = lastSent(CallRequestMessage.class);
        assertArrayEquals(new String[]{"m1"}, answer.recipients);
        JSONObject json = TestHost.json(answer);
        assertEquals("answer", json.getString("type"));
        // The answer echoes the offer's OfferToReceiveAudio value.
        assertEquals("true", json.getString("OfferToReceiveAudio"));
    }

    @Test
    public void membersLeaveOneByOneAndTheLastEndsAsAllLeft() {
        offer(true, now, ME, "m1", "m2");
        // m1 hangs up and m2 reports busy; each is only removed and reported as left, with the
        // reason mapped to its Remote form.
        deliver(new CallEndMessage(GROUP_ID, CallEngine.CallEndReason.Hangup, SESSION_ID), "m1", GROUP, now);
        deliver(new CallEndMessage(GROUP_ID, CallEngine.CallEndReason.Busy, SESSION_ID), "m2", GROUP, now);
        // Only when CALLER, the last remote peer, leaves does the whole call end, and it ends with
        // AllLeft rather than RemoteHangup.
        deliver(new CallEndMessage(GROUP_ID, CallEngine.CallEndReason.Hangup, SESSION_ID), CALLER, GROUP, now);
        host.await("ended:AllLeft");
        assertTrue(host.events.contains("left:m1:RemoteHangup"));
        assertTrue(host.events.contains("left:m2:RemoteBusy"));
    }

    @Test
    public void earliestTimeIsTheActiveUser() {
        // CALLER has been present since now-5000 and m1 accepts at now-1000, so CALLER is earliest
        // and no active-user change is expected yet.
        offer(true, now - 5000, ME, "m1");
        deliver(new CallAcceptMessage(GROUP_ID, false, SESSION_ID), "m1", GROUP, now - 1000);
        // Runs all queued work, so an absent event is truly absent and not just pending.
        drain();
        assertFalse(host.events.toString().contains("active:"));

        // After CALLER leaves, m1 (now-1000) is the earliest one remaining, and exactly one active
        // event names it.
        deliver(new CallEndMessage(GROUP_ID, CallEngine.CallEndReason.Hangup, SESSION_ID), CALLER, GROUP, now);
        host.await("left:caller:RemoteHangup");
        assertEquals(Collections.singletonList("active:m1"), host.events.stream().filter(e -> e.startsWith("active:")).toList());
    }

    @Test
    public void peerThatDoesNotJoinOrConnectTimesOut() {
        // The call has run for 70 s and m1 never accepts.
        offer(true, now - 70 * 1000, ME, "m1");
        // A 20 ms advance of the main looper is enough for m1 to be dropped with Timeout, while
        // the call itself keeps waiting for a connection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        host.await("left:m1:Timeout");
        assertFalse(host.events.contains("error:ConnectingTimeout"));

        // Another 60 s of looper time with no connection to CALLER ends the call, reporting
        // ConnectingTimeout as an error and RemoteNetworkError as the end reason.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        host.await("ended:RemoteNetworkError");
        assertTrue(host.events.contains("error:ConnectingTimeout"));
    }

    @Test
    public void largestRendererGoesBelowAndTheOthersOnTop() {
        CallEngine.CallSession session = offer(true, now, ME, "m1");
        RemotePeer caller = session.getRemoteSession(CALLER);
        RemotePeer member = session.getRemoteSession("m1");
        // Set before the answers arrive; the check below expects the engine to place CALLER's
        // renderer inside this container.
        caller.container = new FrameLayout(TestHost.context);
        member.container = new FrameLayout(TestHost.context);
        // Both peers answer with OfferToReceiveVideo set to true.
        byte[] answer = "{\"type\":\"answer\",\"OfferToReceiveVideo\":\"true\"}".getBytes();
        deliver(new CallRequestMessage(GROUP_ID, answer), CALLER, GROUP, now);
        deliver(new CallRequestMessage(GROUP_ID, answer), "m1", GROUP, now);
        host.await(() -> caller.renderer != null && member.renderer != null, "renderers");
        assertSame(caller.container, caller.renderer.getParent());

        // CALLER's renderer is 200x200 and m1's is 100x100, so the larger one goes below (not on
        // top, no media overlay) and the smaller one is drawn on top with a media overlay.
        caller.renderer.layout(0, 0, 200, 200);
        member.renderer.layout(0, 0, 100, 100);
        assertFalse(caller.renderer.onTop);
        assertFalse(caller.renderer.mediaOverlay);
        assertTrue(member.renderer.onTop);
        assertTrue(member.renderer.mediaOverlay);
    }
}
