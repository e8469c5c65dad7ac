/*
 * Maps each authorization id type to a short wire code and a user-facing label. The companion
 * builds lookup tables from the code and from the ordinal once, when it is initialized. An unknown
 * code decodes to standard rather than null. The dropdown offers only two of the six types.
 */
package com.galrilix.mobileapp.models.enums

import com.galrilix.mobileapp.widgets.dropdown.DropdownItemProtocol

/**
 * AuthIdType.
 */
enum class AuthIdType
{
    standard,
    notAuthorizedToModify,
    authorizedToModify,
    vaultChangesAllowed,
    vaultChangesNotAllowed,
    technicianTesting;

    /**
     * AuthIdType abbreviation.
     * @return abbreviation.
     */
    fun abbreviation(): String
    {
        // Codes must stay distinct because nameMap is keyed by them; with duplicates, associateBy
        // keeps only the last constant.
        return when (this) {
            standard -> "STD"
            notAuthorizedToModify -> "AIT"
            authorizedToModify -> "DAIT"
            vaultChangesAllowed -> "VLT1"
            vaultChangesNotAllowed -> "VLT2"
            technicianTesting -> "VRT1"
        }
    }

    fun displayText(): String
    {
        // Only authorizedToModify shows "Master User"; the other five all read "Standard User", so
        // a label cannot be turned back into a single type.
        when (this)
        {
            standard -> return "Standard User"
            authorizedToModify -> return "Master User"
            notAuthorizedToModify -> return "Standard User"
            vaultChangesNotAllowed -> return "Standard User"
            vaultChangesAllowed -> return "Standard User"
            technicianTesting -> return "Standard User"
        }
    }

    companion object
    {
        private val nameMap = values().associateBy(AuthIdType::abbreviation)
        private val ordinalMap = values().associateBy(AuthIdType::ordinal)

        /**
         * Get AuthIdType from abbreviation.
         * @param type abbreviation.
         * @return AuthIdType.
         */
        fun getTypeFromAbbreviation(type: String): AuthIdType
        {
            // For example, "DAIT" gives authorizedToModify, while "XYZ" gives standard.
            return nameMap[type] ?: standard
        }

        /**
         * Get AuthIdType from value.
         * @param type value.
         * @return AuthIdType.
         */
        fun getTypeFromValue(type: Int): AuthIdType?
        {
            // Ordinals follow declaration order, so 0 gives standard, 5 gives technicianTesting
            // and 6 gives null; reordering the constants changes these results.
            return ordinalMap[type]
        }

        // set the values to be displayed in the dropdown
        fun getDropdownItems(): List<DropdownItemProtocol>?
        {
            // These entries appear as "Standard User" and "Master User".
            return arrayListOf(
                    DropdownItemProtocol(notAuthorizedToModify.displayText(), notAuthorizedToModify),
                    DropdownItemProtocol(authorizedToModify.displayText(), authorizedToModify)
            )
        }
    }
}
