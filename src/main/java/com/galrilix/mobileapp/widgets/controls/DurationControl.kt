/*
 * Stepper that holds a duration in minutes, shows it as hours and minutes, and changes it in
 * 30-minute steps through two buttons, up to maxDuration. The title and its alignment are read
 * from attributes during construction. The child views only exist once onFinishInflate has
 * inflated the layout and wired the buttons. updateUI then writes the minutes, hours and title
 * into those views, and it is this call that applies the title read earlier. Each accepted button
 * click updates minutes, refreshes the display and reports the new value to the
 * OnTimeUpdateListener; setMinutes refreshes the display but does not notify the listener.
 */
package com.galrilix.mobileapp.widgets.controls

import android.content.Context
import android.os.Build
import android.support.annotation.RequiresApi
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import butterknife.ButterKnife

import com.galrilix.mobileapp.R

import kotlinx.android.synthetic.main.widget_duration_control.view.*

class DurationControl : LinearLayout {

    private var onTimeUpdateListener: OnTimeUpdateListener? = null
    // Starting value; with the default of 30 the subtract button starts disabled.
    private var minutes: Int = 30
    private var title: String? = null
    private var titleAlignment: Int = View.TEXT_ALIGNMENT_CENTER
    // Upper limit in minutes, 720 by default. setMaxDuration stores a new limit without calling
    // updateUI, so the button states follow only on the next refresh.
    private var maxDuration: Int = 12 * 60
    constructor(context: Context) : super(context) {
        init(null)
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(attrs)
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        init(attrs)
    }

    fun setOnTimeUpdateListener(onTimeUpdateListener: OnTimeUpdateListener) {
        this.onTimeUpdateListener = onTimeUpdateListener
    }

    fun setMinutes(newValue: Int) {
        this.minutes = newValue
        updateUI()
    }
    fun getMinutes(): Int {
        return this.minutes
    }
    fun getMaxDuration(): Int {
        return maxDuration
    }
    fun setMaxDuration(duration: Int) {
        maxDuration = duration
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Bind Views
        val root = LayoutInflater.from(context).inflate(R.layout.widget_duration_control, this)
        ButterKnife.bind(this, root)

        btnSub30?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                // The result must stay above zero: 30 cannot go to 0, but 45 can go to 15.
                if(getMinutes() - 30 > 0) {
                    setMinutes(getMinutes() - 30)
                    updateUI()
                    onTimeUpdateListener?.timeUpdated(getMinutes())
                }
            }
        })

        btnAdd30?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                // Reaching the limit exactly is allowed; with the default limit, 690 becomes 720.
                if(getMinutes() + 30 <= getMaxDuration()) {
                    setMinutes(getMinutes() + 30)
                    updateUI()
                    onTimeUpdateListener?.timeUpdated(getMinutes())
                }
            }
        })

        updateUI()
    }

    fun updateUI() {

        handleEnableDisableButtons()

        if((minutes / 60) >= 1) {
            this.containerHours?.visibility = View.VISIBLE

            // For 135 minutes this gives hours 2 and remaining 15, shown as "2" and "15"; 120
            // gives "2" and "00". Only a zero remainder is padded, so 65 shows "1" and "5".
            val hours = minutes / 60
            val remaining = minutes % 60

            this.txtHours?.text = hours.toString()
            var dispTime = remaining.toString()
            if(remaining == 0) dispTime = "00";

            this.txtMinutes?.text = dispTime
        }
        else {
            this.containerHours?.visibility = View.GONE
            this.txtMinutes?.text = minutes.toString()
        }

        setupTitle(title, titleAlignment)
    }

    private fun handleEnableDisableButtons() {
        // Buttons are disabled only on exact equality. A value such as 45 or 15 keeps subtract
        // enabled, even though the click handler may still reject the step.
        btnSub30?.setEnabled(minutes != 30)
        btnAdd30?.setEnabled(minutes != maxDuration)
    }

    fun init(attrs: AttributeSet?) {

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.DurationControl)

        try {
            title = typedArray.getString(R.styleable.DurationControl_durationTitle)

            // Attribute index 1 holds the title alignment as an Alignment ordinal
            val titleOrientation = typedArray.getInteger(R.styleable.DurationControl_durationTitleAlignment, 2)
            when(titleOrientation) {
                Alignment.left.ordinal -> titleAlignment = TEXT_ALIGNMENT_TEXT_START
                Alignment.right.ordinal -> titleAlignment = TEXT_ALIGNMENT_TEXT_END
                Alignment.center.ordinal -> titleAlignment = TEXT_ALIGNMENT_CENTER
            }

            // This runs during construction, before inflation, so txtTitle is not yet available
            // here; the stored values are applied when updateUI calls setupTitle after
            // onFinishInflate.
            setupTitle(title, titleAlignment)
        } finally {
            typedArray.recycle()
        }
    }

    fun setupTitle(title: String?, alignment: Int) {
        this.title = title
        this.titleAlignment = alignment

        this.txtTitle?.text = this.title
        this.txtTitle?.setTextAlignment(titleAlignment)
    }

    fun getTitle() : String? {
        return this.title
    }

    // Changes only the text; the alignment stays as last set by setupTitle or the attributes.
    fun setTitle(title: String) {
        this.title = title
        this.txtTitle?.text = this.title
    }

    // init compares the attribute integer against these ordinals in the order left, right, center,
    // so reordering the entries changes which alignment each XML value selects.
    enum class Alignment {
        left, right, center
    }

    // Receives the new minute count after each accepted button step.
    public interface OnTimeUpdateListener {
        fun timeUpdated(minutes: Int)
    }

}
