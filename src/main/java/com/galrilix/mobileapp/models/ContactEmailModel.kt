/*
 * Builds email contact entries from phone response records, keeping only the records whose type is
 * email.
 */
package com.galrilix.mobileapp.models

import com.galrilix.mobileapp.models.enums.PhoneType
import com.galrilix.mobileapp.models.res.ContactPhoneInnerModelRes

class ContactEmailModel(var sequenceNo: Int, var email: String) {

    /**
     * Copies seqno into sequenceNo and email_address into email.
     */
    constructor(model: ContactPhoneInnerModelRes) : this(model.seqno, model.email_address)

    companion object {

        // A null rawlist gives an empty list. Otherwise the source order is kept.
        fun toList(rawlist: List<ContactPhoneInnerModelRes>?): List<ContactEmailModel> {

            val list = ArrayList<ContactEmailModel>()

            // let is used here rather than ?.let, so it is nullable inside the block and needs the
            // ?. calls.
            rawlist.let {

                // Filter for email types only
                it?.filter { contact ->
                    PhoneType.getTypeFromAbbreviation(contact.safePhoneTypeId) == PhoneType.email && contact.email_address != null
                }?.forEach {
                    list.add(ContactEmailModel(it))
                }
            }

            return list
        }
    }
}
