/*
 * load clears the public records list and refills it from the asset file; callers read records
 * directly.
 */
package locker;

import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The cities the locker knows, with their coordinates, read from the plugin's "cities.txt"
 * (one "name,latitude,longitude" per line).
 */
public class CacheRecord {

    public static class Record {
        public String cityName;
        public double latitude;
        public double longitude;
    }

    public ArrayList<Record> records = new ArrayList<Record>();

    public void load() {
        records.clear();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    LockerPlugin.getInstance().getPluginContext().getAssets().open("cities.txt"), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // A name that contains a comma splits into more than three fields, so its line
                    // is skipped, as are blank lines.
                    String[] fields = line.split(",");
                    if (fields.length == 3) {
                        Record record = new Record();
                        record.cityName = fields[0].trim();
                        // A number that does not parse throws out of the loop: reading stops
                        // there, the reader is closed, and the records already read stay.
                        record.latitude = Double.parseDouble(fields[1].trim());
                        record.longitude = Double.parseDouble(fields[2].trim());
                        records.add(record);
                    }
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
