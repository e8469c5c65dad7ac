/*
 * Holds one contact link record as mutable fields, with Int numbers and String dates, flags and
 * comments; auth_id is the only field with a default and a null fallback.
 */
package com.galrilix.mobileapp.models.res

class ContactLinkInnerModelRes (
    var ctaclink_no: Int,
    var contact_no: Int,
    var start_date: String,
    var end_date: String,
    var has_key_flag: String,
    var contract_signer_flag: String,
    var change_user: Int,
    var change_date: String,
    var change_type: String,
    var change_no: Int,
    var cust_no: Int,
    var site_no: Int,
    var prospect_no: Int,
    var ctactype_id: String,
    var cs_seqno: Int,
    var auth_id: String? = "AIT",
    var relation_id: String?,
    var pin: String,
    var title: String,
    var phone_type_list: String,
    var comment1: String,
    var comment2: String,
    var comment3: String,
    var comment4: String,
    var comment5: String,
    var comment6: String,
    var comment7: String,
    var comment8: String,
    var dispatch_instruct: String,
    var servco_no: String,
    var contact_lists: String,
    var verify_flag: String?,
    var restricted_system_flag: String,
    var suspend_start_date: String,
    var suspend_end_date: String,
    var utc_date: String,
    var agency_no: Int,
    var id_code: Int,
) {
    /**
     * Returns "AIT" whenever auth_id is null, whether null was passed in or set later, so callers
     * always get a non-null String; the constructor default covers only an omitted argument.
     */
    val safeAuthId: String
        get() = auth_id ?: "AIT"
}
