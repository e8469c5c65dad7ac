/*
 * Dropdown listener that appends the chosen related account link to the contact model and then
 * calls the fragment's relatedAccountsModified callback.
 */
package com.galrilix.mobileapp.fragments.accounts.detail.contacts

import com.galrilix.mobileapp.models.AccountContactLink
import com.galrilix.mobileapp.models.AccountContactModel
import com.galrilix.mobileapp.widgets.dropdown.Dropdown

/**
 * Adds chosen related account selection to the list.
 */
internal class RelatedAccountSelectionListener(
        private val model: AccountContactModel,
        private val fragment: AccountContactEditFragment,
        private val dropdownAccount: Dropdown)
    : Dropdown.ItemSelectionListener {

    override fun itemSelected(`object`: Any) {
        // Selected items must be AccountContactLink values, otherwise this cast throws before the
        // model changes.
        model.links.add(`object` as AccountContactLink)
        fragment.relatedAccountsModified.callback(null)
    }
}
