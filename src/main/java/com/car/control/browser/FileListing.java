/*
 * Turns JSON array text into BrowserItems that all share the caller's isDir flag. String entries
 * give a name only, and object entries also give size and time. A parse error is logged and the
 * items read so far are still returned.
 */
package com.car.control.browser;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a DVR's file list: a JSON array whose entries are file names or {name, size, time} objects.
 */
public class FileListing {

    public static List<BrowserItem> parseList(String list, boolean isDir) {
        List<BrowserItem> items = new ArrayList<>();
        // Null or empty input gives an empty list rather than a logged parse error.
        if (list == null || list.isEmpty()) {
            return items;
        }
        try {
            JSONArray array = new JSONArray(list);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                // optJSONObject returns null for a plain string entry, so the entry itself is read
                // as the name; an object without a name gets an empty name.
                BrowserItem item = new BrowserItem(obj != null ? obj.optString("name") : array.getString(i), isDir);
                if (obj != null) {
                    item.size = obj.optLong("size");
                    item.lastModified = obj.optLong("time");
                }
                items.add(item);
            }
        } catch (JSONException e) {
            Log.w("Car_FileListing", "bad file list: " + list);
        }
        return items;
    }
}
