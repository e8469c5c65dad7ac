/*
 * Asks for confirmation before unlinking the contact held by the given AccountContactEditFragment,
 * then calls DGADataService.unlinkContact with the selected account's csNumber and the model id.
 * The activity indicator stays visible until either callback hides it. On success it calls
 * popContacts(true) on an AccountContactsFragment two levels up, if present, and pops one
 * back-stack entry. Failure shows no message.
 */
package com.galrilix.mobileapp.fragments.accounts.detail.contacts

import android.content.DialogInterface

import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.comms.DGADataService
import com.fenlavo.emoba.delegates.Callback

internal class UnlinkConfirmationCallback(private val fragment: AccountContactEditFragment) : Callback {
    override fun callback(o: Any?) {
        android.support.v7.app.AlertDialog.Builder(fragment.activity!!)
                .setTitle("Unlink Contact")
                .setMessage("Are you sure you would like to unlink this contact?\n\nThis contact will be removed from all our systems (e.g. Keypad Codes/Cards/etc.)")
                .setNegativeButton("No", DismissDialogListener)
                .setPositiveButton("Ok", object: DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        fragment.delegate?.showActivityIndicator()

                        val dataService = DGADataService.get(fragment.activity!!)
                        val obs = dataService
                                .unlinkContact(
                                        DGAAppState.selectedAccount?.csNumber!!,
                                        contactNo = fragment.model?.id!!,
                                        successCallback = Callback {
                                            // The indicator is hidden first, before any fragment
                                            // type check, so it never stays visible after success.
                                            fragment.delegate?.hideActivityIndicator()

                                            // Only the grandparent list is refreshed here. Unlike
                                            // deletion, the action bar is set up on the direct
                                            // parent, and a single entry is popped in every case.
                                            if (fragment.parentFragmentDelegate?.parentFragmentDelegate is AccountContactsFragment) {
                                                val contactsFragment = fragment.parentFragmentDelegate?.parentFragmentDelegate as AccountContactsFragment
                                                contactsFragment.popContacts(true)
                                            }

                                            fragment.parentFragmentDelegate?.setupActionBar()

                                            fragment.activity?.supportFragmentManager?.popBackStack()
                                        },
                                        failureCallback = Callback {
                                            // A failure only hides the indicator, so the edit
                                            // screen stays open with no error shown or logged.
                                            fragment.delegate?.hideActivityIndicator()
                                        }
                                )

                        // Tracks the request with the fragment's other subscriptions for disposal.
                        fragment.compositeDisposable.add(obs)
                    }
                })
                .show()
    }
}
