package com.fenlavo.emoba.widgets.dropdown;

/**
 * One choice of a dropdown: an id, the label shown, and the object it stands for.
 */
public class DropdownItem {
    public int id;
    public String label;
    public Object object;

    public DropdownItem(int id, String label, Object object) {
        this.id = id;
        this.label = label;
        this.object = object;
    }
}
