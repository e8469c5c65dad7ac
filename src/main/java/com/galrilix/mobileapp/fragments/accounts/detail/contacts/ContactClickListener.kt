/*
 * Toggles a tapped contact in the fragment's ecToAdd list and updates the row's add button to
 * match. A contact with no phone numbers is only taken out of the list, if it is there, and an
 * error dialog is shown. Any other contact is added when absent and removed when present.
 */
package com.galrilix.mobileapp.fragments.accounts.detail.contacts

import android.support.v7.app.AlertDialog
import android.view.View
import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.models.AccountContactModel

/**
 * On contact click, make sure the contact has a number then add them to the add emergency contact list
 */
internal class ContactClickListener(
    private val model: AccountContactModel,
    private val adapter: AccountContactsFragment.ContactAdapter,
    private val holder: AccountContactsFragment.ContactViewHolder
) : View.OnClickListener {

    override fun onClick(v: View) {
        if (model.phones.isEmpty()) {
            if (adapter.fragment.ecToAdd.contains(model)) {
                adapter.fragment.ecToAdd.remove(model)
            }
            AlertDialog.Builder(adapter.fragment.activity!!)
                .setTitle("Error")
                .setMessage("Contact cannot be added to emergency list without a phone number")
                .setPositiveButton("Ok", null)
                .show()
        } else {
            if (adapter.fragment.ecToAdd.contains(model)) {
                adapter.fragment.ecToAdd.remove(model)
            } else {
                adapter.fragment.ecToAdd.add(model)
            }
        }
        if (holder.btnAdd != null) {
            // The icon follows membership after the change, so a contact without a phone number
            // always ends with the add icon.
            holder.btnAdd!!.setImageResource(if (adapter.fragment.ecToAdd.contains(model))
                R.drawable.checkmark
            else
                R.drawable.nav_add_icon
            )
        }
    }
}
