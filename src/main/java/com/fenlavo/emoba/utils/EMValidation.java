package com.fenlavo.emoba.utils;

import android.util.Patterns;
import android.widget.EditText;

/**
 * Checks of what a field holds. Surrounding spaces are ignored.
 */
public class EMValidation {

    private static EMValidation instance;

    public static EMValidation getInstance() {
        if (instance == null) {
            instance = new EMValidation();
        }
        return instance;
    }

    private static String text(EditText field) {
        return field.getText() == null ? "" : field.getText().toString().trim();
    }

    /**
     * True for an address such as name@example.com.
     */
    public boolean fieldHasValidEmail(EditText field) {
        return Patterns.EMAIL_ADDRESS.matcher(text(field)).matches();
    }

    /**
     * True for a 10-digit (North American) number, optionally led by +1 or 1, written with any of
     * spaces, dots, dashes and parentheses, for example "(555) 123-4567" or "+1 555.123.4567".
     */
    public boolean fieldHasValidPhone(EditText field) {
        String value = text(field);
        if (!value.matches("[0-9 ().+-]+")) {
            return false;
        }
        String digits = value.replaceAll("[^0-9]", "");
        return digits.length() == 10 || (digits.length() == 11 && digits.startsWith("1"));
    }
}
