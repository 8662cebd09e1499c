/*
 * Stand-in for the host's JCE support: reads tagged fields written by gt. A field that is absent
 * gives the default, or an error when it is required.
 */
package tcs;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class gs {
    private final ByteBuffer in;
    private int type;
    private int tag;

    public gs(byte[] data) {
        in = ByteBuffer.wrap(data);
    }

    private void readHead() {
        int b = in.get() & 0xFF;
        type = b & 0x0F;
        tag = b >>> 4;
        if (tag == 15) {
            tag = in.get() & 0xFF;
        }
    }

    /** Moves to the field with this tag; false when it is absent. */
    private boolean seek(int wanted, boolean required) {
        while (in.hasRemaining()) {
            int mark = in.position();
            readHead();
            if (type == 11 || tag > wanted) {
                in.position(mark);
                break;
            }
            if (tag == wanted) {
                return true;
            }
            skip();
        }
        if (required) {
            throw new IllegalStateException("required field " + wanted + " missing");
        }
        return false;
    }

    private void skip() {
        switch (type) {
            case gt.BYTE: in.get(); break;
            case gt.SHORT: in.getShort(); break;
            case gt.INT: case 4: in.getInt(); break;
            case gt.LONG: case gt.DOUBLE: in.getLong(); break;
            case gt.STRING1: in.position(in.position() + (in.get() & 0xFF)); break;
            case gt.STRING4: in.position(in.position() + in.getInt()); break;
            case gt.LIST: {
                long n = number();
                for (long i = 0; i < n; i++) {
                    readHead();
                    skip();
                }
                break;
            }
            case gt.ZERO: break;
            // Maps, structs and simple lists end in an error here. JCE's own input stream skips
            // over them.
            default: throw new IllegalStateException("type " + type + " not read here");
        }
    }

    /** The value of an integer field whose head was just read. */
    private long number() {
        readHead();
        switch (type) {
            case gt.ZERO: return 0;
            case gt.BYTE: return in.get();
            case gt.SHORT: return in.getShort();
            case gt.INT: return in.getInt();
            case gt.LONG: return in.getLong();
            default: throw new IllegalStateException("not a number: type " + type);
        }
    }

    public long a(long def, int tag, boolean required) {
        if (!seek(tag, required)) {
            return def;
        }
        in.position(in.position() - (tag < 15 ? 1 : 2));
        return number();
    }

    public double a(double def, int tag, boolean required) {
        if (!seek(tag, required)) {
            return def;
        }
        if (type == gt.ZERO) {
            return 0;
        }
        // A float field, type 4, is read here as the eight bytes of a double. JCE's own input
        // stream reads it as a four-byte float.
        return Double.longBitsToDouble(in.getLong());
    }

    public String a(String def, int tag, boolean required) {
        if (!seek(tag, required)) {
            return def;
        }
        int length = type == gt.STRING1 ? in.get() & 0xFF : in.getInt();
        byte[] data = new byte[length];
        in.get(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    public ArrayList<String> a(ArrayList<String> def, int tag, boolean required) {
        if (!seek(tag, required)) {
            return def;
        }
        long n = number();
        ArrayList<String> values = new ArrayList<String>();
        for (long i = 0; i < n; i++) {
            values.add(a((String) null, 0, true));
        }
        return values;
    }
}
