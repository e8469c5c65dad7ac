package com.fenlavo.emoba.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Keeps objects in the SharedPreferences file named prefKey, each as its Gson JSON under its key.
 * Subclasses set prefKey, then setupPreferences opens the file.
 */
public class EMPrefs {

    protected String prefKey;

    private final Context context;
    private SharedPreferences preferences;
    private final Gson gson = new Gson();

    public EMPrefs(Context context) {
        this.context = context;
    }

    /**
     * Opens (or reopens) the file named prefKey with the given context.
     */
    public void setupPreferences(Context context) {
        preferences = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
    }

    private SharedPreferences getPreferences() {
        if (preferences == null) {
            setupPreferences(context);
        }
        return preferences;
    }

    public void setObject(String key, Object value) {
        getPreferences().edit().putString(key, gson.toJson(value)).apply();
    }

    /**
     * Reads the value stored under key as an instance of cls. Answers null when nothing is stored
     * or the stored JSON does not fit cls, except for Boolean, which then answers false.
     */
    public Object getObject(Class<?> cls, String key) {
        Object value = null;
        String json = getPreferences().getString(key, null);
        if (json != null) {
            try {
                value = gson.fromJson(json, cls);
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }
        if (value == null && cls == Boolean.class) {
            return Boolean.FALSE;
        }
        return value;
    }

    public void clearObjectForKey(String key) {
        getPreferences().edit().remove(key).apply();
    }
}
