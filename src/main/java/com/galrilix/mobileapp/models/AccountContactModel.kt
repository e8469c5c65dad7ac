/*
 * Builds and edits an in-app contact record. The companion turns a response map keyed by contact
 * number into models, copying the name parts, verify type, relationship, auth id, phones, emails
 * and account links. Display helpers join the name parts and list the phone and email options.
 * Emergency-contact status is kept per account in links. The read, make and remove members all key
 * on DGAAppState.selectedAccount, so they act on whichever account is selected when they are
 * called.
 */
package com.galrilix.mobileapp.models

import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.comms.DGAUtils
import com.galrilix.mobileapp.models.enums.AuthIdType
import com.galrilix.mobileapp.models.enums.ContactRelationship
import com.galrilix.mobileapp.models.enums.PhoneType
import com.galrilix.mobileapp.models.enums.VerifyType
import com.galrilix.mobileapp.models.res.ContactModelRes

class AccountContactModel() {
    var orderIdx: Int = 0
    var id: String = ""
    var contactNo: Int = 0
    var firstName: String = ""
    var lastName: String = ""
    var middleInitial: String? = null
    var prefix: String? = null
    var suffix: String? = null
    var sequenceNo: Int = 0
    var passcode: String = ""
    var verifyType: VerifyType = VerifyType.before
    var phones: MutableList<ContactPhoneModel> = ArrayList()
    var relationship: ContactRelationship = ContactRelationship.owner
    var emails: MutableList<ContactEmailModel> = ArrayList()
    var authId: AuthIdType? = AuthIdType.notAuthorizedToModify
    var keyholder: Boolean = false
    var links: MutableList<AccountContactLink> = ArrayList()
    var dragging: Boolean = false
    var selected: Boolean = false

    constructor(id: String, lastName: String, firstName: String,
                verifyType: VerifyType,
                passcode: String,
                relationship: ContactRelationship,
                phones: List<ContactPhoneModel>, emails: List<ContactEmailModel>): this(){
        this.id = id
        this.lastName = lastName
        this.firstName = firstName
        this.passcode = passcode
        this.verifyType = verifyType
        this.relationship = relationship
        // toMutableList makes new lists, so later adds and removes on this model leave the
        // caller's lists unchanged.
        this.phones = phones.toMutableList()
        this.emails = emails.toMutableList()
    }

    /**
     * Joins the parts as prefix, first name, middle initial, last name, suffix. Only the prefix
     * and the last name get a space before them. For example, prefix "Dr", first "Ann", middle "B"
     * and last "Lee" give "Dr AnnB Lee".
     */
    fun getContactName(): String {
        var name = firstName
        if (middleInitial != null) {
            name += middleInitial
        }
        name += " " + lastName
        if (prefix != null) {
            name = prefix + " " + name
        }
        if (suffix != null) {
            name += suffix
        }
        return name
    }

    fun getContactOptionsList(): List<String> {
        val list = mutableListOf<String>()
        for (p in phones) {
            // Each phone gives one "<type>: <number>" entry, with "Phone" used when the type is
            // none. Emails come after all phones, each as "Email: <address>".
            val displayNo = DGAUtils.formatPhoneNo(p.phoneNumber)
            if (p.phoneType == PhoneType.none) {
                list.add("Phone: $displayNo")
            } else {
                list.add("${p.phoneType.displayText()}: ${displayNo}")
            }
        }
        for (e in emails) {
            list.add("Email: ${e.email}")
        }
        return list
    }

    /**
     * Compares each link's accountId with the selected account's accountId, as make and remove
     * below do, and the first match wins. Returns false when no account is selected or no link
     * matches.
     */
    val isEmergencyContactForSelectedAccount:Boolean
        get() {
            val currentAccount = DGAAppState.selectedAccount
            if (currentAccount != null) {
                var foundLink: AccountContactLink? = null
                for (link in links) {
                    if (link.accountId == currentAccount.accountId) {
                        foundLink = link
                        break
                    }
                }
                if (foundLink != null) {
                    return foundLink.isEmergencyContact
                }
            }
            return false
        }

    fun makeEmergencyContact() {
        // Does nothing when the first link matching the selected account already carries the flag.
        if (!isEmergencyContactForSelectedAccount) {
            val currentAccount = DGAAppState.selectedAccount
            if (currentAccount != null) {
                var didSet = false
                // The getter reads only the first match, but this loop flags every link for the
                // selected account.
                for (link in links) {
                    if (link.accountId == currentAccount.accountId) {
                        link.isEmergencyContact = true
                        didSet = true
                    }
                }
                // No link exists yet for the selected account, so a new flagged one is added. The
                // account's accountId must be non-null here.
                if (!didSet) {
                    links.add(AccountContactLink(currentAccount.accountId!!, currentAccount.alternateId, currentAccount.name, true))
                }
            }
        }
    }

    fun removeFromEmergencyContacts() {
        // Clears the flag on every link for the selected account, but only when the first matching
        // link had it set.
        if (isEmergencyContactForSelectedAccount) {
            val currentAccount = DGAAppState.selectedAccount
            if (currentAccount != null) {
                for (link in links) {
                    if (link.accountId == currentAccount.accountId) {
                        link.isEmergencyContact = false
                    }
                }
            }
        }
    }

    companion object {
        fun getList(map: Map<String, ContactModelRes>): List<AccountContactModel> {
            val list: MutableList<AccountContactModel> = java.util.ArrayList()
            for ((key, value) in map) {
                // Each value is asserted non-null, and the result follows the map's iteration
                // order.
                list.add(getAccountContactModelFrom(key, value!!))
            }
            return list
        }


        fun getAccountContactModelFrom(key: String, value: ContactModelRes): AccountContactModel {
            val model = AccountContactModel()
            model.orderIdx = 0
            model.id = key
            // The key must parse as an Int, since toInt throws NumberFormatException otherwise.
            // The id field keeps the raw key string.
            model.contactNo = key.toInt()
            model.firstName = value.contact.first_name?:""
            model.lastName = value.contact.last_name?:""
            model.middleInitial = value.contact.middle_initial
            model.prefix = value.contact.prefix
            model.suffix = value.contact.suffix
            model.sequenceNo = value.contact_link.cs_seqno
            if (value.contact_link.verify_flag != null) {
                // The verify type is read from verify_flag, where CreateContactReq writes it. An
                // unrecognised abbreviation keeps the default of before.
                val verifyType = VerifyType.getTypeFromAbbreviation(value.contact_link.verify_flag!!)
                if (verifyType != null) {
                    model.verifyType = verifyType
                }
            }
            model.phones = ContactPhoneModel.toList(value.contact_phones)
            if (value.contact_link.relation_id != null) {
                val relation_id = value.contact_link.relation_id!!
                // The lookup result is asserted non-null, so relation_id must match a known
                // relationship. When relation_id is null, the default of owner stays.
                model.relationship = ContactRelationship.getTypeFromAbbreviation(relation_id)!!
            }
            model.emails = ContactEmailModel.toList(value.contact_phones).toMutableList()
            // The safeAuthId lookup is asserted non-null, so it must match a known auth id type.
            model.authId = AuthIdType.getTypeFromAbbreviation(value.contact_link.safeAuthId)!!
            // Only links with a site number or an alternate id are kept, as filtered in
            // AccountContactLink.toList.
            model.links = AccountContactLink.toList(value.links)
            return model
        }
    }
}
