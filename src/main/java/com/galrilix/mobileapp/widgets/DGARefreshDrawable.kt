/*
 * Draws the pull-to-refresh indicator as one stroked arc and spins it with a Runnable that
 * schedules itself. setPercent sets the arc's length during a pull. start and stop switch the
 * spinning on and off, and while running, spin advances angle and redraws each frame. draw reads
 * percent, angle and running to choose the arc.
 */
package com.galrilix.mobileapp.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.support.v4.content.ContextCompat

import com.baoyz.widget.PullRefreshLayout
import com.baoyz.widget.RefreshDrawable

import com.galrilix.mobileapp.R

/**
 * The app's pull-to-refresh spinner: an arc in colorPrimary that grows with the pull and turns
 * while the layout is refreshing.
 */
class DGARefreshDrawable(context: Context, layout: PullRefreshLayout?) : RefreshDrawable(context, layout) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val arcBounds = RectF()
    private var percent = 0f
    private var angle = 0f
    private var running = false

    private val spin = object : Runnable {
        override fun run() {
            if (running) {
                // Turning 12 degrees every 16 ms frame makes one full turn in 30 frames, about 480
                // ms; the modulo keeps angle between 0 and 360.
                angle = (angle + 12f) % 360f
                invalidateSelf()
                // The runnable schedules its own next frame, so the loop lasts until stop clears
                // running and unschedules it.
                scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS)
            }
        }
    }

    init {
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeWidth = 3 * context.resources.displayMetrics.density
        paint.color = ContextCompat.getColor(context, R.color.colorPrimary)
    }

    override fun setPercent(percent: Float) {
        this.percent = percent
        invalidateSelf()
    }

    override fun start() {
        // The guard stops a second start from beginning a second chain of frames, which would
        // double the spin speed.
        if (!running) {
            running = true
            scheduleSelf(spin, SystemClock.uptimeMillis() + FRAME_MS)
        }
    }

    override fun stop() {
        running = false
        unscheduleSelf(spin)
        // Angle goes back to zero so the next pull draws from the top again.
        angle = 0f
    }

    override fun isRunning(): Boolean {
        return running
    }

    override fun draw(canvas: Canvas) {
        val inset = paint.strokeWidth
        arcBounds.set(bounds)
        // The inset by the stroke width keeps the stroke, which is centred on the arc's path,
        // inside the drawable's bounds.
        arcBounds.inset(inset, inset)
        if (arcBounds.width() <= 0f || arcBounds.height() <= 0f) {
            return
        }
        // While pulling the arc closes as the pull nears the trigger; while refreshing it turns.
        val sweep = if (running) 270f else 300f * Math.min(1f, percent)
        // The -90 offset puts angle 0 at twelve o'clock. For example, a percent of 0.5 during a
        // pull draws 150 degrees clockwise from the top, and any percent of 1 or more stops at
        // 300.
        canvas.drawArc(arcBounds, angle - 90f, sweep, false, paint)
    }

    companion object {
        private const val FRAME_MS = 16L
    }
}
