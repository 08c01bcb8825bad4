// Stand-in for the WebRTC media engine (obfuscated names as the engine uses them): it keeps what
// it is given and does no media work.
// The software video encoder factory.
package he;

import org.webrtc.VideoEncoderFactory;

public class n_2 implements VideoEncoderFactory {
}
