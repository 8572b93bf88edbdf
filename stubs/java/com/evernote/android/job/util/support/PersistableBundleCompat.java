// Stand-in for the job library's PersistableBundleCompat: a job request's extras, kept in a map.
package com.evernote.android.job.util.support;

import java.util.HashMap;
import java.util.Map;

public final class PersistableBundleCompat {

    private final Map<String, Object> values = new HashMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key, String defaultValue) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public void putStringArray(String key, String[] value) {
        values.put(key, value == null ? null : value.clone());
    }

    public String[] getStringArray(String key) {
        Object value = values.get(key);
        return value instanceof String[] ? ((String[]) value).clone() : null;
    }
}
