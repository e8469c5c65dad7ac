/*
 * Gson data holder for one account's options, with every value held as a non-null String. Each
 * @field:SerializedName annotation puts the JSON key on the backing field, which is what Gson
 * reads and writes. The JSON keys, not the Kotlin property names, decide matching. Some keys
 * contain spaces or capitals ("Medication List", "Driving Directions", "Vehical"), so renaming a
 * property is harmless but editing an annotation string changes which JSON key fills it.
 */
package com.galrilix.mobileapp.models

import com.google.gson.annotations.SerializedName

/**
 * Does not extend BaseModel, so toString gives the default object text rather than JSON.
 */
class AccountOptions(
        @field:SerializedName("birth_year")
        var birth_year: String,
        @field:SerializedName("gender")
        var gender: String,
        @field:SerializedName("living_status")
        var living_status: String,
        @field:SerializedName("height")
        var height: String,
        @field:SerializedName("weight")
        var weight: String,
        @field:SerializedName("eye_color")
        var eye_color: String,
        @field:SerializedName("hair_color")
        var hair_color: String,
        @field:SerializedName("ethnicity")
        var ethnicity: String,
        @field:SerializedName("ext_acct_no")
        var ext_acct_no: String,
        @field:SerializedName("ls_cancel_id")
        var ls_cancel_id: String,
        @field:SerializedName("lockbox_location")
        var lockbox_location: String,
        @field:SerializedName("lockbox_code")
        var lockbox_code: String,
        @field:SerializedName("key_location")
        var key_location: String,
        @field:SerializedName("entry_info")
        var entry_info: String,
        @field:SerializedName("Medication List")
        var medicationList: String,
        @field:SerializedName("Driving Directions")
        var drivingDirections: String,
        @field:SerializedName("pets")
        var pets: String,
        @field:SerializedName("hospital")
        var hospital: String,
        @field:SerializedName("Vehical")
        var Vehical: String,
        @field:SerializedName("pers_serial_number")
        var pers_serial_number: String
) {
}
