package com.fenlavo.emoba.models.enums;

/**
 * How the app runs.
 */
public enum ApplicationMode {
    NORMAL
}
