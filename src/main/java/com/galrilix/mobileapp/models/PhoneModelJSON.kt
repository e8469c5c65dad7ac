/*
 * Holds one phone or email contact entry, with each property tied to a JSON key by Gson's
 * SerializedName. seqno comes in as a plain constructor parameter and is copied into its own
 * annotated property.
 */
package com.galrilix.mobileapp.models

import com.google.gson.annotations.SerializedName

class PhoneModelJSON(seqno: Int,
                     @SerializedName("phone_number") var phone_number: String,
                     @SerializedName("email_address") var email_address: String,
                     @SerializedName("phonetype_id") var phonetype_id: String,
                     @SerializedName("descr") var descr: String,
                     @SerializedName("ext") var ext: String,
                     @SerializedName("servtype_list") var servtype_list: String,
                     ) {

    /**
     * seqno is not a property in the constructor, so the annotation sits on this copy.
     */
    @SerializedName("seqno")
    var seqno: Int = seqno

    /**
     * Gives an empty string instead of null for phonetype_id, for example when Gson fills the
     * object from JSON that lacks that key.
     */
    val safePhoneTypeId: String
        get() = if (phonetype_id == null) "" else phonetype_id
}
