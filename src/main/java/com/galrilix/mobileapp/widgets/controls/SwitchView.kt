/*
 * Draws and runs a two-state switch whose look comes from knobPosition, a float from 0 to 1, while
 * checked holds the logical state. Every change goes through changeState. It moves the knob at
 * once or with a ValueAnimator, then sets checked and tells the listener only if the state
 * actually differs. Touches end in performClick, which toggles with animation. onDraw takes the
 * track colour and the knob centre from knobPosition, so a knob mid-slide is drawn where it is.
 */
package com.galrilix.mobileapp.widgets.controls

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.galrilix.mobileapp.R

/**
 * An on/off switch: a rounded track, colorPrimary when on and light gray when off, with a white
 * knob at the right or left end. A tap flips it; toggle(checked) moves it to a state with the knob
 * sliding across, setChecked(checked) at once. The listener hears every change of state, but not
 * one made from inside its own callback.
 */
class SwitchView : View {

    interface OnCheckedChangeListener {
        fun onCheckedChanged(v: SwitchView?, isChecked: Boolean)
    }

    private var checked = false
    /**
     * Set only while the listener runs, so a setChecked or toggle called from inside the callback
     * changes the state without a nested notification.
     */
    private var broadcasting = false
    private var listener: OnCheckedChangeListener? = null

    // 0 = knob at the left (off), 1 = knob at the right (on)
    private var knobPosition = 0f
    private var animator: ValueAnimator? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val track = RectF()
    private val onColor = ContextCompat.getColor(context, R.color.colorPrimary)
    private val offColor = ContextCompat.getColor(context, R.color.colorLightGray)

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        isClickable = true
    }

    fun isChecked(): Boolean {
        return checked
    }

    fun setChecked(checked: Boolean) {
        changeState(checked, false)
    }

    fun toggle(checked: Boolean) {
        changeState(checked, true)
    }

    fun setOnCheckedChangeListener(listener: OnCheckedChangeListener?) {
        this.listener = listener
    }

    private fun changeState(newState: Boolean, animate: Boolean) {
        // A running slide is cancelled first so two animators never write knobPosition at once;
        // the new one starts from wherever the knob stopped, so reversing mid-slide carries on
        // from there.
        animator?.cancel()
        val target = if (newState) 1f else 0f
        // Without a window token the view is not attached and draws no frames, so the knob jumps
        // to its end instead.
        if (animate && windowToken != null) {
            animator = ValueAnimator.ofFloat(knobPosition, target).apply {
                duration = 200L
                addUpdateListener {
                    knobPosition = it.animatedValue as Float
                    invalidate()
                }
                start()
            }
        } else {
            knobPosition = target
            invalidate()
        }

        // The knob moves even when the state is unchanged, so setting the same value snaps a
        // half-moved knob back to its end, but no listener call follows.
        if (checked == newState) {
            return
        }
        checked = newState
        if (!broadcasting) {
            broadcasting = true
            listener?.onCheckedChanged(this, checked)
            broadcasting = false
        }
    }

    override fun performClick(): Boolean {
        toggle(!checked)
        // The toggle, and so the listener, runs before super.performClick calls any
        // OnClickListener.
        return super.performClick()
    }

    /**
     * When enabled, every event is consumed so the view keeps receiving the gesture; any ACTION_UP
     * counts as a tap, even if the finger moved.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) {
            return false
        }
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            performClick()
        }
        return true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        // 51 by 31 dp is the size asked for; resolveSize keeps it unless the parent fixes the size
        // or allows less.
        setMeasuredDimension(
                View.resolveSize((51 * density).toInt(), widthMeasureSpec),
                View.resolveSize((31 * density).toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        track.set(paddingLeft.toFloat(), paddingTop.toFloat(),
                (width - paddingRight).toFloat(), (height - paddingBottom).toFloat())
        // A radius of half the track height rounds both ends fully; a view with no height inside
        // its padding draws nothing.
        val radius = track.height() / 2
        if (radius <= 0f) {
            return
        }

        // The colour flips when the knob passes halfway, not when checked changes.
        paint.color = if (knobPosition >= 0.5f) onColor else offColor
        canvas.drawRoundRect(track, radius, radius, paint)

        val inset = 2 * resources.displayMetrics.density
        val knobRadius = radius - inset
        // The knob centre slides from left + radius to right − radius. For example, a 102 by 62 px
        // track with no padding has radius 31, so cx runs from 31 at position 0 to 71 at position
        // 1.
        val cx = track.left + radius + (track.width() - 2 * radius) * knobPosition
        paint.color = Color.WHITE
        canvas.drawCircle(cx, track.centerY(), knobRadius, paint)
    }
}
