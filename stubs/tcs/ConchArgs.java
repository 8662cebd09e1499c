/*
 * Stand-in for the host's conch struct: a pushed command's arguments, JCE tag 0.
 */
package tcs;

import java.util.ArrayList;

public class ConchArgs extends gu {
    public ArrayList<String> args = new ArrayList<String>();

    @Override
    public gu newInit() {
        return new ConchArgs();
    }

    @Override
    public void writeTo(gt writer) {
        writer.a(args, 0);
    }

    @Override
    public void readFrom(gs reader) {
        args = reader.a(args, 0, false);
    }
}
