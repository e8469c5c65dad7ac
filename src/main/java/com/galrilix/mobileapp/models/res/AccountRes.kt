/*
 * Models one full account record, with SerializedName annotations binding snake_case JSON keys
 * such as cs_no to camelCase properties. Properties are declared non-null, but Gson sets fields
 * reflectively and does not enforce Kotlin nullability.
 */
package com.galrilix.mobileapp.models.res

import com.google.gson.annotations.SerializedName

class AccountRes(var name: String,
             var addr1: String,
             var addr2: String,
             var city: String,
             var state: String,
             var zip: String,
             var phone1: String,
             var active: Boolean,
             var status: String,

             @SerializedName("location_type")
             var locationType: String,
             @SerializedName("cs_no")
             var csNo: String,
             @SerializedName("alt_id")
             var altId: String,
             @SerializedName("auth_id")
             var authId: String,
             @SerializedName("open_close_status")
             var openCloseStatus: String,
             var systems: Map<String, Map<String, Boolean>>
) {
    /**
     * The empty companion object lets companion extension functions be declared on AccountRes.
     */
    companion object
}
