// Stand-in for the WebRTC camera capture (obfuscated names as the engine uses them).
// Lists cameras and makes capturers for them.
package he;

public interface f_2 {
    String[] a();

    boolean b(String deviceName);

    h_2 c(String deviceName, Object eventsHandler);
}
