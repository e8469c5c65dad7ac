/*
 * Holds device and partner settings as strings, each filled by Gson from the JSON key named in its
 * annotation.
 */
package com.galrilix.mobileapp.models

import com.google.gson.annotations.SerializedName

class SystemOptions (
        @SerializedName("device_cs_no") var device_cs_no: String,
        @SerializedName("device_id") var device_id: String,
        @SerializedName("device_phone") var device_phone: String,
        @SerializedName("partner_active") var partner_active: String)
