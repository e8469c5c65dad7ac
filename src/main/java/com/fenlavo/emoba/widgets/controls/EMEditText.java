package com.fenlavo.emoba.widgets.controls;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.fenlavo.emoba.delegates.ValidationCallback;

/**
 * The library's text field, with an optional custom rule checked by isValid.
 */
public class EMEditText extends AppCompatEditText {

    private ValidationCallback validationCallback;
    private String validationMessage;
    private boolean showValidationMessage;

    public EMEditText(Context context) {
        super(context);
    }

    public EMEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EMEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The text as typed, "" when empty.
     */
    public String val() {
        return getText() == null ? "" : getText().toString();
    }

    /**
     * @param callback        the rule, given the text; true means valid
     * @param message         what is wrong when the rule fails
     * @param showMessage     true shows the message on the field (setError) when isValid fails
     */
    public void setCustomValidationCallback(ValidationCallback callback, String message, boolean showMessage) {
        this.validationCallback = callback;
        this.validationMessage = message;
        this.showValidationMessage = showMessage;
    }

    /**
     * Checks the text against the custom rule (a field without one is valid), shows or clears the
     * message, and answers the result.
     */
    public boolean isValid() {
        boolean valid = validationCallback == null || validationCallback.callback(val());
        if (showValidationMessage) {
            setError(valid ? null : validationMessage);
        }
        return valid;
    }
}
