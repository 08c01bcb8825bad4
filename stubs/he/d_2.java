// Stand-in for the WebRTC camera capture (obfuscated names as the engine uses them).
// The camera enumerator lists the device's cameras through android.hardware.Camera; its
// capturers capture nothing.
package he;

import android.hardware.Camera;

public class d_2 implements f_2 {

    // The camera of the last capturer made, for the host to read.
    public static String lastDeviceName;

    /**
     * Stored but never read here, whereas WebRTC's camera enumerator hands it to each capturer it
     * makes.
     */
    private final boolean captureToTexture;

    public d_2(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    @Override
    public String[] a() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            // Names end at the facing, while WebRTC's camera enumerator also appends the camera's
            // orientation.
            names[i] = "Camera " + i + (isFront(i) ? ", Facing front" : ", Facing back");
        }
        return names;
    }

    @Override
    public boolean b(String deviceName) {
        int index = indexOf(deviceName);
        return index >= 0 && isFront(index);
    }

    @Override
    public h_2 c(String deviceName, Object eventsHandler) {
        if (indexOf(deviceName) < 0) {
            return null;
        }
        lastDeviceName = deviceName;
        return new h_2() {
            @Override
            public void a() {
            }

            @Override
            public void b() {
            }
        };
    }

    private static boolean isFront(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    private int indexOf(String deviceName) {
        String[] names = a();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(deviceName)) {
                return i;
            }
        }
        return -1;
    }
}
