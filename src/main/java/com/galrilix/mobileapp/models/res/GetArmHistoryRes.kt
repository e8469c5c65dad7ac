package com.galrilix.mobileapp.models.res

import com.galrilix.mobileapp.models.cells.ArmingHistoryModel

/**
 * The property name arm_history must match the response key exactly.
 */
@Suppress("unused")
class GetArmHistoryRes(var arm_history: List<ArmingHistoryModel>)
{

}
