// Stand-in for the WebRTC media engine (obfuscated names as the engine uses them): it keeps what
// it is given and does no media work.
// The hardware video decoder factory.
package org.webrtc;

public class l_2 implements VideoDecoderFactory {
    public final b_2 eglContext;

    public l_2(b_2 eglContext) {
        this.eglContext = eglContext;
    }
}
