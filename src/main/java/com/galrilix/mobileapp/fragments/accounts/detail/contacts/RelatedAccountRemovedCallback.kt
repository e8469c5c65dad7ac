/*
 * Removes the given link from the contact model, then calls the fragment's relatedAccountsModified
 * callback so the related accounts display can react to the change.
 */
package com.galrilix.mobileapp.fragments.accounts.detail.contacts

import com.galrilix.mobileapp.models.AccountContactModel
import com.fenlavo.emoba.delegates.Callback

/**
 * Updates data when related account is being edited.
 */
internal class RelatedAccountRemovedCallback(
        private val model: AccountContactModel,
        private val fragment: AccountContactEditFragment) : Callback {

    override fun callback(objectValue: Any?) {
        model.links.remove(objectValue)
        fragment.relatedAccountsModified.callback(null)
    }
}
