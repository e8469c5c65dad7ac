package com.fenlavo.emoba.widgets.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The choices of a multi-select dialog and the positions checked when it opens.
 */
public class MultiSelectOptions {
    public List<String> options;
    public ArrayList<Integer> checkedPositions;

    public MultiSelectOptions(List<String> options, ArrayList<Integer> checkedPositions) {
        this.options = options;
        this.checkedPositions = checkedPositions;
    }
}
