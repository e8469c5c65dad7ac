/*
 * Flips the fragment's emergency contact edit mode each time it is called. Entering edit mode adds
 * headerViewEC to the header container and clears every contact's selected flag. Leaving it
 * removes that header and, if the order changed, renumbers the contacts and sends the new order to
 * the server. The adapter, the toolbar button text and the action bar are refreshed in both
 * directions.
 */
package com.galrilix.mobileapp.fragments.accounts.detail.contacts

import android.widget.LinearLayout
import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.comms.DGADataService
import com.galrilix.mobileapp.comms.DGAUtils
import com.galrilix.mobileapp.models.ContactListModel
import com.fenlavo.emoba.delegates.Callback
import org.json.JSONObject

internal class EditActionCallback(val fragment: AccountContactsFragment) : Callback {
    override fun callback(data: Any?) {
        fragment.ecInEditMode = !fragment.ecInEditMode
        if (fragment.ecInEditMode) {
            // This repeats the check above, so its body runs every time edit mode is switched on.
            fragment.ecInEditMode.takeIf { it }?.also {

                fragment.view!!.findViewById<LinearLayout>(R.id.headerContainer).addView(fragment.headerViewEC)
                fragment.emergencyContacts.forEach { it.selected = false }
            }
        }
        if (!fragment.ecInEditMode) {
            fragment.view!!.findViewById<LinearLayout>(R.id.headerContainer).removeView(fragment.headerViewEC)
            if (fragment.ecOrderChanged) {
                run {
                    var i = 0
                    // With three contacts, orderIdx becomes 0, 1 and 2 in list order before
                    // getReorderedEmergencyContactMap is built.
                    fragment.emergencyContacts.forEach { it.orderIdx = i; i += 1 }
                }
                // The callbacks use the flag as it stands when the request is sent.
                val added = fragment.ecAdded
                DGADataService.get(fragment.activity!!).reorderEmergencyContact(
                    DGAAppState.selectedAccount?.csNumber!!,
                    fragment.getReorderedEmergencyContactMap(),
                    Callback { data ->
                        (data as? ContactListModel)?.also {
                            // On success, logs the add event if contacts were just added, or else
                            // a reorder event with the contact ids joined by commas. The list is
                            // then refilled from the returned model.
                            if (added) {
                                DGAUtils.logMixpanelEventForLocation(fragment.activity, "Add Emergency Contact (4 of 4): From Contacts - Success")
                            } else {
                                val metadata = JSONObject().put(
                                    "", fragment.emergencyContacts.joinToString(transform = { it -> it.id })
                                )
                                DGAUtils.logMixpanelEventForLocation(
                                    fragment.activity,
                                    "Emergency Contacts: Reorder Emergency Contacts",
                                    metadata
                                )
                            }

                            fragment.fillEContactsWithData(it)
                        }
                    },
                    Callback { if (added) DGAUtils.logMixpanelEventForLocation(fragment.activity, "Add Emergency Contact (4 of 4): From Contacts - Failure") },
                    Callback {}
                ).also { fragment.compositeDisposable.add(it) }
                // Both flags are reset as soon as the request starts, before its result arrives.
                fragment.ecOrderChanged = false

                fragment.ecAdded = false
            }
        }
        fragment.ecAdapter?.notifyDataSetChanged()
        // The button reads "Done" while editing and "Edit" otherwise.
        fragment.toolbarEditBtnText = if (fragment.ecInEditMode) "Done" else "Edit"
        fragment.setupActionBar()
    }
}
