// Stand-in for the WebRTC media engine (obfuscated names as the engine uses them): it keeps what
// it is given and does no media work.
package org.webrtc;

import android.util.Log;

public class Logging {
    public static void b(String tag, String message) {
        Log.d(tag, message);
    }
}
