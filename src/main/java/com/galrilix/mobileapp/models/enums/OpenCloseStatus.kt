/*
 * Translates arm and disarm statuses into short codes, message text, armed or disarmed labels,
 * colors and lock images, and decodes statuses from codes or ordinal numbers. Both decoders fall
 * back to unknown when the input matches no status.
 */
package com.galrilix.mobileapp.models.enums

import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.comms.DGAAppearance

enum class OpenCloseStatus {
    open,
    closed,
    disarmedEarly,
    armedEarly,
    disarmedLate,
    armedLate,
    failedToOpen,
    failedToClose,
    unknown,
    notAvailable;

    fun abbreviation(): String {
        return when (this) {
            open -> "O"
            closed -> "C"
            disarmedEarly -> "EO"
            armedEarly -> "EC"
            disarmedLate -> "LO"
            armedLate -> "LC"
            failedToOpen -> "FO"
            failedToClose -> "FC"
            unknown -> "UNKNOWN"
            notAvailable -> "N/A"
        }
    }

    fun displayText(): String {
        return when (this) {
            open -> "Was disarmed"
            closed -> "Was armed"
            disarmedEarly -> "Was disarmed early"
            armedEarly -> "Was armed early"
            disarmedLate -> "Was disarmed late"
            armedLate -> "Was armed late"
            failedToOpen -> "Failed to disarm"
            failedToClose -> "Failed to arm"
            unknown -> "Status is unknown"
            notAvailable -> "Status is not available"
        }
    }

    fun openCloseString(): String {
        return when (this) {
            // failedToClose counts as disarmed and failedToOpen as armed; color and imageName
            // group the statuses the same way.
            open, disarmedEarly, disarmedLate, failedToClose -> "DISARMED"
            closed, armedEarly, armedLate, failedToOpen -> "ARMED"
            unknown -> "UNKNOWN"
            notAvailable -> "N/A"
        }
    }

    /**
     * unknown counts as open here, while notAvailable does not.
     */
    fun isOpen(): Boolean {
        return when (this) {
            open, disarmedEarly, disarmedLate, failedToClose, unknown -> true
            closed, armedEarly, armedLate, failedToOpen, notAvailable -> false
        }
    }

    fun color(): Int {
        return when (this) {
            open, disarmedEarly, disarmedLate, failedToClose -> DGAAppearance.green
            closed, armedEarly, armedLate, failedToOpen -> DGAAppearance.red
            unknown, notAvailable -> DGAAppearance.darkFontColor
        }
    }

    fun imageName(): Int {
        return when (this) {
            open, disarmedEarly, disarmedLate, failedToClose -> R.drawable.disarmed_lock
            closed, armedEarly, armedLate, failedToOpen -> R.drawable.armed_lock
            // The unresolved statuses have no image of their own and reuse the disarmed lock.
            unknown, notAvailable -> R.drawable.disarmed_lock
        }
    }

    companion object {
        /**
         * Because of withDefault, getValue returns unknown instead of throwing on unmatched text:
         * "XX" gives unknown, while "N/A" gives notAvailable.
         */
        private val nameMap = values().associateBy(OpenCloseStatus::abbreviation).withDefault { unknown }
        /**
         * Keys are declaration positions, so 2 gives disarmedEarly and 10 or -1 gives unknown;
         * reordering the constants changes how stored numbers decode.
         */
        private val ordinalMap = values().associateBy(OpenCloseStatus::ordinal).withDefault { unknown }

        fun getTypeFromAbbreviation(type: String): OpenCloseStatus {
            return nameMap.getValue(type)
        }

        fun getTypeFromValue(type: Int): OpenCloseStatus {
            return ordinalMap.getValue(type)
        }
    }
}
