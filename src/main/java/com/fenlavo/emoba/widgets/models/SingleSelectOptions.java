package com.fenlavo.emoba.widgets.models;

import java.util.List;

/**
 * The choices of a single-select dialog and the position checked when it opens (out of range:
 * none).
 */
public class SingleSelectOptions {
    public List<String> options;
    public int selectedPosition;

    public SingleSelectOptions(List<String> options, int selectedPosition) {
        this.options = options;
        this.selectedPosition = selectedPosition;
    }
}
