package com.midalia.blquan.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands objects that do not fit in an Intent from one screen to the next, e.g. the photos an
 * album screen returns under "photos_return". A value stays until it is replaced or the
 * application terminates.
 */
public class DataBus {

    private static final Map<String, Object> data = Collections.synchronizedMap(new HashMap<String, Object>());

    public static void onCreate() {
        data.clear();
    }

    public static void onTerminate() {
        data.clear();
    }

    public static void put(String key, Object value) {
        data.put(key, value);
    }

    /**
     * Returns null when nothing was put under the key.
     */
    public static Object get(String key) {
        return data.get(key);
    }
}
