/*
 * Checks the engine's one-time set-up. There is no instance before init, and afterwards exactly
 * seven call payload types are registered with the signaling client. A second init neither
 * replaces the engine nor adds its listener.
 */
package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;

import callmessage.CallAcceptMessage;
import callmessage.CallEndMessage;
import callmessage.CallMuteMessage;
import callmessage.CallPingMessage;
import callmessage.CallPresenceMessage;
import callmessage.CallRequestMessage;

import errors.SignalException;

import message.CallOffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import signaling.SignalingClient;

/**
 * Runs alone in its process, so the engine is not yet made when it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class CallEngineInitTest {

    @Test
    public void initOnceRegistersThePayloadsAndListens() {
        // getInstance throws SignalException until init has run; reaching fail means it returned
        // an engine instead.
        try {
            CallEngine.getInstance();
            fail("no engine before init");
        } catch (SignalException expected) {
        }
        TestHost host = TestHost.start();
        CallEngine engine = CallEngine.getInstance();
        assertEquals(new HashSet<>(Arrays.asList(CallAcceptMessage.class, CallPingMessage.class, CallEndMessage.class,
                CallRequestMessage.class, CallMuteMessage.class, CallOffer.class, CallPresenceMessage.class)),
                SignalingClient.getInstance().getMessageTypes());

        // A second init with a different host must leave the first engine in place; an invitation
        // then reaches only the first host, so the other host records nothing.
        TestHost other = new TestHost();
        CallEngine.init(TestHost.context, other);
        assertSame(engine, CallEngine.getInstance());
        host.invite(System.currentTimeMillis());
        assertTrue(other.events.isEmpty());
        host.finish();
    }
}
