/*
 * Shows a banner inflated from widget_toast and hides it again after a timer. The buildToast
 * overloads and setTimeout fill in the message, icon and timeout, and return the view itself so
 * the calls can be chained into show. show makes the inner container visible and posts the hide
 * runnable on this view. Only the container is shown and hidden; this outer view stays as it is.
 */
package com.galrilix.mobileapp.widgets.toast

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.galrilix.mobileapp.R

/**
 * The banner at the top of an account screen (@id/toastHeader): an icon and a message that show
 * on show() and hide again after the timeout in seconds (a model's duration of -1 takes the default
 * timeout). Hidden, it takes no room.
 */
class ToastHeader : FrameLayout {
    /**
     * Counted in seconds. Every buildToast call resets it, so setTimeout must come after
     * buildToast to stick.
     */
    private var timeout = DEFAULT_TIMEOUT

    private lateinit var container: LinearLayout
    private lateinit var txtMessage: TextView
    private lateinit var ivIcon: ImageView

    /**
     * Only the inner container is hidden, and GONE rather than INVISIBLE makes the banner give
     * back its room.
     */
    private val hide = Runnable { container.visibility = View.GONE }

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    private fun init(context: Context) {
        // Inflated with attach set to true, so the layout's views become children of this view;
        // the !! lookups throw during construction if widget_toast lacks any of the three ids.
        val root = LayoutInflater.from(context).inflate(R.layout.widget_toast, this, true)
        container = root.findViewById<LinearLayout>(R.id.container)!!
        txtMessage = root.findViewById<TextView>(R.id.txtMessage)!!
        ivIcon = root.findViewById<ImageView>(R.id.ivIcon)!!
        container.visibility = View.GONE
    }

    fun buildToast(model: ToastModel): ToastHeader? {
        txtMessage.text = model.message
        if (model.iconResStream != -1) {
            ivIcon.setImageResource(model.iconResStream)
            ivIcon.visibility = View.VISIBLE
        } else {
            ivIcon.visibility = View.GONE
        }
        // Only a positive duration is kept; -1, 0 or any other non-positive value takes the
        // 3-second default.
        timeout = if (model.duration > 0) model.duration else DEFAULT_TIMEOUT
        return this
    }

    fun buildToast(message: String): ToastHeader? {
        txtMessage.text = message
        ivIcon.visibility = View.GONE
        timeout = DEFAULT_TIMEOUT
        return this
    }

    /**
     * Any value is stored; zero or a negative value makes show leave the banner up with no hide
     * scheduled.
     */
    fun setTimeout(seconds: Int): ToastHeader? {
        timeout = seconds
        return this
    }

    fun show() {
        // A pending hide from an earlier show is dropped, so showing again restarts the countdown
        // instead of hiding early.
        removeCallbacks(hide)
        container.visibility = View.VISIBLE
        if (timeout > 0) {
            // The seconds become milliseconds as a Long; for example, the default of 3 posts the
            // hide 3000 ms later.
            postDelayed(hide, timeout * 1000L)
        }
    }

    companion object {
        private const val DEFAULT_TIMEOUT = 3
    }
}
