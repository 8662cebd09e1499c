/*
 * Stand-in for the host's plugin SDK: the base of a plugin's shared resource helper.
 */
package meri.pluginsdk;

public class PluginBase {
    public void onCreate(PluginContext context) {
    }
}
