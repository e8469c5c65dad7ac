/*
 * Replaces the fragment's contact list with the loaded AccountContactModel list, sorted by
 * upper-cased last name, then copies it into filteredContactItems.
 */
package com.galrilix.mobileapp.fragments.accounts.detail.contacts

import com.galrilix.mobileapp.models.AccountContactModel
import com.fenlavo.emoba.delegates.Callback

internal class ContactsLoadCallback(val fragment: AccountContactsFragment) : Callback {
    override fun callback(data: Any?) {
        val contacts = data as List<AccountContactModel>

        fragment.contactItems.clear()
        fragment.contactItems.addAll(contacts)
        // Sorting is skipped when there are zero or one items.
        fragment.contactItems.takeIf { it.size > 1 }?.also {
            it.sortBy { item -> item.lastName.toUpperCase() }
        }

        fragment.filteredContactItems.clear()
        fragment.filteredContactItems.addAll(fragment.contactItems)

        // refresh the list once the emergency contacts are loaded
        fragment.popEContacts(Callback {
            fragment.cAdapter?.notifyDataSetChanged()
            fragment.swipeRefreshLayout?.setRefreshing(false)
            fragment.delegate?.hideActivityIndicator()
        })
    }
}
