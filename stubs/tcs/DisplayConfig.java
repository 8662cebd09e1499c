/*
 * Stand-in for the host's display configuration, filled when the host starts.
 */
package tcs;

public class DisplayConfig {
    public static int screenHeight;
}
