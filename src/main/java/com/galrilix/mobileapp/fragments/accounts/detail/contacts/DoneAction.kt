/*
 * Checks the first and last name fields of the contact edit form, then submits the contact once.
 * If the model has more than one link, a modal first warns that linked accounts will change, and
 * the post happens later through ModalConfirmCallback. The fragment's submitting flag stops repeat
 * submissions.
 */
package com.galrilix.mobileapp.fragments.accounts.detail.contacts

import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.comms.DGAUtils
import com.galrilix.mobileapp.comms.requireView
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.widgets.controls.EMEditText

internal class DoneAction(val fragment: AccountContactEditFragment) : Callback {

    override fun callback(objectValue: Any?) {

        // Both names are checked before the early return, so each validation view shows its own
        // result.
        val firstNameError = !fragment.validateName(
                fragment.requireView().findViewById<EMEditText>(R.id.etFirstName).text.toString(),
                fragment.requireView().findViewById(R.id.etFirstNameValidation))

        // Validate last name.
        val lastNameError = !fragment.validateName(
                fragment.requireView().findViewById<EMEditText>(R.id.etLastName).text.toString(),
                fragment.requireView().findViewById(R.id.etLastNameValidation))

        if (lastNameError || firstNameError) {
            return
        }

        // Setting submitting here makes the next check skip, so with two or more links nothing
        // posts until the modal is confirmed.
        if (fragment.model!!.links.size > 1 && !fragment.submitting) {
            fragment.submitting = true
            DGAUtils.showModal(fragment.activity!!,
                    "", "This contact is linked to other accounts. Contact changes will update linked accounts.", ModalConfirmCallback(this))
        }

        if (!fragment.submitting) {
            fragment.submitting = true
            fragment.postContactAction()
        }
    }
}
