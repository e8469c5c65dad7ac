/*
 * Text-change handler that stores the trimmed phone number in the model only when the field passes
 * phone validation; invalid text keeps the last valid number.
 */
package com.galrilix.mobileapp.fragments.accounts.detail.contacts

import com.galrilix.mobileapp.models.ContactPhoneModel
import com.fenlavo.emoba.utils.EMValidation
import com.fenlavo.emoba.widgets.controls.EMEditText

/**
 * Updates model on field change.
 */
internal class PhoneFieldChangeListener(
        private val etValue: EMEditText,
        private val phoneModel: ContactPhoneModel)
        : (String) -> Unit {

    override fun invoke(value: String) {
        if (EMValidation.getInstance().fieldHasValidPhone(etValue)) {
            phoneModel.phoneNumber = value.trim()
        }
    }
}
