// Stand-in for the WebRTC media engine (obfuscated names as the engine uses them): it keeps what
// it is given and does no media work.
// The EGL base; its context is itself.
package org.webrtc;

public class b_2 {
    public boolean released;

    public b_2 a() {
        return this;
    }

    public void release() {
        released = true;
    }
}
