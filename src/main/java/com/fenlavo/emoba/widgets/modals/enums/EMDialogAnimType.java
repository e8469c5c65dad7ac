package com.fenlavo.emoba.widgets.modals.enums;

/**
 * How an EMDialog appears: Grow scales it up from slightly smaller while it fades in.
 */
public enum EMDialogAnimType {
    Grow
}
