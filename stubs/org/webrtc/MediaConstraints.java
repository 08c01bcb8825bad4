// Stand-in for the WebRTC media engine (obfuscated names as the engine uses them): it keeps what
// it is given and does no media work.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {

    public static class a_2 {
        private final String key;
        private final String value;

        public a_2(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String a() {
            return key;
        }

        public String b() {
            return value;
        }
    }

    public final List<a_2> a = new ArrayList<>();
}
