/*
 * Three verification timing constants that convert to lowercase strings and back, or are recovered
 * from their position. An unknown string or position returns null rather than throwing.
 */
package com.galrilix.mobileapp.models.enums

enum class VerifyType {
    before,
    after,
    never;

    fun abbreviation(): String {
        return when (this) {
            before -> "before"
            after -> "after"
            never -> "never"
        }
    }

    fun displayText(): String {
        return when (this) {
            before -> ""
            after -> ""
            never -> ""
        }
    }

    companion object {
        private val nameMap = enumValues<VerifyType>().associateBy { it.abbreviation() }
        private val ordinalMap = enumValues<VerifyType>().associateBy { it.ordinal }

        fun getTypeFromAbbreviation(type: String): VerifyType? {
            return nameMap[type]
        }

        /**
         * Ordinals follow declaration order (0 before, 1 after, 2 never), so reordering the
         * constants changes what stored integers decode to.
         */
        fun getTypeFromValue(type: Int) = ordinalMap[type]
    }
}
