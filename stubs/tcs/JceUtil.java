/*
 * Stand-in for the host's JCE helper: decodes bytes into a struct.
 */
package tcs;

public class JceUtil {
    /** Fills the given struct, or a new one of its kind when fresh is set. */
    public static gu parse(byte[] data, gu struct, boolean fresh) {
        gu target = fresh ? struct.newInit() : struct;
        if (data != null) {
            target.readFrom(new gs(data));
        }
        return target;
    }
}
