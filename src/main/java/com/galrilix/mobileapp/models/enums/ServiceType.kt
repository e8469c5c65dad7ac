/*
 * Lists every service/signal category, with a short code for data exchange and a human-readable
 * label. Companion lookups go from a code or an ordinal back to a type. getDropdownItems builds a
 * filter list that leads with a "Show All" entry. Codes and labels come from the two when blocks,
 * so a new entry needs a branch in each before it compiles.
 */
package com.galrilix.mobileapp.models.enums

import com.fenlavo.emoba.widgets.dropdown.DropdownItem

enum class ServiceType {
    access,
    asapEventCodes,
    burglary,
    bypass,
    carbonMonoxide,
    default,
    elevator,
    environmental,
    fire,
    medical,
    misc,
    noTestTimerReceived,
    openClose,
    operatorAction,
    panic,
    restoralCancel,
    service,
    status,
    supervisory,
    systemMessage,
    tamper,
    test,
    trouble,
    testTimer,
    undefinedSignal;

    companion object {
        /**
         * Built from abbreviation(); if two entries ever shared a code, associateBy would keep
         * only the later one.
         */
        private val nameMap: Map<String, ServiceType> = values().associateBy { it.abbreviation() }
        private val ordinalMap: Map<Int, ServiceType> = values().associateBy { it.ordinal }

        /**
         * Null and "" both return null before the map is consulted; any other unknown code also
         * returns null.
         */
        fun getTypeFromAbbreviation(type: String?): ServiceType?
            = if(type.isNullOrEmpty()) null else nameMap[type]

        /**
         * Ordinals run from 0 (access) to 24 (undefinedSignal), in declaration order.
         */
        fun getTypeFromValue(type: Int): ServiceType? = ordinalMap[type]

        /**
         * Item ids are ordinal + 1 because id 0 is taken by the "Show All" row. For example,
         * access gets id 1 and undefinedSignal gets id 25, giving 26 items in all.
         */
        fun getDropdownItems(): List<DropdownItem> {
            val items = mutableListOf<DropdownItem>()
            // The first row carries an empty string where the other rows pass the enum value
            // itself.
            items.add(DropdownItem(0, "Show All", ""))
            var counter = 1
            for (item in values()) {
                items.add(DropdownItem(counter, item.displayText(),  item))
                counter++
            }
            return items
        }
    }

    /**
     * These strings are the keys of nameMap, so each must stay unique for getTypeFromAbbreviation
     * to be reversible.
     */
    fun abbreviation(): String {
        return when (this) {
            access -> "ACCESS"
            asapEventCodes -> "APCOS"
            burglary -> "BURG"
            bypass -> "BYPASS"
            carbonMonoxide -> "CO"
            default -> "DFLT"
            elevator -> "ELEV"
            environmental -> "ENV"
            fire -> "FIRE"
            medical -> "MED"
            misc -> "MISC"
            noTestTimerReceived -> "NOTEST"
            // The code contains a slash, so it must be passed as is wherever it is embedded, for
            // example in a path.
            openClose -> "O/C"
            operatorAction -> "OPACT"
            panic -> "PANIC"
            restoralCancel -> "REST"
            service -> "SERV"
            status -> "STATUS"
            supervisory -> "SUPV"
            systemMessage -> "SYSTEM"
            tamper -> "TAMPER"
            test -> "TEST"
            trouble -> "TRBL"
            testTimer -> "TT"
            undefinedSignal -> "UNDEF"
        }
    }

    fun displayText(): String {
        return when (this) {
            access -> "Access"
            asapEventCodes -> "ASAP Event Codes"
            burglary -> "Burglary"
            bypass -> "Bypass"
            carbonMonoxide -> "Carbon Monoxide"
            default -> "Default"
            elevator -> "Elevator"
            environmental -> "Environmental"
            fire -> "Fire"
            medical -> "Medical"
            misc -> "Misc"
            noTestTimerReceived -> "No Test Timer Received"
            openClose -> "Open & Close"
            operatorAction -> "Operator Action"
            panic -> "Panic"
            restoralCancel -> "Restoral/Cancel"
            service -> "Service"
            status -> "Status"
            supervisory -> "Supervisory"
            systemMessage -> "System Message"
            tamper -> "Tamper"
            test -> "Test"
            trouble -> "Trouble"
            testTimer -> "Test Timer"
            undefinedSignal -> "Undefined Signal"
        }
    }
}
