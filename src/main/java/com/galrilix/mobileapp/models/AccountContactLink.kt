/*
 * Holds one contact-to-account link and turns a response map keyed by account id into a list of
 * links, dropping entries that have neither a site number nor an alternate id.
 */
package com.galrilix.mobileapp.models

import com.galrilix.mobileapp.models.res.LinkModelRes

class AccountContactLink(var accountId: String, var alternateId: String?, var name: String?, var isEmergencyContact: Boolean) {
    constructor(accountId: String, model: LinkModelRes): this(accountId, model.alt_id, model.site_name, model.emergency) {

    }

    /**
     * Returns the alternate id when one is set, otherwise the account id.
     */
    fun altIdOrId():String {
        return this.alternateId ?: this.accountId
    }

    companion object {
        fun toList(rawlist: Map<String, LinkModelRes>): MutableList<AccountContactLink> {
            val list : MutableList<AccountContactLink> = ArrayList()

            // LinkedHashMap keeps rawlist's iteration order, so the result lists links in that
            // same order.
            val linksWithIds: MutableMap<String, LinkModelRes> = LinkedHashMap()

            // keep only entries that carry a site number or an alternate id
            for (entry in rawlist.entries) {
                if (entry.value != null && (entry.value.site_no != null || entry.value.alt_id != null)) {
                    linksWithIds[entry.key] = entry.value
                }
            }
            for (entry in linksWithIds.entries) {
                list.add(AccountContactLink(entry.key, entry.value))
            }
            return list
        }
    }
}
