package com.fenlavo.emoba.delegates;

/**
 * Implemented by pager pages, which are told when they become the visible page.
 */
public interface FragmentBecameVisibleInterface {
    void fragmentBecameVisible();
}
