/*
 * On a tap, passes the row position fixed at construction to the adapter's onItemClickListener,
 * and does nothing if that listener is null.
 */
package com.galrilix.mobileapp.fragments.accounts.detail.contacts

import android.view.View

internal class EmergencyContactItemClickListener(
    private val adapter: AccountContactsFragment.EmergencyContactAdapter,
    private val position: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        adapter.onItemClickListener?.callback(position)
    }
}
