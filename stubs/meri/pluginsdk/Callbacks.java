/*
 * Stand-in for the host's plugin SDK: callback types of asynchronous requests.
 */
package meri.pluginsdk;

public class Callbacks {
    public interface AsyncCallback {
    }
}
