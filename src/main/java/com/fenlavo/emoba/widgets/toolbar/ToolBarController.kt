/*
 * Builds a one-row toolbar from three nested LinearLayouts that are created once and refilled by
 * every setup call. setup works out the colours from TBTitleOptions and empties each section. It
 * fills the left and right sections through buildTool, which picks buildIcon, buildText or a row
 * holding both. It then puts either the caller's title view or a new bold TextView in the middle.
 * Calling setup again replaces the tools, the title and the background colour.
 */
package com.fenlavo.emoba.widgets.toolbar

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.fenlavo.emoba.utils.EMDrawingUtils

/**
 * A toolbar built from TBOptions: the left tools, the title (centred in the space left) and the
 * right tools, in one row.
 */
class ToolBarController : LinearLayout {

    /**
     * The three sections are made with the view's own context, and init adds them once in left,
     * title, right order; after that setup only ever changes their children.
     */
    private val leftTools = LinearLayout(context)
    private val titleContainer = LinearLayout(context)
    private val rightTools = LinearLayout(context)

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        titleContainer.gravity = Gravity.CENTER
        addView(leftTools, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        // Width 0 with weight 1 gives the title all the width left after both tool sections wrap
        // their content, so the title is centred in that leftover space, not on the whole bar,
        // when the two sides differ in width.
        addView(titleContainer, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        addView(rightTools, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Replaces whatever the toolbar showed with the given options.
     */
    fun setup(activity: Activity?, options: TBOptions) {
        // Colours and new views use the activity when one is given, else the toolbar's own
        // context.
        val ctx: Context = activity ?: context
        val titleOptions = options.titleOptions
        // Without title options the text falls back to black and the bar to transparent; with
        // them, txtColor and bgColor are treated as colour resource ids and resolved here.
        val textColor = if (titleOptions != null) ContextCompat.getColor(ctx, titleOptions.txtColor) else Color.BLACK
        setBackgroundColor(if (titleOptions != null) ContextCompat.getColor(ctx, titleOptions.bgColor) else Color.TRANSPARENT)

        // Each section is emptied before it is refilled, so repeated setup calls replace the tools
        // rather than adding to them.
        leftTools.removeAllViews()
        options.leftTools.forEach { leftTools.addView(buildTool(ctx, it, textColor)) }
        rightTools.removeAllViews()
        options.rightTools.forEach { rightTools.addView(buildTool(ctx, it, textColor)) }

        titleContainer.removeAllViews()
        val titleView = titleOptions?.titleView
        if (titleView != null) {
            (titleView.parent as? ViewGroup)?.removeView(titleView)
            titleContainer.addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        } else {
            val title = TextView(ctx)
            // A missing title gives an empty label rather than no view.
            title.text = titleOptions?.title ?: ""
            title.setTextColor(textColor)
            title.textSize = 18f
            title.typeface = Typeface.DEFAULT_BOLD
            title.setSingleLine()
            title.ellipsize = TextUtils.TruncateAt.END
            titleContainer.addView(title)
        }
    }

    private fun buildTool(ctx: Context, tool: TBTool, textColor: Int): View {
        // A tint of -1 means the title's text colour, but this colour reaches only text: icons get
        // the raw tint below and keep their drawable's own colours when it is -1.
        val color = if (tool.tint != -1) ContextCompat.getColor(ctx, tool.tint) else textColor
        val icon = tool.iconRes
        val text = tool.text
        // The type picks the view only when the tool carries what that type needs. An IconBtn with
        // an icon gets a bare ImageView and a TextBtn with text gets a bare label. Anything else,
        // including IconTextBtn or an IconBtn built with the text constructor, becomes a row with
        // whichever of icon and text it has.
        val view: View = when {
            tool.type == TBOptions.ToolType.IconBtn && icon != null -> buildIcon(ctx, icon, tool.tint)
            tool.type == TBOptions.ToolType.TextBtn && text != null -> buildText(ctx, text, color)
            else -> LinearLayout(ctx).apply {
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
                if (icon != null) addView(buildIcon(ctx, icon, tool.tint))
                if (text != null) addView(buildText(ctx, text, color))
            }
        }
        // The listener sits on the outermost view that was built, so toolbarAction receives the
        // ImageView, the label or the wrapping row; a null action makes the tap do nothing.
        view.setOnClickListener { tool.toolbarAction?.callback(it) }
        return view
    }

    private fun buildIcon(ctx: Context, iconRes: Int, tint: Int): ImageView {
        val image = ImageView(ctx)
        image.setImageResource(iconRes)
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        if (tint != -1) image.setColorFilter(ContextCompat.getColor(ctx, tint))
        // Every icon is 48 dp wide and as tall as the bar, and FIT_CENTER scales the drawable to
        // fit inside that box.
        val size = EMDrawingUtils.dpToPx(ctx, 48)
        image.layoutParams = LayoutParams(size, LayoutParams.MATCH_PARENT)
        // The shared handler runs last, after the image, tint and layout params are set, so
        // anything it changes overrides these defaults.
        TBOptions.customImageButtonHandler?.callback(image)
        return image
    }

    private fun buildText(ctx: Context, text: String, color: Int): TextView {
        val label = TextView(ctx)
        label.text = text
        label.setTextColor(color)
        label.textSize = 16f
        label.gravity = Gravity.CENTER_VERTICAL
        // Only the sides get 12 dp of padding; the height comes from the bar through MATCH_PARENT,
        // and the text is centred vertically in it.
        val padding = EMDrawingUtils.dpToPx(ctx, 12)
        label.setPadding(padding, 0, padding, 0)
        label.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        return label
    }
}
