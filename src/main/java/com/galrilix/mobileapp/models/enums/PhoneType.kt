/*
 * Describes kinds of contact phone with their accepted codes and labels, decodes a kind from a
 * code or an ordinal, and builds picker choices. Decoding scans every kind's code list in
 * declaration order, so the order of the constants settles codes shared by two kinds.
 */
package com.galrilix.mobileapp.models.enums

import com.galrilix.mobileapp.widgets.dropdown.DropdownItemProtocol

enum class PhoneType {
    cell,
    cellNoSMS,
    home,
    work,
    email,
    none;

    fun abbreviation(): MutableList<String> {
        return when (this) {
            // cell also accepts "CN", which cellNoSMS claims as well; each call builds a new list.
            cell -> mutableListOf("CL", "CS", "C", "CN")
            cellNoSMS -> mutableListOf("CN")
            home -> mutableListOf("H")
            work -> mutableListOf("W")
            email -> mutableListOf("EM")
            none -> mutableListOf("")
        }
    }

    fun displayText(): String {
        return when (this) {
            cell -> "Cell"
            cellNoSMS -> "Cell, no SMS"
            home -> "Home"
            work -> "Work"
            email -> "Email"
            none -> ""
        }
    }

    companion object {
        /**
         * The keys are lists, which compare by content, so lookup here means scanning entries.
         */
        private val nameMap = values().associateBy(PhoneType::abbreviation)
        private val ordinalMap = values().associateBy(PhoneType::ordinal)

        fun getTypeFromAbbreviation(typeString: String): PhoneType {
            var rVal = none

            // The last type whose abbreviations contain the string wins
            nameMap.forEach {
                // For "CN", cell matches first and then cellNoSMS, so cellNoSMS is returned. For
                // "XY", nothing matches and none stays.
                if (it.key.contains(typeString)) {
                    rVal = it.value
                }
            }

            return rVal
        }


        fun getTypeFromValue(type: Int): PhoneType? {
            // Returns null for any number outside 0 to 5.
            return ordinalMap[type]
        }

        fun getDropdownItems(): MutableList<DropdownItemProtocol> {
            val rVal = mutableListOf<DropdownItemProtocol>()

            // A placeholder comes first, followed by cell, home, work and email; cellNoSMS is
            // never offered.
            rVal.add(DropdownItemProtocol("Select", none))

            for (type in values()) {
                if (type != cellNoSMS && type != none) {
                    rVal.add(DropdownItemProtocol(type.displayText(), type))
                }
            }

            return rVal
        }
    }
}
