/*
 * A shared callback that ignores its data and does nothing.
 */
package com.galrilix.mobileapp.fragments.accounts.detail.contacts

import com.fenlavo.emoba.delegates.Callback

internal object PopContactsNoOpCallback : Callback {
    override fun callback(data: Any?) {

    }
}
