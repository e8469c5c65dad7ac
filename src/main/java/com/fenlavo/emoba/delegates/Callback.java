package com.fenlavo.emoba.delegates;

/**
 * A one-argument result or action callback. The argument is the payload, or null when there is
 * none.
 */
public interface Callback {
    void callback(Object o);
}
