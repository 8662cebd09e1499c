/*
 * Holds one weather record, which LocationGuide fetches and LocationCache stores and reads back.
 */
package locker;

/**
 * A weather record: its time in seconds, the weather's description and the temperature in
 * degrees Celsius.
 */
public class GuideConfig {
    public long time;
    public String description;
    public double temperature;
}
