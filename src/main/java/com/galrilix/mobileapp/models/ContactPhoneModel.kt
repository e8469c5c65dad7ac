/*
 * Holds one contact phone or email entry, filled either from direct values or from the
 * PhoneModelJSON and ContactPhoneInnerModelRes response shapes. Both response constructors map the
 * response's phone type id to a PhoneType through getTypeFromAbbreviation. The companion turns
 * whole response lists into mutable model lists, and only the ContactPhoneInnerModelRes path drops
 * email-type entries.
 */
package com.galrilix.mobileapp.models

import com.galrilix.mobileapp.models.enums.PhoneType
import com.galrilix.mobileapp.models.res.ContactPhoneInnerModelRes

class ContactPhoneModel {
    var phoneNumber: String? = ""
    var email: String? = ""
    var phoneType: PhoneType = PhoneType.cell
    var phoneExtension: String? = ""
    var serviceType: String? = ""
    var notes: String? = ""
    var autoNotify: Boolean = false

    constructor(sequenceNo: Int, phoneNumber: String, email: String? = "", phoneType: PhoneType, autoNotify: Boolean, phoneExtension: String?= "", serviceType: String?= "", notes: String?= "") {
        this.phoneNumber = phoneNumber
        this.email = email
        this.phoneType = phoneType
        this.autoNotify = autoNotify
        this.phoneExtension = phoneExtension
        this.serviceType = serviceType
        this.notes = notes
    }

    constructor(sequenceNo: Int, phoneNumber: String= "", email: String= "", phoneType: PhoneType, autoNotify: Boolean) {
        this.phoneNumber = phoneNumber
        this.email = email
        this.phoneType = phoneType
        this.autoNotify = autoNotify
    }

    /**
     * Throws NullPointerException when safePhoneTypeId is null or the lookup returns null;
     * autoNotify is set to false whatever the response holds.
     */
    constructor(model: PhoneModelJSON) {
        this.phoneNumber = model.phone_number
        this.email = model.email_address
        var type = PhoneType.getTypeFromAbbreviation(model.safePhoneTypeId!!)
        this.phoneType = type!!
        this.autoNotify = false
    }

    /**
     * Same type mapping and null behaviour as the PhoneModelJSON constructor, but autoNotify is
     * copied from autonotify_flag.
     */
    constructor(model: ContactPhoneInnerModelRes) {
        this.phoneNumber = model.phone_number
        this.email = model.email_address
        var type = PhoneType.getTypeFromAbbreviation(model.safePhoneTypeId!!)
        this.phoneType = type!!
        this.autoNotify = model.autonotify_flag
    }

    companion object {
        fun toList(rawlist: List<ContactPhoneInnerModelRes>?): MutableList<ContactPhoneModel> {
            val list: MutableList<ContactPhoneModel> = mutableListOf()
            // A null input list gives an empty list, not null.
            if(rawlist != null) {
                // Entries whose type maps to PhoneType.email are skipped, so the result holds only
                // non-email types; the type is looked up again inside the constructor.
                for(model in rawlist.filter { PhoneType.getTypeFromAbbreviation(it.safePhoneTypeId!!) != PhoneType.email }) {
                    list.add(ContactPhoneModel(model))
                }
            }
            return list
        }

        fun toContactPhoneModelList(rawlist: List<PhoneModelJSON>?): MutableList<ContactPhoneModel> {
            val list: MutableList<ContactPhoneModel> = mutableListOf()
            if(rawlist != null) {
                for(model in rawlist) {
                    list.add(ContactPhoneModel(model))
                }
            }
            return list
        }
    }
}
