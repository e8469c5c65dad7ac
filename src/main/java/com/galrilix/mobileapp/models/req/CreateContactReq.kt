/*
 * Mutable snake_case contact fields. The secondary constructor fills them from an
 * AccountContactModel, turning enums into abbreviation strings and the phone and email lists into
 * their request forms.
 */
package com.galrilix.mobileapp.models.req

import com.galrilix.mobileapp.models.AccountContactModel
import com.google.gson.JsonObject

class CreateContactReq(
    var last_name: String,
    var first_name: String,
    var verify_flag: String,
    var passcode: String? = null,
    var relationship: String,
    var auth_id: String,
    var phone: List<PhoneModelReq>,
    var phone_events: JsonObject?,
    var email: List<EmailModelReq>,
    var email_events: JsonObject?,
    var links: Map<String, Boolean>?
) {
    /**
     * An empty passcode becomes null, and both event fields are always null. authId must be
     * non-null, or !! throws. Links map accountId to isEmergencyContact, and a repeated accountId
     * keeps its last value.
     */
    constructor(model: AccountContactModel) : this(
        model.lastName,
        model.firstName,
        model.verifyType.abbreviation(),
        if (model.passcode != "") model.passcode else null,
        model.relationship.abbreviation(),
        model.authId!!.abbreviation(),
        PhoneModelReq.getList(model.phones),
        null,
        EmailModelReq.getList(model.emails),
        null,
        model.links.associate { Pair(it.accountId, it.isEmergencyContact) }
    )
}
