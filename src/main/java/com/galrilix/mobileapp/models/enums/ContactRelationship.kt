/*
 * Maps each relationship to a short code and to its declaration position, and resolves either back
 * to a constant. Both lookup maps are filled once in the companion's init from values(). Code
 * lookups fall back to a default, while position lookups can return null.
 */
package com.galrilix.mobileapp.models.enums

enum class ContactRelationship {
    aunt,
    brotherInLaw,
    buildingManager,
    brother,
    clergy,
    cousin,
    caretaker,
    daughter,
    daughterInLaw,
    doctor,
    employee,
    exHusband,
    exWife,
    father,
    frontDesk,
    friend,
    grandSon,
    grandDaughter,
    husband,
    hospice,
    lawyer,
    mother,
    cleaningService,
    manager,
    neighbor,
    niece,
    nephew,
    owner,
    parents,
    powerOfAuthority,
    partner,
    runner,
    son,
    serviceTech,
    sonInLaw,
    sisterInLaw,
    sister,
    stepDaughter,
    stepSon,
    uncle,
    wife;

    companion object {
        /**
         * Keyed by abbreviation(). When two constants share a code, the one declared later
         * overwrites the earlier: "S" resolves to sister rather than son, and "SIL" resolves to
         * sisterInLaw rather than sonInLaw.
         */
        private val nameMap = mutableMapOf<String, ContactRelationship>()

        /**
         * Keyed by ordinal, so stored numbers stay valid only while the declaration order is
         * unchanged; inserting or reordering constants shifts every later value.
         */
        private val ordinalMap = mutableMapOf<Int, ContactRelationship>()

        init {
            values().forEach { nameMap[it.abbreviation()] = it }
            values().forEach { ordinalMap[it.ordinal] = it }
        }

        // Unknown abbreviations fall back to owner
        public fun getTypeFromAbbreviation(type: String): ContactRelationship {
            // The match is exact and case-sensitive with no trimming, so "own" or " OWN" also
            // falls back.
            if (nameMap.containsKey(type))
                return nameMap[type]!!
            else
                return owner
        }

        public fun getTypeFromValue(type: Int): ContactRelationship? {
            // With 41 constants the valid range is 0 to 40, and anything outside it yields null,
            // e.g. 41 or -1.
            return ordinalMap[type]
        }
    }

    fun abbreviation(): String {
        // The when is exhaustive without an else, so adding a constant will not compile until it
        // is given a code here.
        return when (this) {
            owner -> "OWN"
            caretaker -> "CTKR"
            doctor -> "DR"
            manager -> "MNGR"
            frontDesk -> "FDK"
            husband -> "H"
            wife -> "W"
            exHusband -> "EXH"
            exWife -> "EXW"
            father -> "F"
            mother -> "M"
            daughter -> "D"
            son -> "S"
            stepDaughter -> "STD"
            stepSon -> "STS"
            nephew -> "NPHW"
            niece -> "NIEC"
            grandDaughter -> "GDTR"
            grandSon -> "GDSN"
            partner -> "PRT"
            sister -> "S"
            uncle -> "U"
            aunt -> "A"
            parents -> "PAR"
            cousin -> "COU"
            sonInLaw -> "SIL"
            daughterInLaw -> "DIL"
            brotherInLaw -> "BIN"
            sisterInLaw -> "SIL"
            friend -> "FR"
            neighbor -> "N"
            lawyer -> "LAW"
            brother -> "BRO"
            hospice -> "HOS"
            runner -> "RUN"
            serviceTech -> "SERV"
            cleaningService -> "MAID"
            employee -> "EMP"
            buildingManager -> "BMGR"
            powerOfAuthority -> "POA"
            clergy -> "CLG"
        }

    }

    fun displayText(): String {
        return ""
    }

}
