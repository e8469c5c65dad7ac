/*
 * Click handler that passes this row's email model to the shared remove callback, which does the
 * actual removal.
 */
package com.galrilix.mobileapp.fragments.accounts.detail.contacts

import android.view.View
import com.galrilix.mobileapp.models.ContactEmailModel
import com.fenlavo.emoba.delegates.Callback

/**
 * Removes email data.
 */
internal class EmailRemoveListener (
        private val removeAction: Callback,
        private val emailModel: ContactEmailModel) : View.OnClickListener {

    override fun onClick(v: View) {
        removeAction.callback(emailModel)
    }
}
