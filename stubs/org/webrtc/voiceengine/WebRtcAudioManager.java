// Stand-in for the WebRTC media engine (obfuscated names as the engine uses them): it keeps what
// it is given and does no media work.
package org.webrtc.voiceengine;

public class WebRtcAudioManager {
    // Whether OpenSL ES is kept off.
    public static boolean openSlesBlacklisted;

    public static void a(boolean blacklisted) {
        openSlesBlacklisted = blacklisted;
    }
}
