package com.galrilix.mobileapp.models.res

import com.galrilix.mobileapp.models.cells.IrregularOpenCloseModel

/**
 * The history list is nullable, so callers must handle its absence.
 */
@Suppress("unused")
class GetIrregularArmHistoryRes(var arm_history: List<IrregularOpenCloseModel>?)
{

}
