/*
 * Stand-in for the host's JCE support: writes tagged fields in the JCE encoding. Each field is a
 * head byte (tag in the high nibble, type in the low one; tags of 15 and above in a second byte)
 * followed by its value, big-endian, numbers in the fewest bytes that hold them.
 */
package tcs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

public class gt {
    static final int BYTE = 0, SHORT = 1, INT = 2, LONG = 3, DOUBLE = 5, STRING1 = 6, STRING4 = 7, LIST = 9, ZERO = 12;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    void head(int type, int tag) {
        if (tag < 15) {
            out.write((tag << 4) | type);
        } else {
            out.write(0xF0 | type);
            out.write(tag);
        }
    }

    private void bytes(long value, int count) {
        for (int i = count - 1; i >= 0; i--) {
            out.write((int) (value >>> (8 * i)) & 0xFF);
        }
    }

    public void a(long value, int tag) {
        if (value == 0) {
            head(ZERO, tag);
        } else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) {
            head(BYTE, tag);
            bytes(value, 1);
        } else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
            head(SHORT, tag);
            bytes(value, 2);
        } else if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
            head(INT, tag);
            bytes(value, 4);
        } else {
            head(LONG, tag);
            bytes(value, 8);
        }
    }

    public void a(double value, int tag) {
        head(DOUBLE, tag);
        bytes(Double.doubleToLongBits(value), 8);
    }

    public void a(String value, int tag) {
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        if (data.length < 256) {
            head(STRING1, tag);
            bytes(data.length, 1);
        } else {
            head(STRING4, tag);
            bytes(data.length, 4);
        }
        out.write(data, 0, data.length);
    }

    public void a(Collection<String> values, int tag) {
        head(LIST, tag);
        a(values.size(), 0);
        for (String value : values) {
            a(value, 0);
        }
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
