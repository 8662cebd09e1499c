/*
 * Holds two double offsets and a long stamp for the gu read/write scheme. writeTo emits each field
 * under tag 0, 1 or 2 only when it is non-zero, readFrom reads the same three tags, and newInit
 * returns a fresh instance.
 */
package locker;

import tcs.gs;
import tcs.gt;
import tcs.gu;

public final class PositionRecord extends gu {
    public double offsetX = 0.0;
    public double offsetY = 0.0;
    public long stamp = 0L;

    @Override
    public gu newInit() {
        return new PositionRecord();
    }

    @Override
    public void writeTo(gt writer) {
        if (offsetX != 0.0) writer.a(offsetX, 0);
        if (offsetY != 0.0) writer.a(offsetY, 1);
        if (stamp != 0L) writer.a(stamp, 2);
    }

    @Override
    public void readFrom(gs reader) {
        offsetX = reader.a(offsetX, 0, false);
        offsetY = reader.a(offsetY, 1, false);
        stamp = reader.a(stamp, 2, false);
    }
}
