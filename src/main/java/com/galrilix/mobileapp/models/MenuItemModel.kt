/*
 * Holds one menu entry's title, icon, colors and expand state, and turns a null color into white
 * during construction.
 */
package com.galrilix.mobileapp.models

import android.graphics.Color

class MenuItemModel (var title : String, var color : Int? = Color.parseColor("#FFFFFF"), var textColor : Int? = Color.parseColor("#686868") , var icon : Int ): BaseModel() {
    var id : Int = -1
    var orderIndex : Int = -1
    var expandable = false
    var expanded = false
    init {
        // id is still -1 here because its initializer runs before init, so orderIndex also starts
        // at -1.
        orderIndex = id
        color = if( color != null)  color!!.toInt() else Color.parseColor("#FFFFFF")
    }
}
