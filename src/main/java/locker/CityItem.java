/*
 * A list row holding a city's name, coordinates and pinyin sort key; CityPickPage also uses it for
 * letter headers with a null key. The constructor casts its CharSequence, so it must be a String.
 */
package locker;

import tcs.ListItemModel;
import tcs.PinyinHelper;

public class CityItem extends ListItemModel {
    public String cityName;

    public double latitude;

    public double longitude;

    public PinyinHelper.PinyinKey pinyinKey;

    public CityItem(CharSequence s, double lat, double lng, PinyinHelper.PinyinKey pinKey,
            uilib.components.item.ItemClickListener holderCating, boolean clickable) {
        super((short) 256);
        cityName = (String) s;
        latitude = lat;
        longitude = lng;
        pinyinKey = pinKey;
        setClickable(clickable);
        setItemClickListener(holderCating);
    }

    @Override
    public String toString() {
        return cityName;
    }

}
