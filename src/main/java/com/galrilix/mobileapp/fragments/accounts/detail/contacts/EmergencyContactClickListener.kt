package com.galrilix.mobileapp.fragments.accounts.detail.contacts

import android.support.v7.app.AlertDialog
import android.view.View
import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.comms.DGADataService
import com.galrilix.mobileapp.comms.deleteIf
import com.galrilix.mobileapp.models.AccountContactModel
import com.fenlavo.emoba.delegates.Callback

// Removes the contact from the emergency list, as long as at least two remain
internal class EmergencyContactClickListener(
    private val holder: AccountContactsFragment.EmergencyContactAdapter.EContactViewHolder,
    private val model: AccountContactModel
) : View.OnClickListener {

    override fun onClick(v: View) {
        // Removal needs more than two entries, so this path never leaves fewer than two emergency
        // contacts.
        if (holder.adapter.fragment.emergencyContacts.size > 2) {
            // The emergency list and contactItems are both matched by id.
            holder.adapter.fragment.emergencyContacts.deleteIf { it.id == model.id }
            // If the model is in contactItems, we also need to mark it not an EC
            holder.adapter.fragment.contactItems.firstOrNull { it.id == model.id }?.removeFromEmergencyContacts()
            model.removeFromEmergencyContacts()
            // flag the fragment for a refresh
            holder.adapter.fragment.shouldRefresh = true

            // The local lists change before the request is sent. A failure reloads both lists from
            // the server, and the disposable goes into the fragment's compositeDisposable.
            holder.adapter.notifyDataSetChanged()
            DGADataService.get(holder.adapter.fragment.activity!!).removeEmergencyContact(
                DGAAppState.selectedAccount?.csNumber!!,
                model.id,
                Callback { },
                Callback { holder.adapter.fragment.popContacts(true) },
                Callback { }
            ).also { holder.adapter.fragment.compositeDisposable.add(it) }
        } else {
            AlertDialog.Builder(holder.adapter.fragment.activity!!)
                .setTitle("Warning")
                .setMessage("DGA requires at least two contacts on a user's emergency contact list.")
                .setPositiveButton("Ok", null)
                .show()
        }
    }
}
