package com.fenlavo.emoba.widgets.toolbar

import android.view.View
import com.fenlavo.emoba.delegates.Callback

/**
 * What a ToolBarController shows: tools on the left, tools on the right, and the title.
 */
class TBOptions(val leftTools: List<TBTool>, val rightTools: List<TBTool>, val titleOptions: TBTitleOptions?) {

    /**
     * View.VISIBLE for options built with tools; a host hides its toolbar for any other value.
     */
    var visibility: Int? = View.VISIBLE

    /**
     * Options with no tools or title that only say how the toolbar is shown, e.g. View.GONE.
     */
    constructor(visibility: Int) : this(listOf(), listOf(), null) {
        this.visibility = visibility
    }

    enum class ToolType { IconBtn, IconTextBtn, TextBtn }

    companion object {
        /**
         * Given every icon ImageView a ToolBarController builds, to style it.
         */
        var customImageButtonHandler: Callback? = null
    }
}
