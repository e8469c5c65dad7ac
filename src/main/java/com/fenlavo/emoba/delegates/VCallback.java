package com.fenlavo.emoba.delegates;

/**
 * A callback that takes any number of arguments, for example a tapped cell followed by the
 * callbacks that show and hide its loading overlay.
 */
public interface VCallback {
    void callback(Object... options);
}
