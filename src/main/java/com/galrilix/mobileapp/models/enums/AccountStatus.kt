package com.galrilix.mobileapp.models.enums

/**
 * Account Status
 *
 *
 * active.
 * inactive.
 */
enum class AccountStatus
{
    active,
    inactive;

    /**
     * AccountStatus abbreviation.
     * @return abbreviation.
     */
    fun abbreviation(): String
    {
        return when (this)
        {
            active -> "A"
            inactive -> "I"
        }
    }

    fun displayText(): String
    {
        return when (this)
        {
            active -> "Active"
            inactive -> "Inactive"
        }
    }

    companion object
    {
        // Maps "A" to active and "I" to inactive; lookup is case-sensitive.
        private val nameMap = values().associateBy(AccountStatus::abbreviation)
        // Maps 0 to active and 1 to inactive, so reordering the constants changes these values.
        private val ordinalMap = values().associateBy(AccountStatus::ordinal)

        /**
         * Get AccountStatus from abbreviation.
         * @param type abbreviation.
         * @return AccountStatus.
         */
        fun getTypeFromAbbreviation(type: String): AccountStatus?
        {
            // Null for any other string.
            return nameMap[type]
        }

        /**
         * Get AccountStatus from value.
         * @param type value.
         * @return AccountStatus.
         */
        fun getTypeFromValue(type: Int): AccountStatus?
        {
            // Null for any value outside 0..1.
            return ordinalMap[type]
        }
    }
}
