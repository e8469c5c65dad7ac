package com.galrilix.mobileapp.fragments.accounts.detail.contacts

import android.view.View
import com.fenlavo.emoba.delegates.Callback

/**
* Used to trigger an add item action.
*/
internal class AddButtonClickListener (private val callback: Callback) : View.OnClickListener{

    /**
     * Passes the clicked view itself as the callback argument.
     */
    override fun onClick(view: View) {
        callback.callback(view)
    }
}
