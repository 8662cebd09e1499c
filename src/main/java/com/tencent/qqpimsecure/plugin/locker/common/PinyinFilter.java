/*
 * performFiltering builds a new list of the cities that match the typed text. publishResults hands
 * that list to the wrapped filter's own publishResults, so that filter's handling of results
 * updates what is shown. Matching tries the raw name first, then spellings built by pinyinMatch
 * over the normalized name. setOriginalFilter can swap the wrapped filter.
 */
package com.tencent.qqpimsecure.plugin.locker.common;

import android.widget.Filter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import locker.CityItem;
import locker.CityPickPage;
import tmsdk.common.tcc.PinyinMatch;

/**
 * Filters the cities by Chinese text or by pinyin, whole or by initials, and hands the matches
 * to the adapter through the adapter's own filter. The city list itself is left as it is.
 */
public class PinyinFilter extends Filter {
    private Filter originalFilter;
    private final List<CityItem> cities;
    private final PinyinMatch pinyinMatch;

    public PinyinFilter(Filter originalFilter, List<CityItem> cities, PinyinMatch pinyinMatch) {
        this.originalFilter = originalFilter;
        this.cities = cities;
        this.pinyinMatch = pinyinMatch;
    }

    public Filter getOriginalFilter() {
        return originalFilter;
    }

    public void setOriginalFilter(Filter filter) {
        originalFilter = filter;
    }

    /** Whether a city matches the typed text: part of its name, or the start of its pinyin. */
    boolean matches(String name, String typed) {
        if (name.contains(typed)) {
            return true;
        }
        String normalized = CityPickPage.normalizeCityName(name);
        StringBuilder full = new StringBuilder();
        StringBuilder initials = new StringBuilder();
        for (int i = 0; i < normalized.length(); i++) {
            String pinyin = pinyinMatch.match(normalized.charAt(i));
            // Characters with no spelling add nothing. If two characters give "bei" and "jing",
            // full is "beijing" and initials is "bj", so typing "BJ" or "Bei" matches.
            if (pinyin.length() > 0) {
                full.append(pinyin);
                initials.append(pinyin.charAt(0));
            }
        }
        // Only the pinyin test uses lower case; the contains test above compares the typed text
        // exactly as typed.
        String lower = typed.toLowerCase();
        return full.toString().startsWith(lower) || initials.toString().startsWith(lower);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        ArrayList<CityItem> found = new ArrayList<CityItem>();
        // A null or blank constraint keeps every city.
        String typed = constraint == null ? "" : constraint.toString().trim();
        for (CityItem city : cities) {
            if (typed.length() == 0 || matches(city.cityName, typed)) {
                found.add(city);
            }
        }
        FilterResults results = new FilterResults();
        results.values = found;
        results.count = found.size();
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        try {
            // publishResults is protected on Filter, so reflection is needed to call it on another
            // instance; invoke still dispatches to that filter's override.
            Method publish = Filter.class.getDeclaredMethod("publishResults", CharSequence.class, FilterResults.class);
            publish.setAccessible(true);
            publish.invoke(originalFilter, constraint, results);
        } catch (Exception e) {
            // Any reflection failure surfaces as an unchecked exception on the publishing thread.
            throw new IllegalStateException(e);
        }
    }
}
