/*
 * Static helpers that open a new DbDict on each call to store or read one string value by key.
 */
package pl.elrivan.cdaplayer;

import android.content.Context;

public class ConsistentDict {
    public static void put(Context context, String key, String value) {
        new DbDict(context).put(key, value);
    }

    public static String get(Context context, String key) {
        return new DbDict(context).get(key);
    }
}
