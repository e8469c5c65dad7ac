/*
 * Compound button that inflates a layout holding a text button and a loading-dots view, and styles
 * both from XML attributes. The constructors read those attributes into the nullable fields.
 * onFinishInflate later applies them to the child views, so attribute values only take effect once
 * the layout has been inflated. After that, callers switch between the text and the dots with
 * animateLoginDots, completeLoginAnimation and endLoginAnimation. Click listeners and the enabled
 * state go to the inner button, not to this layout.
 */
package com.galrilix.mobileapp.widgets.controls

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout

import butterknife.ButterKnife

import com.galrilix.mobileapp.R
import com.fenlavo.emoba.utils.EMColorUtils
import com.fenlavo.emoba.utils.EMDrawingUtils
import com.fenlavo.emoba.utils.EMFontUtils

import kotlinx.android.synthetic.main.widget_dga_button.view.*

class DGAButton : RelativeLayout {
    private var backgroundColor: Int? = null
    private var foregroundColor: Int? = null
    private var labelText: String? = null
    private var typeface: String? = null
    private var buttonBackground: Int? = null

    constructor(context: Context) : super(context) {
        // With no attributes, init reads nothing and every styling field stays null, so
        // onFinishInflate skips the label, background and colors; the typeface call still runs,
        // with null.
        init(context, null, -1)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, -1)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs, defStyleAttr)
    }

    protected fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(
                    attrs, R.styleable.DGAButton, defStyle, 0)

            typeface = typedArray.getString(R.styleable.DGAButton_textStyle)
            buttonBackground = typedArray.getResourceId(R.styleable.DGAButton_button, R.drawable.btn_rounded)
            // Only a given color builds the selector below, which then replaces the button
            // drawable; without one the drawable stays.
            backgroundColor = if (typedArray.hasValue(R.styleable.DGAButton_backgroundColor))
                typedArray.getColor(R.styleable.DGAButton_backgroundColor, Color.BLACK) else null
            // Unlike backgroundColor, this falls back to black, so whenever attributes were given
            // the text and dot colors are always applied; it is null only when no attributes were
            // passed.
            foregroundColor = typedArray.getColor(R.styleable.DGAButton_foregroundColor, Color.BLACK)
            labelText = typedArray.getString(R.styleable.DGAButton_label)

            // The typed array has to be recycled once all reads are done, which is why every value
            // is copied into a field first.
            typedArray.recycle()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Inflating with this view as root puts the layout's children directly under it, which
        // gives the synthetic button and loadingDots references something to resolve.
        val root = LayoutInflater.from(context).inflate(R.layout.widget_dga_button, this)
        ButterKnife.bind(this, root)

        EMFontUtils.setTypeface(button, typeface)
        // The dots start hidden so only the text button shows until animateLoginDots is called.
        loadingDots?.visibility = View.GONE

        if(labelText != null) {
            button?.text = labelText
        }


        if(buttonBackground != null) button?.setBackgroundResource(buttonBackground!!)

        if (backgroundColor != null) {
            loadingDots?.backgroundCanvasColor = backgroundColor!!
            // The selector is built from three colors: the gray disabled color, the given color,
            // and that color darkened by 0.2. The dots' background is matched to the same base
            // color.
            button?.background = EMDrawingUtils.makeSelector(context, ContextCompat.getColor(context, R.color.button_gray_disabled), backgroundColor!!, EMColorUtils.darken(backgroundColor!!, 0.2))
        }
        if (foregroundColor != null) {
            loadingDots?.foregroundCanvasColor = foregroundColor!!
            button?.setTextColor(foregroundColor!!)
        }
    }

    /**
     * Set the background color of the login animation
     *
     * @param color
     */
    fun setAnimationBackgroundColor(color: Int) {
        loadingDots?.backgroundCanvasColor = color
    }

    fun setTypeface(typeface: String) {
        this.button?.setTypeface(typeface)
    }

    /**
     * Set the login button to display the animation instead of the button text
     */
    fun animateLoginDots() {

        // Showing the dots and hiding the button swaps the text for the animation in the same
        // space.
        loadingDots?.visibility = View.VISIBLE
        this.button?.visibility = View.GONE

        loadingDots?.startLoadingAnimation()
    }

    /**
     * End the login button animation with a checkmark
     */

    fun completeLoginAnimation() {
        // This leaves the dots' visibility as it is, so the checkmark is only seen if
        // animateLoginDots made them visible earlier.
        this.button?.visibility = View.GONE
        loadingDots?.showSuccessCheckmarkAnimation()
    }

    /**
     * Reset the state of the login button
     */
    fun endLoginAnimation() {

        // This restores the state set up in onFinishInflate: the button is shown and the dots are
        // hidden and stopped.
        this.button?.visibility = View.VISIBLE
        loadingDots?.visibility = View.GONE

        loadingDots?.stopLoadingAnimation()
    }

    // The listener goes to the inner button, so taps on the rest of this layout do not trigger it.
    override fun setOnClickListener(l: (android.view.View.OnClickListener)?) {
        button?.setOnClickListener(l)
    }

    // Only the inner button's enabled state changes; the layout's own state is left untouched.
    override fun setEnabled(enabled: Boolean) {
        this.button?.isEnabled = enabled
    }
}
