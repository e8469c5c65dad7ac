package com.galrilix.mobileapp.models.enums

/**
 * Report Type for Account Reports.
 */
enum class AccountReportType
{
    // Each constant's ordinal follows its position in this list.
    ArmingHistory,
    IrregularOpenClose,
    AlarmActivityDispatched,
    AlarmActivityNoDispatch,
    NotificationList
}
