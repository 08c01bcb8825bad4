// Stand-in for the WebRTC camera capture (obfuscated names as the engine uses them).
// A camera capturer.
package he;

public interface h_2 extends p_2 {
}
