package com.talvetix.util;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * Simple 'builder' wrapper around SharedPreferences.Editor to make code that uses it cleaner/less verbose.
 */
public class SharedPreferencesEditorWrapper {
    /**
     * All calls pass straight through to this editor, and each put/remove returns this wrapper for
     * chaining.
     */
    private final SharedPreferences.Editor _editor;

    public SharedPreferencesEditorWrapper(SharedPreferences.Editor editor) {
        _editor = editor;
    }

    /** 'Backwards compatible' call to apply edits */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void apply() {
        // apply() exists only from API 9 on; older devices fall back to a synchronous commit() and
        // its result is discarded.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            _editor.apply();
        } else {
            _editor.commit();
        }
    }

    /** @see SharedPreferences.Editor#clear() */
    public SharedPreferencesEditorWrapper clear() {
        _editor.clear();
        return this;
    }

    /** @see SharedPreferences.Editor#commit() */
    public boolean commit() {
        return _editor.commit();
    }

    /** @see SharedPreferences.Editor#putBoolean(String, boolean) */
    public SharedPreferencesEditorWrapper putBoolean(String key, boolean value) {
        _editor.putBoolean(key, value);
        return this;
    }

    /** @see SharedPreferences.Editor#putFloat(String, float) */
    public SharedPreferencesEditorWrapper putFloat(String key, float value) {
        _editor.putFloat(key, value);
        return this;
    }

    /** @see SharedPreferences.Editor#putInt(String, int) */
    public SharedPreferencesEditorWrapper putInt(String key, int value) {
        _editor.putInt(key, value);
        return this;
    }

    /** @see SharedPreferences.Editor#putLong(String, long) */
    public SharedPreferencesEditorWrapper putLong(String key, long value) {
        _editor.putLong(key, value);
        return this;
    }

    /** @see SharedPreferences.Editor#putString(String, String) */
    public SharedPreferencesEditorWrapper putString(String key, String value) {
        _editor.putString(key, value);
        return this;
    }

    /** @see SharedPreferences.Editor#remove(String) */
    public SharedPreferencesEditorWrapper remove(String key) {
        _editor.remove(key);
        return this;
    }

    /** Get the wrapped editor if needed for some edit that is not wrapped. */
    public SharedPreferences.Editor getEditor() {
        return _editor;
    }
}
