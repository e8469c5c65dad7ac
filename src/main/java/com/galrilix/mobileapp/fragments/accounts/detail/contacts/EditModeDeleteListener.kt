/*
 * Handles the delete button in contact edit mode. It looks for the contacts list fragment as the
 * edit fragment's parent delegate, or as that delegate's parent. Deletion only goes on when that
 * list holds more than two items; otherwise a warning is shown. A contact with more than one link
 * gets a choice between deleting it everywhere and unlinking it from the current location.
 */
package com.galrilix.mobileapp.fragments.accounts.detail.contacts

import android.support.v7.app.AlertDialog
import android.view.View
import com.galrilix.mobileapp.models.AccountContactModel

internal class EditModeDeleteListener(
        private val model: AccountContactModel, private val fragment: AccountContactEditFragment) : View.OnClickListener {

    override fun onClick(v: View) {

        val delegate = fragment.parentFragmentDelegate
        var contactsList = if (delegate is AccountContactsFragment)
            delegate
        else
            if (delegate?.parentFragmentDelegate is AccountContactsFragment)
                delegate?.parentFragmentDelegate as AccountContactsFragment
            else null

        // A missing list fragment also leads to the warning. For example, a list with two contact
        // items fails the size check and shows it too.
        if (contactsList != null && contactsList.contactItems.size > 2) {
            // Both choices only trigger the fragment's confirmation callbacks; nothing is removed
            // here.
            if (model.links.size > 1) {
                var builder = AlertDialog.Builder(fragment.activity!!)
                builder.setTitle("Delete Contact")
                        .setMessage("The contact you wish to delete is linked to other locations. Do you wish to remove it from the current location or delete it from all locations?")
                        .setPositiveButton("All Locations", { dialog, which ->
                            fragment.showDeletionConfirmation.callback(null)
                        }).setNegativeButton("Current", { dialog, which ->
                    fragment.showUnlinkConfirmation.callback(null)
                }).show()
            } else {
                fragment.showDeletionConfirmation.callback(null)
            }
        } else {
            var builder = AlertDialog.Builder(fragment.activity!!)
            builder.setTitle("Warning")
                    .setMessage("DGA requires at least two contacts on a user's contact list.")
                    .setPositiveButton("Ok", null).show()
        }
    }
}
