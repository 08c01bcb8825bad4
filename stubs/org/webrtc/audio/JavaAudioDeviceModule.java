// Stand-in for the WebRTC media engine (obfuscated names as the engine uses them): it keeps what
// it is given and does no media work.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements ie.a_2 {

    public interface b_2 {
    }

    public interface c_2 {
    }

    public interface d_2 {
    }

    public interface e_2 {
    }

    public final boolean hardwareAec;
    public final boolean hardwareNs;
    public boolean released;

    private JavaAudioDeviceModule(a_2 builder) {
        hardwareAec = builder.hardwareAec;
        hardwareNs = builder.hardwareNs;
    }

    /**
     * This stub only sets released, whereas WebRTC's JavaAudioDeviceModule frees its native audio
     * resources on release.
     */
    @Override
    public void release() {
        released = true;
    }

    public static a_2 b(Context context) {
        return new a_2();
    }

    /**
     * The module builder; the callbacks have no events to carry here.
     */
    public static class a_2 {
        private boolean hardwareAec = true;
        private boolean hardwareNs = true;

        public a_2 f(Object samplesReadyCallback) {
            return this;
        }

        public a_2 g(boolean hardwareAec) {
            this.hardwareAec = hardwareAec;
            return this;
        }

        public a_2 h(boolean hardwareNs) {
            this.hardwareNs = hardwareNs;
            return this;
        }

        public a_2 b(b_2 callback) {
            return this;
        }

        public a_2 c(c_2 callback) {
            return this;
        }

        public a_2 d(d_2 callback) {
            return this;
        }

        public a_2 e(e_2 callback) {
            return this;
        }

        public ie.a_2 a() {
            return new JavaAudioDeviceModule(this);
        }
    }
}
