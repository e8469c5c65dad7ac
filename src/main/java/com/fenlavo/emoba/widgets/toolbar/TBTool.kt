package com.fenlavo.emoba.widgets.toolbar

import com.fenlavo.emoba.delegates.Callback

/**
 * One toolbar button: an icon (IconBtn), a text (TextBtn), or whichever of the two it is given
 * (IconTextBtn). toolbarAction is called with the tapped view.
 *
 * tint is a colour resource for the icon or text, or -1 for the title's text colour.
 */
class TBTool private constructor(val type: TBOptions.ToolType, val iconRes: Int?, val text: String?,
                                 val tint: Int, val toolbarAction: Callback?) {

    constructor(type: TBOptions.ToolType, iconRes: Int, tint: Int, toolbarAction: Callback?) :
            this(type, iconRes, null, tint, toolbarAction)

    constructor(type: TBOptions.ToolType, text: String, tint: Int, toolbarAction: Callback?) :
            this(type, null, text, tint, toolbarAction)
}
