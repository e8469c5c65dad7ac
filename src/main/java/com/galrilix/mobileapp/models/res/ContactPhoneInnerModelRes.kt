/*
 * Holds one contact phone row as mutable fields.
 */
package com.galrilix.mobileapp.models.res

class ContactPhoneInnerModelRes (
    var contact_no: Int,
    var seqno: Int,
    var change_user: Int,
    var change_date: String,
    var change_type: String,
    var change_no: Int,
    var phone_number: String,
    var phonetype_id: String,
    var autonotify_flag: Boolean,
    var email_address: String,
    var utc_date: String
) {
    /**
     * Since phonetype_id is non-null in Kotlin, the empty-string fallback takes effect only if a
     * null reaches it from outside Kotlin's type checks.
     */
    val safePhoneTypeId: String
        get() = phonetype_id ?: ""
}
