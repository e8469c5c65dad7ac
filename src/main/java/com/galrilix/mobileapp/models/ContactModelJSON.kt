/*
 * Gson data holder for one contact record. Every field is nullable, so a key that is absent from
 * the JSON leaves its field null.
 */
package com.galrilix.mobileapp.models

import com.google.gson.annotations.SerializedName

/**
 * The phones and links properties read from the JSON keys contact_phones and contact_links, so the
 * annotations, not the property names, control the mapping. Phones are parsed as PhoneModelJSON
 * entries and links as AccountModel entries, and list_order holds a list of Ints.
 */
class ContactModelJSON(
        @field:SerializedName("id")
        var id: String?,
        @field:SerializedName("first_name")
        var first_name: String?,
        @field:SerializedName("last_name")
        var last_name: String?,
        @field:SerializedName("middle_initial")
        var middle_initial: String?,
        @field:SerializedName("prefix")
        var prefix: String?,
        @field:SerializedName("suffix")
        var suffix: String?,
        @field:SerializedName("seq_no")
        var seq_no: Int?,
        @field:SerializedName("passcode")
        var passcode: String?,
        @field:SerializedName("type")
        var type: String?,
        @field:SerializedName("relationship")
        var relationship: String?,
        @field:SerializedName("keyholder")
        var keyholder: String?,
        @field:SerializedName("list_order")
        var list_order: List<Int>?,
        @field:SerializedName("contact_phones")
        var phones: List<PhoneModelJSON>?,
        @field:SerializedName("contact_links")
        var links: List<AccountModel>?
) {
}
