// Stand-in for the WebRTC media engine (obfuscated names as the engine uses them): it keeps what
// it is given and does no media work.
// Makes the EGL base.
package org.webrtc;

public class a_2 {
    public static b_2 b() {
        return new b_2();
    }
}
