package com.fenlavo.emoba.widgets.modals;

import android.content.Context;

/**
 * One-call modals.
 */
public class EMModal {

    /**
     * Shows a warning dialog with the title, the message and an OK button that closes it.
     */
    public static void showAlert(Context context, String title, String message) {
        new EMDialog.EMDialogBuilder(context, EMDialog.ModalType.Warning)
                .setTitle(title)
                .setMsg(message)
                .build()
                .show();
    }
}
