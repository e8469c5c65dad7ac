package com.galrilix.mobileapp.fragments.accounts.detail.contacts

import android.view.View
import com.galrilix.mobileapp.models.ContactPhoneModel
import com.fenlavo.emoba.delegates.Callback

/**
 * Removes phone data.
 */
internal class PhoneRemoveListener (
        private val removeAction: Callback, private val phoneModel: ContactPhoneModel) : View.OnClickListener {

    /**
     * Hands the bound phone model, not the clicked view, to the remove action.
     */
    override fun onClick(v: View) {
        // Runs the remove callback passed in the constructor.
        removeAction.callback(phoneModel)
    }
}
