/*
 * Stand-in for the host's pinyin lookup, handing on to pinyin4j.
 */
package tmsdk.common.tcc;

import android.content.Context;

import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

public class PinyinMatch {
    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    public PinyinMatch(Context context) {
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    /** The first pinyin reading of a Chinese character, or "" for any other character. */
    public String match(char c) {
        try {
            String[] readings = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c, format);
            return readings == null || readings.length == 0 ? "" : readings[0];
        } catch (Exception e) {
            return "";
        }
    }
}
