/*
 * Every write uses commit(), so the value is on disk before the call returns. Saved item maps go
 * through Gson: getLinkedHashMap parses the stored JSON back in insertion order, and the two key
 * helpers build on it to give either one change-detection string or batches of ids sized for list
 * requests.
 */
package com.alvodor.youtuze;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.alvodor.youtuze.pro.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Small wrapper over SharedPreferences: the default store, or a named one (such as "shuffle").
 * Saved channels, playlists and videos are LinkedHashMaps (id -> "title|timer") stored as JSON.
 */
public class PrefHelper {
    private final SharedPreferences prefs;

    public PrefHelper(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public PrefHelper(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The theme style chosen by the "appTheme" preference; dark unless "light". */
    public int getPrefTheme() {
        // Any stored value other than "light", including a missing one, selects the dark theme.
        if (prefs.getString("appTheme", "dark").equals("light"))
            return R.style.AppTheme_Light;
        return R.style.AppTheme_Dark;
    }

    public boolean getBool(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putBool(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    /** A number stored as text, as EditTextPreference saves it. */
    public int getIntFromString(String key, String defValue) {
        // Integer.parseInt throws NumberFormatException if the stored text, or defValue when
        // nothing is stored, is not a whole number.
        return Integer.parseInt(prefs.getString(key, defValue));
    }

    public void removeKey(String key) {
        prefs.edit().remove(key).commit();
    }

    /** The saved map, in its saved order, or null when none is stored. */
    public LinkedHashMap<String, String> getLinkedHashMap(String key) {
        String json = prefs.getString(key, null);
        if (json == null)
            return null;
        // The TypeToken preserves the generic types for Gson, so the result is a LinkedHashMap in
        // the JSON's key order.
        return new Gson().fromJson(json, new TypeToken<LinkedHashMap<String, String>>() {}.getType());
    }

    public void putLinkedHashMap(String key, LinkedHashMap<String, String> map) {
        prefs.edit().putString(key, new Gson().toJson(map)).commit();
    }

    /**
     * All keys of the saved map joined by commas, so callers can notice any change. Null when no
     * map is stored; an emptied map gives "".
     */
    public String getKeysFromHashMap(String key) {
        LinkedHashMap<String, String> map = getLinkedHashMap(key);
        if (map == null)
            return null;
        // Example: keys a, b, c give "a,b,c".
        return TextUtils.join(",", map.keySet());
    }

    /**
     * The saved keys in groups of n, each group one comma-joined string (the API takes at most 50
     * ids a request). Null when nothing is saved.
     */
    public List<String> getKeysListFromHashMap(String key, int n) {
        LinkedHashMap<String, String> map = getLinkedHashMap(key);
        // An empty map is treated the same as a missing one.
        if (map == null || map.isEmpty())
            return null;
        List<String> ids = new ArrayList<String>(map.keySet());
        List<String> groups = new ArrayList<String>();
        // n must be at least 1. Example with n = 50 and 120 keys: i runs 0, 50, 100, giving groups
        // of 50, 50 and 20 ids; Math.min keeps the last subList inside the list.
        for (int i = 0; i < ids.size(); i += n)
            groups.add(TextUtils.join(",", ids.subList(i, Math.min(i + n, ids.size()))));
        return groups;
    }
}
