/*
 * Gson data holder for agency details, with each field mapped to its JSON key through
 * SerializedName.
 */
package com.galrilix.mobileapp.models

import com.google.gson.annotations.SerializedName

/**
 * agency_no is the only Int field; the dates and agencytype_id stay as Strings, not parsed values.
 */
class AgencyModel(
        @field:SerializedName("agency_no")
        var agency_no: Int,

        @field:SerializedName("phone1")
        var phone1: String,

        @field:SerializedName("agencytype_id")
        var agencytype_id: String,

        @field:SerializedName("agency_name")
        var agency_name: String,

        @field:SerializedName("permit_no")
        var permit_no: String,

        @field:SerializedName("effective_date")
        var effective_date: String,

        @field:SerializedName("expire_date")
        var expire_date: String


) {
}
