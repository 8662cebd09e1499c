/*
 * Stand-in for the host's JCE support: a struct that writes and reads its fields by tag.
 */
package tcs;

public abstract class gu {
    public abstract gu newInit();

    public abstract void writeTo(gt writer);

    public abstract void readFrom(gs reader);

    public byte[] toByteArray() {
        gt out = new gt();
        writeTo(out);
        return out.toByteArray();
    }
}
