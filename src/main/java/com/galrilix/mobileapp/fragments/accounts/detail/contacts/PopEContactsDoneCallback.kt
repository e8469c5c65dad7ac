/*
 * Calls the wrapped callback with null, dropping its data; a null callback makes this do nothing.
 */
package com.galrilix.mobileapp.fragments.accounts.detail.contacts

import com.fenlavo.emoba.delegates.Callback

internal class PopEContactsDoneCallback(private val callback: Callback?) : Callback {
    override fun callback(data: Any?) {
        callback?.callback(null)
    }
}
