package com.galrilix.mobileapp.fragments.accounts.detail.contacts

import android.widget.LinearLayout
import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.comms.requireView
import com.galrilix.mobileapp.models.AccountContactModel
import com.fenlavo.emoba.delegates.Callback

/**
* Update view on related accounts container change.
*/
internal class RelatedAccountsContainerCallback (
        private val model: AccountContactModel,
        private val fragment: AccountContactEditFragment) : Callback {

    /**
     * When the count matches, there is exactly one child beyond the links. The new row goes at
     * index childCount - 1, so 3 links and 4 children put it at index 3.
     */
    override fun callback(objectValue: Any?) {
        // Only add an edit row, placed before the last item, when the container holds just the links and that last item.
        if (fragment.requireView().findViewById<LinearLayout>(R.id.containerRelatedAccountsEdit).childCount == model.links.size + 1) {
            fragment.requireView().findViewById<LinearLayout>(R.id.containerRelatedAccountsEdit).addView(
                    fragment.setupEditRelatedAccountItem(),
                    fragment.requireView().findViewById<LinearLayout>(R.id.containerRelatedAccountsEdit).childCount - 1)
        }
    }
}
