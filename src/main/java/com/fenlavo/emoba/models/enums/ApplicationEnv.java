package com.fenlavo.emoba.models.enums;

/**
 * The server environment the app talks to.
 */
public enum ApplicationEnv {
    Development, Production
}
