/*
 * Gives each service ticket status a short server code, a display label, a label color and an
 * optional icon. The companion maps turn a short code or an ordinal back into a status. A status
 * therefore round-trips through statusString() and getTypeFromAbbreviation().
 */
package com.galrilix.mobileapp.models.enums

import android.graphics.Color
import com.galrilix.mobileapp.R

enum class ServiceTicketStatus {
    open,
    scheduled,
    inProgress,
    closed,
    resolved;

    /**
     * Lookup against these codes is exact and case-sensitive, so "ip" does not match inProgress.
     */
    fun statusString(): String {
        return when (this) {
            open -> "O"
            inProgress -> "IP"
            scheduled -> "S"
            closed -> "CL"
            resolved -> "R"
        }
    }

    fun displayString(): String {
        return when (this) {
            open -> "Open"
            inProgress -> "In Progress"
            scheduled -> "Scheduled"
            closed -> "Closed"
            resolved -> "Resolved"
        }
    }

    /**
     * Color.parseColor returns a packed ARGB int, ready to use as a view's text or background
     * color.
     */
    fun labelColor(): Int {
        return when (this) {
            open,inProgress -> Color.parseColor("#34B94B") // green
            scheduled -> Color.parseColor("#F6A623") // orange
            closed, resolved -> Color.parseColor("#858585") // gray
        }
    }

    /**
     * Returns a drawable resource id only for scheduled; callers should show no icon when it is
     * null.
     */
    fun iconName(): Int? {
        return when (this) {
            open, closed,inProgress,resolved -> null
            scheduled -> R.drawable.service_scheduled_icon
        }
    }

    companion object {
        private val nameMap: Map<String, ServiceTicketStatus> = values().associateBy { it.statusString() }

        /**
         * Keys follow declaration order, not the order of the when branches: open is 0, scheduled
         * is 1, inProgress is 2, closed is 3 and resolved is 4. Reordering the entries changes
         * what stored ordinals decode to.
         */
        private val ordinalMap: Map<Int, ServiceTicketStatus> = values().associateBy { it.ordinal }

        fun getTypeFromAbbreviation(type: String): ServiceTicketStatus? = nameMap[type]

        fun getTypeFromValue(type: Int): ServiceTicketStatus? = ordinalMap[type]
    }
}
