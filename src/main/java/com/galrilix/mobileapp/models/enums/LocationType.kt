/*
 * Two location kinds, each resolvable from a one-letter code or from its ordinal, with null for
 * anything unmatched.
 */
package com.galrilix.mobileapp.models.enums

enum class LocationType {
    commercial,
    residential;

    companion object {
        private val nameMap = mutableMapOf<String, LocationType>()
        private val ordinalMap = mutableMapOf<Int, LocationType>()

        init {
            values().forEach { nameMap[it.abbreviation()] = it }
            values().forEach { ordinalMap[it.ordinal] = it }
        }

        /**
         * Surrounding whitespace is trimmed but case is kept, so " R " gives residential, "r"
         * gives null, and a null input gives null.
         */
        public fun getTypeFromAbbreviation(type: String?): LocationType? =
            type?.let { nameMap[it.trim()] }

        /**
         * 0 gives commercial, 1 gives residential, and any other number gives null.
         */
        public fun getTypeFromValue(type: Int): LocationType? = ordinalMap[type]
    }

    fun abbreviation(): String {
        return when (this) {
            commercial -> "C"
            residential -> "R"
        }
    }

    fun displayText(): String {
        return when (this) {
            commercial -> "Commercial"
            residential -> "Residential"
        }
    }

}
