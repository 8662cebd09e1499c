/*
 * Stand-in for the host's system property reader.
 */
package tcs;

public class SysPropUtil {
    public static String get(String key) {
        try {
            return (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            return "";
        }
    }
}
