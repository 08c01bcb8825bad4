// Stand-in for the WebRTC camera capture (obfuscated names as the engine uses them).
// A video capturer.
package he;

public interface p_2 {
    void a();

    void b() throws InterruptedException;
}
