package com.fenlavo.emoba.delegates;

/**
 * A custom field rule. Returns true when the value is valid.
 */
public interface ValidationCallback {
    boolean callback(Object data);
}
