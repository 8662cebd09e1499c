/*
 * Stand-in for the host's accessibility script: the steps the host's accessibility service runs.
 */
package tcs;

import java.util.ArrayList;

public class ActionScript {
    public ArrayList<String> actions = new ArrayList<String>();
}
