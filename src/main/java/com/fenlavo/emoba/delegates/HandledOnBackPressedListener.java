package com.fenlavo.emoba.delegates;

/**
 * Implemented by screens that handle the back press themselves. The return is boxed so that
 * implementations may answer null, which counts as not handled.
 */
public interface HandledOnBackPressedListener {
    /**
     * @return true when the back press was consumed
     */
    Boolean onBackPressed();
}
