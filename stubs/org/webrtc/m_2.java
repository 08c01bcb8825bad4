// Stand-in for the WebRTC media engine (obfuscated names as the engine uses them): it keeps what
// it is given and does no media work.
// The hardware video encoder factory.
package org.webrtc;

public class m_2 implements VideoEncoderFactory {
    public final b_2 eglContext;
    public final boolean intelVp8;
    public final boolean h264High;

    public m_2(b_2 eglContext, boolean intelVp8, boolean h264High) {
        this.eglContext = eglContext;
        this.intelVp8 = intelVp8;
        this.h264High = h264High;
    }
}
