/*
 * Wraps cached data together with the date it stops being valid.
 */
package com.galrilix.mobileapp.models

import java.util.Date

class DGACacheModel(
    var data: Any?,
    var expDate: Date
) {
    /**
     * Only true once the current time is strictly after expDate.
     */
    fun isExpired(): Boolean {
        val currentDate = Date()
        return currentDate.after(expDate)
    }
}
