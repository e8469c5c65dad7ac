/*
 * Click handler that passes its related account link to the remove callback, which handles the
 * removal and any view refresh.
 */
package com.galrilix.mobileapp.fragments.accounts.detail.contacts

import android.view.View
import com.galrilix.mobileapp.models.AccountContactLink
import com.fenlavo.emoba.delegates.Callback

/**
 * Removes item when related account is being edited.
 */
internal class RelatedAccountRemoveListener(
        private val removeAction: Callback,
        private val link: AccountContactLink) : View.OnClickListener {

    override fun onClick(v: View) {
        removeAction.callback(link)
    }
}
