// Stand-in for the WebRTC media engine (obfuscated names as the engine uses them): it keeps what
// it is given and does no media work.
package org.webrtc.voiceengine;

public class WebRtcAudioRecord {

    public interface a_2 {
    }

    public static a_2 errorCallback;

    public static void b(a_2 callback) {
        errorCallback = callback;
    }
}
