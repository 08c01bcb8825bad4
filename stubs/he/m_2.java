// Stand-in for the WebRTC media engine (obfuscated names as the engine uses them): it keeps what
// it is given and does no media work.
// The software video decoder factory.
package he;

import org.webrtc.VideoDecoderFactory;

public class m_2 implements VideoDecoderFactory {
}
