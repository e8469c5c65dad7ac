/*
 * Shows a confirmation dialog for deleting the contact held by the given
 * AccountContactEditFragment. On Ok it shows the activity indicator and asks DGADataService to
 * delete the contact, using the selected account's csNumber and the fragment's model id. On
 * success it updates the contacts list two fragment levels up when that fragment is an
 * AccountContactsFragment, then pops the back stack. On failure it can show an error modal. The
 * fragment must still have an activity, a model and a selected account when Ok is tapped, because
 * those values are force-unwrapped and would throw if null.
 */
package com.galrilix.mobileapp.fragments.accounts.detail.contacts

import android.content.DialogInterface
import android.util.Log

import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.comms.DGADataService
import com.galrilix.mobileapp.comms.DGAUtils
import com.fenlavo.emoba.delegates.Callback

internal class DeletionConfirmationCallback(private val fragment: AccountContactEditFragment) : Callback {
    /**
     * The argument o is ignored; each invocation builds and shows a fresh dialog.
     */
    override fun callback(o: Any?) {
        android.support.v7.app.AlertDialog
                .Builder(fragment.activity!!)
                .setTitle("Delete Contact")
                .setMessage("Are you sure you would like to delete this contact? This cannot be undone.\n\nThis contact will be removed from all our systems (e.g. Keypad Codes/Cards/etc.)")
                .setNegativeButton("No", DismissDialogListener)
                .setPositiveButton("Ok"
                        , object : DialogInterface.OnClickListener  {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        // The indicator is shown before the request starts, and each branch of
                        // both callbacks below hides it again.
                        fragment.delegate?.showActivityIndicator()

                        val dataService = DGADataService.get(fragment.activity!!)
                        val obs = dataService
                                .deleteContact(
                                        DGAAppState.selectedAccount?.csNumber!!,
                                        contactNo = fragment.model?.id!!,
                                        successCallback = Callback {
                                            // When the grandparent is the contacts list, the
                                            // contact is removed from that list directly by id,
                                            // and two back-stack entries are popped instead of
                                            // one.
                                            if (fragment.parentFragmentDelegate?.parentFragmentDelegate is AccountContactsFragment) {
                                                val contactsFragment = fragment.parentFragmentDelegate?.parentFragmentDelegate as AccountContactsFragment
                                                contactsFragment.removeContact(fragment.model!!.id)

                                                fragment.delegate?.hideActivityIndicator()
                                                // The grandparent's action bar is set up before the
                                                // pops so it is ready when that fragment is shown
                                                // again.
                                                fragment.parentFragmentDelegate?.parentFragmentDelegate?.setupActionBar()

                                                fragment.activity?.supportFragmentManager?.popBackStack()
                                                fragment.activity?.supportFragmentManager?.popBackStack()
                                            }
                                            else {
                                                fragment.delegate?.hideActivityIndicator()

                                                fragment.activity?.supportFragmentManager?.popBackStack()
                                            }
                                        },
                                        failureCallback = Callback {
                                            // Any failure payload is logged, but the modal appears
                                            // only when the payload is a String; other payload
                                            // types are only logged.
                                            Log.d("showDeletionConfirmation", it.toString())
                                            fragment.delegate?.hideActivityIndicator()

                                            if (it is String) {
                                                DGAUtils.showModal(
                                                        activity = fragment.parentFragmentDelegate?.activity!!,
                                                        title = "Error!",
                                                        msg = it
                                                )
                                            }
                                        }
                                )

                        // The request's disposable joins the fragment's compositeDisposable so the
                        // fragment can dispose it together with its other subscriptions.
                        fragment.compositeDisposable.add(obs)
                    }
                })
                .show()
    }
}
