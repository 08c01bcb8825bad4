// Stand-in for the WebRTC media engine (obfuscated names as the engine uses them): it keeps what
// it is given and does no media work.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {

    // What the last initialization, trace and factory build were given.
    public static c_2 initialization;
    public static String tracePath;
    public static PeerConnectionFactory created;

    public final ie.a_2 audioModule;
    public final VideoEncoderFactory encoderFactory;
    public final VideoDecoderFactory decoderFactory;

    /**
     * This stub only copies what the builder holds, whereas WebRTC's PeerConnectionFactory is
     * backed by a native factory that is created when it is built.
     */
    private PeerConnectionFactory(b_2 builder) {
        audioModule = builder.audioModule;
        encoderFactory = builder.encoderFactory;
        decoderFactory = builder.decoderFactory;
    }

    /**
     * The initialization options.
     */
    public static class c_2 {
        public final Context context;
        public final String fieldTrials;
        public final boolean internalTracer;

        private c_2(a_2 builder) {
            context = builder.context;
            fieldTrials = builder.fieldTrials;
            internalTracer = builder.internalTracer;
        }

        public static a_2 a(Context context) {
            return new a_2(context);
        }

        public static class a_2 {
            private final Context context;
            private String fieldTrials = "";
            private boolean internalTracer;

            private a_2(Context context) {
                this.context = context;
            }

            public a_2 c(String fieldTrials) {
                this.fieldTrials = fieldTrials;
                return this;
            }

            public a_2 b(boolean internalTracer) {
                this.internalTracer = internalTracer;
                return this;
            }

            public c_2 a() {
                return new c_2(this);
            }
        }
    }

    /**
     * The factory builder.
     */
    public static class b_2 {
        private ie.a_2 audioModule;
        private VideoEncoderFactory encoderFactory;
        private VideoDecoderFactory decoderFactory;

        private b_2() {
        }

        public b_2 c(Object options) {
            return this;
        }

        public b_2 b(ie.a_2 audioModule) {
            this.audioModule = audioModule;
            return this;
        }

        public b_2 e(VideoEncoderFactory encoderFactory) {
            this.encoderFactory = encoderFactory;
            return this;
        }

        public b_2 d(VideoDecoderFactory decoderFactory) {
            this.decoderFactory = decoderFactory;
            return this;
        }

        public PeerConnectionFactory a() {
            created = new PeerConnectionFactory(this);
            return created;
        }
    }

    public static void e(c_2 options) {
        initialization = options;
    }

    public static void g(String path) {
        tracePath = path;
    }

    public static b_2 c() {
        return new b_2();
    }
}
