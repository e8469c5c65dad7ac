/*
 * Lists the schedule kinds, with regular as the only one declared.
 */
package com.galrilix.mobileapp.models.enums

enum class ScheduleType {
    regular
}
