/*
 * Stand-in for the host's pinyin helper, handing on to pinyin4j: the sort key of a Chinese name
 * is the pinyin of its characters, in order.
 */
package tcs;

import android.content.Context;

import tmsdk.common.tcc.PinyinMatch;

public class PinyinHelper {
    public static class PinyinKey {
        final String key;

        PinyinKey(String key) {
            this.key = key;
        }
    }

    private final PinyinMatch match;

    public PinyinHelper(Context context) {
        match = new PinyinMatch(context);
    }

    public PinyinKey getKey(String name) {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            String pinyin = match.match(name.charAt(i));
            key.append(pinyin.isEmpty() ? String.valueOf(name.charAt(i)).toLowerCase() : pinyin).append(' ');
        }
        return new PinyinKey(key.toString());
    }

    public static int compareKeys(PinyinKey a, PinyinKey b) {
        return a.key.compareTo(b.key);
    }
}
