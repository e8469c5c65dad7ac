/*
 * Pairs a display label and checked state with optional attached data.
 */
package com.galrilix.mobileapp.models

class DGACheckableItem(var label: String = "", var isChecked:Boolean = false, var data: Any? = null) {

}
