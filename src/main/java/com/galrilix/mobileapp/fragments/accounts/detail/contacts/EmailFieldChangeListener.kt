package com.galrilix.mobileapp.fragments.accounts.detail.contacts

import com.galrilix.mobileapp.models.ContactEmailModel
import com.fenlavo.emoba.utils.EMValidation
import com.fenlavo.emoba.widgets.controls.EMEditText

/**
 * Text-change handler that copies the trimmed email into the contact email model only when the
 * field passes validation, so invalid input leaves the previous email in the model.
 */
internal class EmailFieldChangeListener(
        private val etValue: EMEditText,
        private val emailModel: ContactEmailModel)
            : (String) -> Unit {

    /**
     * Validate the email address value and update model on change.
     */
    override fun invoke(value: String) {
        if (EMValidation.getInstance().fieldHasValidEmail(etValue)) {
            emailModel.email = value.trim()
        }
    }
}
