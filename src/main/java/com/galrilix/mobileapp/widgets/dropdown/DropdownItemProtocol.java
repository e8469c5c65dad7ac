/*
 * Pairs the label a Dropdown displays with the object it passes to its selection listener.
 */
package com.galrilix.mobileapp.widgets.dropdown;

public class DropdownItemProtocol {
    public String label;
    public Object object;

    public DropdownItemProtocol(String label, Object object) {
        this.label = label;
        this.object = object;
    }
}
