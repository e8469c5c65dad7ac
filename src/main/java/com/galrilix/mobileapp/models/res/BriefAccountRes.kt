/*
 * Holds a summary account record with every field nullable. Turns a map of these records into
 * UserAccountModel items, resolving abbreviated codes to enums and wrapping each system in an
 * AccountSystemModel.
 */
package com.galrilix.mobileapp.models.res

import com.galrilix.mobileapp.fragments.base.DGABaseFragment
import com.galrilix.mobileapp.models.cells.AccountSystemModel
import com.galrilix.mobileapp.models.cells.UserAccountModel
import com.galrilix.mobileapp.models.enums.LocationType
import com.galrilix.mobileapp.models.enums.OpenCloseStatus

class BriefAccountRes (
        var active: Boolean?,
        var name: String?,
        var addr1: String?,
        var addr2: String?,
        var city: String?,
        var state: String?,
        var zip: String?,
        var phone1: String?,
        var cs_no: String?,
        var status: String?,

        var location_type: String?,
        var alt_id: String?,
        var auth_id: String?,
        var open_close_status: String?,

        var systems: Map<String, SystemRes>?,
        var permissions: Map<String, Map<String, Boolean>>?

) {

    companion object {
        /**
         * Builds one UserAccountModel per entry, passing the map key as its first argument and the
         * delegate through unchanged.
         */
        fun toUserAccountModelList(sites: Map<String, BriefAccountRes>, delegate: DGABaseFragment.FragmentDelegate?): List<UserAccountModel> {
            // Entries without an account value are skipped
            return sites.mapNotNull { result ->
                val account = result.value
                // Falls back to unknown when open_close_status is absent; otherwise
                // OpenCloseStatus resolves the abbreviation.
                var openCloseStatus = OpenCloseStatus.unknown
                account?.open_close_status?.let {
                    openCloseStatus = OpenCloseStatus.getTypeFromAbbreviation(it)
                }
                // Unlike the open/close status, a missing location_type leaves locationType null
                // rather than a default.
                var locationType: LocationType? = null
                account?.location_type?.let {
                    locationType = LocationType.getTypeFromAbbreviation(it)
                }
                // Keeps only the system values and drops their keys; the result is null when
                // systems is absent.
                val accountSystemModel = account?.systems?.map { accountSystem ->
                    return@map AccountSystemModel(accountSystem.value)

                }?.toMutableList()
                // Only the permissions entry keyed by this account's cs_no is passed on.
                account?.let {
                    UserAccountModel(result.key, account.name, account.addr1, account.addr2, account.city, account.state, account.zip, account.phone1, account.active, null, locationType, account.cs_no, account.auth_id, account.alt_id, openCloseStatus, accountSystemModel, account.permissions?.get(account.cs_no), delegate)
                }
            }
        }
    }
}
