/*
 * AccountModel holds one account record whose fields are filled from JSON keys through Gson's
 * @SerializedName, carrying site address, phones, status strings and nested system, agency,
 * location and schedule data. Its helpers derive views from these fields: a two-line address, an
 * OpenCloseStatus enum from the status abbreviation, a list of AccountSystemModel wrappers from
 * the systems list, and a UserAccountModel built from the same fields together with a
 * caller-supplied fragment delegate.
 */
package com.galrilix.mobileapp.models

import com.galrilix.mobileapp.fragments.base.DGABaseFragment
import com.galrilix.mobileapp.models.cells.AccountSystemModel
import com.galrilix.mobileapp.models.cells.UserAccountModel
import com.galrilix.mobileapp.models.enums.AccountStatus
import com.galrilix.mobileapp.models.enums.LocationType
import com.galrilix.mobileapp.models.enums.OpenCloseStatus
import com.google.gson.annotations.SerializedName

/**
 * Gson can create the object without running this constructor, so for keys missing from the JSON
 * the Kotlin defaults are not applied and non-null fields may still hold null.
 */
class AccountModel (
        @SerializedName("site_no")              var site_no:Int,
        @SerializedName("servco_no")            var servco_no:Int,
        @SerializedName("site_name")            var site_name:String,
        @SerializedName("site_addr1")           var site_addr1:String = "",
        @SerializedName("site_addr2")           var site_addr2:String,
        @SerializedName("city_name")            var city_name:String,
        @SerializedName("state_id")             var state_id:String,
        @SerializedName("zip_code")             var zip_code:String,
        @SerializedName("sort_key")             var sort_key:String,
        @SerializedName("phone1")               var phone1:String,
        @SerializedName("phone2")               var phone2:String = "",
        @SerializedName("ext1")                 var ext1:String = "",
        @SerializedName("ext2")                 var ext2:String = "",
        @SerializedName("cross_street")         var cross_street:String,
        @SerializedName("passcode")             var passcode:String = "",
        @SerializedName("passcode2")            var passcode2:String = "",
        @SerializedName("corp_id")              var corp_id:Int,
        @SerializedName("timezone")             var timezone:Int,
        @SerializedName("timezone_descr")       var timezone_descr:String,
        @SerializedName("municipality")         var municipality:String = "",
        @SerializedName("location_type")        var location_type:String?,
        @SerializedName("status")               var status:String,
        @SerializedName("open_close_status")    var open_close_status:String,
        @SerializedName("language")             var language:String,
        @SerializedName("UL")                   var UL:String,
        @SerializedName("options")              var options:AccountOptions,
        @SerializedName("alarm_status")         var alarm_status:String,
        @SerializedName("test_status")          var test_status:String,
        @SerializedName("test_zones")           var test_zones:List<String>,
        @SerializedName("system")               var system:SystemModel,
        @SerializedName("cs_no")                var cs_no:String,
        @SerializedName("device_cs_no")         var device_cs_no:String,
        @SerializedName("device_id")            var device_id:String,
        @SerializedName("device_phone")         var device_phone:String,
        @SerializedName("partner_active")       var partner_active:String,
        @SerializedName("systems")              var systems:List<SystemModel>?,
        @SerializedName("agencies")             var agencies:List<AgencyModel>,
        @SerializedName("location")             var location:LocationModel,
        @SerializedName("site_time")            var site_time:String,
        @SerializedName("recent")               var recent:List<String>,
        @SerializedName("schedule")             var schedule:ScheduleModel
) {

    fun getFullAddress():String? {
        // Joins the fields with fixed separators and never returns null. For example, "1 Main St",
        // "Apt 2", "Springfield", "IL" and "62701" give "1 Main St Apt 2," then a line break, then
        // "Springfield, IL 62701". An empty site_addr2 leaves a space before the comma.
        return site_addr1 + " " + site_addr2 + ",\n" + city_name + ", " + state_id + " " + zip_code
    }

    fun openCloseStatus():OpenCloseStatus? {
        // The null check covers values that Gson left null despite the non-null type. Otherwise,
        // the abbreviation lookup decides the result, which may itself be null.
        return if (this.open_close_status != null) {
            OpenCloseStatus.getTypeFromAbbreviation(this.open_close_status)
        } else OpenCloseStatus.unknown
    }

    // Throws if the account has no systems list
    fun getSystemsList() : MutableList<AccountSystemModel> {
        // Each SystemModel is wrapped in the order of systems. Every call builds a new mutable
        // list, so edits to the result do not change systems.
        return (this.systems?.map { AccountSystemModel(it) })!!.toMutableList()
    }

    fun toUserAccountModel(delegate: DGABaseFragment.FragmentDelegate) : UserAccountModel {
        // Arguments are positional. The account's cs_no is passed twice, and true,
        // AccountStatus.active, "AIT" and the two nulls are fixed regardless of the account's own
        // status fields. getSystemsList runs here, so this call throws whenever systems is null.
        return UserAccountModel(

                cs_no,
                site_name,
                site_addr1,
                site_addr2,
                city_name,
                state_id,
                zip_code,

                phone1,
                true,
                AccountStatus.active,
                LocationType.getTypeFromAbbreviation(location_type),
                cs_no,
                "AIT",
                null,
                openCloseStatus(),

                getSystemsList(),
                null,
                delegate

        )
    }

}
