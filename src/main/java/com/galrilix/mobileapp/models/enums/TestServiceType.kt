/*
 * Holds the twelve signal categories that are offered for test filtering, each with a short code
 * and a display label. The companion offers reverse lookup by code or ordinal, a "Select All"
 * dropdown list and the list of all codes. Both lists follow declaration order, so the entry order
 * decides what the user sees and what the ids mean.
 */
package com.galrilix.mobileapp.models.enums

import com.galrilix.mobileapp.widgets.dropdown.DropdownItemProtocol

enum class TestServiceType {
    burglary,
    carbonMonoxide,
    environmental,
    fire,
    medical,
    noTestTimerReceived,
    openClose,
    panic,
    supervisory,
    tamper,
    trouble,
    undefinedSignal;

    companion object {
        private val nameMap: Map<String, TestServiceType> = values().associateBy { it.abbreviation() }
        private val ordinalMap: Map<Int, TestServiceType> = values().associateBy { it.ordinal }

        /**
         * Unlike ServiceType, this takes a non-null String and does not special-case "", which
         * simply misses the map and yields null.
         */
        fun getTypeFromAbbreviation(type: String): TestServiceType?  = nameMap[type]

        fun getTypeFromValue(type: Int): TestServiceType? = ordinalMap[type]

        /**
         * Item ids are the raw ordinals, from burglary as 0 to fire as 3 to undefinedSignal as 11.
         * The "Select All" row uses -1 so that it cannot collide with any ordinal.
         */
        fun getDropdownItems(): List<DropdownItemProtocol> {
            val items = mutableListOf<DropdownItemProtocol>()
            items.add(DropdownItemProtocol("Select All",-1))
            for (item in  values()) {
                items.add(DropdownItemProtocol(item.displayText(),item.ordinal))
            }
            return items
        }

        /**
         * Returns one code per entry, twelve in all, in declaration order, starting "BURG", "CO",
         * "ENV".
         */
        fun getAbbreviationList(): List<String> {
            val items = mutableListOf<String>()
            for (item in  values()) {
                items.add(item.abbreviation())
            }
            return items
        }
    }

    fun abbreviation(): String {
        return when (this) {
            burglary -> "BURG"
            carbonMonoxide -> "CO"
            environmental -> "ENV"
            fire -> "FIRE"
            medical -> "MED"
            noTestTimerReceived -> "NOTEST"
            openClose -> "O/C"
            panic -> "PANIC"
            supervisory -> "SUPV"
            tamper -> "TAMPER"
            trouble -> "TRBL"
            undefinedSignal -> "TT"
        }
    }

    fun displayText(): String {
        return when (this) {
            burglary -> "Burglary"
            carbonMonoxide -> "Carbon Monoxide"
            environmental -> "Environmental"
            fire -> "Fire"
            medical -> "Medical"
            noTestTimerReceived -> "No Test Timer Received"
            openClose -> "Open & Close"
            panic -> "Panic"
            supervisory -> "Supervisory"
            tamper -> "Tamper"
            trouble -> "Trouble"
            undefinedSignal -> "Undefined Signal"
        }
    }
}
