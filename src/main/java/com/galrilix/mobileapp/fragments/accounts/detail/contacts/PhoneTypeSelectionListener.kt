/*
 * Dropdown listener that writes the selected phone type into the phone model.
 */
package com.galrilix.mobileapp.fragments.accounts.detail.contacts

import com.galrilix.mobileapp.models.ContactPhoneModel
import com.galrilix.mobileapp.models.enums.PhoneType
import com.galrilix.mobileapp.widgets.dropdown.Dropdown

/**
 * Sets value in model upon selection.
 */
internal class PhoneTypeSelectionListener(private val phoneModel: ContactPhoneModel)
            : Dropdown.ItemSelectionListener {

    override fun itemSelected(`object`: Any) {
        // The dropdown must supply PhoneType items; any other object makes this cast throw.
        phoneModel.phoneType = `object` as PhoneType
    }
}
