/*
 * Holds the app's shared colors as packed ARGB ints, parsed once when the companion object is
 * first used.
 */
package com.galrilix.mobileapp.comms

import android.graphics.Color

class DGAAppearance {

    companion object {

        val green         : Int = Color.parseColor("#34B94B")
        /**
         * An eight-digit hex string is read as ARGB, so the 55 prefix gives alpha 0x55 (85 of 255,
         * about a third) over green's RGB; the other Opaque values follow the same scheme.
         */
        val greenOpaque   : Int = Color.parseColor("#5534B94B")
        val red           : Int = Color.parseColor("#FF3B30")
        val redOpaque     : Int = Color.parseColor("#55FF3B30")
        val blue          : Int = Color.parseColor("#104B86")
        val blueOpaque    : Int = Color.parseColor("#55104B86")
        val lightGrey     : Int = Color.parseColor("#F1F1F1")
        val borderColor   : Int = Color.parseColor("#C7C9CB")
        val lightFontColor: Int = Color.parseColor("#858585")
        val darkFontColor : Int = Color.parseColor("#505050")

        val viewBackground      : Int = Color.parseColor("#F1F1F1")
        val unselectedTabColor  : Int = Color.parseColor("#11104B86")
    }
}
