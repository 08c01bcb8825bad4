/*
 * Picks a fixed capture size and bitrate for a frame rate and passes the frame rate through
 * unchanged.
 */
package app.call;

/**
 * The capture size and bitrate for a frame rate. Low latency trades picture size for a smaller,
 * cheaper stream.
 */
public class VideoProfile {
    public final int width;
    public final int height;
    public final int fps;
    // In kbps.
    public final int bitrate;

    private VideoProfile(int width, int height, int fps, int bitrate) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.bitrate = bitrate;
    }

    /**
     * Example: create(15, true) gives 640x360 at 15 fps and 500 kbps; create(30, false) gives
     * 1280x720 at 30 fps and 1500 kbps.
     */
    public static VideoProfile create(int fps, boolean lowLatency) {
        if (lowLatency) {
            return new VideoProfile(640, 360, fps, 500);
        }
        return new VideoProfile(1280, 720, fps, 1500);
    }
}
