/*
 * Wraps a callback and always calls it with null, dropping whatever data arrives.
 */
package com.galrilix.mobileapp.fragments.accounts.detail.contacts

import com.fenlavo.emoba.delegates.Callback

internal class NullResultCallback(private val callback: Callback) : Callback {
    override fun callback(data: Any?) {
        callback.callback(null)
    }
}
