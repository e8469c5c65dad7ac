/*
 * Shared, stateless dialog button handler that closes the dialog whichever button was pressed.
 */
package com.galrilix.mobileapp.fragments.accounts.detail.contacts

import android.content.DialogInterface

internal object DismissDialogListener : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()
    }
}
