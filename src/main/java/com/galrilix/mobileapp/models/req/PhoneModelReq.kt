/*
 * Pairs a phone string from DGAUtils.stripPhone with a type string. getList converts contact
 * phones in input order and skips those typed email.
 */
package com.galrilix.mobileapp.models.req

import com.galrilix.mobileapp.comms.DGAUtils
import com.galrilix.mobileapp.models.ContactPhoneModel
import com.galrilix.mobileapp.models.enums.PhoneType

class PhoneModelReq(var phone: String?,var type: String)
{
    companion object{
        fun getList(phones: List<ContactPhoneModel>): List<PhoneModelReq> =
            ArrayList<PhoneModelReq>().apply {
                for (model in phones.filter { it.phoneType != PhoneType.email }) {
                    // first() takes the leading entry of abbreviation()'s result and throws if
                    // that result is empty.
                    this.add(PhoneModelReq(DGAUtils.stripPhone(model.phoneNumber),model.phoneType.abbreviation().first()))
                }
            }
    }
}
