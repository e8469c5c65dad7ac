/*
 * Defines a list cell that turns one alarm system's data into a schedule card, with a header,
 * status line, action buttons and a per-day table of opening and closing times. The secondary
 * constructor copies fields from a SystemModel and builds a date-sorted list of DayScheduleModel
 * entries, and setupCell depends on that sort because it reads the first entry as the earliest
 * day. setupCell recycles views through a SystemScheduleViewHolder kept in the view's tag, then
 * binds the text and builds the table. Both action buttons call DGAUtils.verifyVCode before they
 * open another fragment, and the verified result is handed to that fragment. The More button flips
 * isViewingMore and asks the adapter to redraw, so the expanded or collapsed state lives in this
 * model and not in the view.
 */
package com.galrilix.mobileapp.models.cells

import android.app.Activity
import android.content.Context
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.comms.DGAAppearance
import com.galrilix.mobileapp.comms.DGADateUtils
import com.galrilix.mobileapp.comms.DGAUtils
import com.galrilix.mobileapp.fragments.accounts.detail.schedule.AccountScheduleEditFragment
import com.galrilix.mobileapp.fragments.accounts.detail.schedule.AccountScheduleExtendClosing
import com.galrilix.mobileapp.fragments.accounts.detail.schedule.AccountScheduleFragment
import com.galrilix.mobileapp.fragments.base.DGABaseFragment
import com.galrilix.mobileapp.models.DayScheduleModel
import com.galrilix.mobileapp.models.ListItemModel
import com.galrilix.mobileapp.models.SystemModel
import com.galrilix.mobileapp.models.ZoneModel
import com.galrilix.mobileapp.models.enums.OpenCloseStatus
import com.galrilix.mobileapp.models.enums.ScheduleType
import com.galrilix.mobileapp.widgets.controls.DGAButton
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.widgets.controls.EMTextView

import java.util.Date

/**
 * Row model for the account schedule list; the no-argument constructor leaves every field at its
 * default, and the layout resource is passed to ListItemModel.
 */
class AccountSystemScheduleModel(): ListItemModel(R.layout.item_account_schedule) {

    var csNumber: String? = ""
    var altId: String? = ""
    var systemDescription: String? = ""
    /**
     * Stays unknown unless the source model carries a non-null abbreviation; setupCell decides
     * whether Extend Closing can be enabled from isOpen() on this value.
     */
    var openCloseStatus: OpenCloseStatus = OpenCloseStatus.unknown
    /**
     * Becomes null, not empty, when the source model has no zones.
     */
    var zones: MutableList<ZoneModel>? = ArrayList()

    /**
     * Filled only by the SystemModel constructor and sorted by date ascending, so the first
     * element is the earliest parsed day.
     */
    var schedule: MutableList<DayScheduleModel>? = ArrayList()

    /**
     * True exactly when oos_startDate parses to a date, and outOfServiceStart then holds that same
     * date.
     */
    var isOutOfService: Boolean = false
    var outOfServiceStart: Date?= null
    var lastEventDate: Date?= null
    var lastEventUser: String?= null

    /**
     * Collapsed tables show at most this many days: seven parsed days give four rows, and three
     * days give three rows.
     */
    private val rowsToCapAt = 4

    /**
     * Toggled by the More button and read on the next setupCell pass, where it picks the label,
     * the arrow image and how many rows are built.
     */
    var isViewingMore:Boolean = false

    /**
     * Passed to every analytics call that the button callbacks make.
     */
    var activity: Activity? = null

    /**
     * Copies the system fields and converts the date-keyed schedule map into DayScheduleModel
     * entries, one for each key that parses and has schedule_times.
     */
    constructor(model: SystemModel, activity: Activity) : this() {
        this.csNumber = model.cs_no
        this.altId = model.alt_id
        // A null or empty description becomes "Intrusion System", so the blank-name check in
        // setupCell never hides the name for models built here.
        this.systemDescription = if (model.descr != null && model.descr != "") model.descr else "Intrusion System"

        val date = DGADateUtils.dateFromString(model.oos_startDate)
        this.isOutOfService = date != null
        this.outOfServiceStart = date

        lastEventDate = DGADateUtils.dateFromString(model.change_date)

        zones = model.zones?.toMutableList()
        this.activity = activity

        val open_close_status = model.open_close_status
        if (open_close_status != null)
            openCloseStatus = OpenCloseStatus.getTypeFromAbbreviation(open_close_status)


        // If current_schedule or its schedule map is null, the schedule list stays empty and
        // setupCell shows the no-schedule state.
        val current_schedule = model.current_schedule
        if (current_schedule != null) {
            val schedulesCurrent = current_schedule.schedule

            if (schedulesCurrent != null) {
                for (mutableEntry in schedulesCurrent.entries) {
                    val dateKey = mutableEntry.key
                    val scheduleItem = mutableEntry.value
                    // Double spaces in the key are collapsed to single ones before parsing,
                    // because the formatter would otherwise fail on such keys.
                    val modelDate = DGADateUtils.WebServiceScheduleDateFormatter.get().getDate(dateKey.replace("  ", " "))

                    if (modelDate != null) {
                        // A day whose date parses but has no schedule_times is dropped entirely,
                        // so it never shows up as a "Closed" row.
                        scheduleItem.schedule_times?.let {

                            val openTime = it.open_time
                            val closeTime = it.close_time
                            val scheduleModel = DayScheduleModel(modelDate, openTime, closeTime, ScheduleType.regular)
                            // The optional second window is attached to the same day entry, and
                            // setupCell later switches the whole table to the four-column layout
                            // whenever any day has one.
                            scheduleItem.additional_schedule_times?.let {
                                val openTime = it.open_time
                                val closeTime = it.close_time
                                scheduleModel.secondOpenTime = openTime
                                scheduleModel.secondCloseTime = closeTime
                            }
                            schedule?.add(scheduleModel)
                        }
                    } else {
                        // Keys that cannot be parsed are printed and skipped, and the remaining
                        // days are still used.
                        print("UNABLE TO PARSE: " + dateKey)
                    }

                }
            }
        }

        // The sort must run after all entries are added; setupCell's first() lookups and the
        // collapsed subList both assume the earliest day comes first.
        if (schedule != null && schedule!!.size > 1)
            schedule!!.sortBy { it.date }
    }

    /**
     * Binds this model to a recycled or newly inflated row view. Listeners are re-registered on
     * every call, so a reused view always acts on the model that is bound to it now.
     */
    override fun setupCell(context: Context, convertView: View?, parent: ViewGroup, fragment: Fragment?): View {


        val model = this
        if (layoutResId == null) {
            layoutResId = R.layout.item_account_schedule
        }

        var view: View
        var holder: SystemScheduleViewHolder

        // A new view stores its holder in the tag; a recycled view gets the holder back from that
        // tag, which must therefore always hold a SystemScheduleViewHolder.
        if (convertView == null) {
            val li = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = li.inflate(layoutResId!!, parent, false)
            holder = SystemScheduleViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as SystemScheduleViewHolder
        }

        holder.txtSystemName.text = this.systemDescription
        if (this.systemDescription == "") {
            holder.txtSystemName.visibility = View.GONE
        } else {
            holder.txtSystemName.visibility = View.VISIBLE
        }

        holder.txtSystemNo.text = "SYS# " + this.csNumber

        holder.txtViewMore.text = if (this.isViewingMore) "Less" else "More"
        holder.ivMoreIndicator.setImageResource(if (this.isViewingMore) R.drawable.view_less_arrow else R.drawable.dropdown_arrow)

        // Extend Closing starts a dot animation, checks the code, and on success pushes
        // AccountScheduleExtendClosing. Both the success and the failure callback end the
        // animation, so it never stays running after the check returns.
        holder!!.btnExtendClosing.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {

                if (fragment != null) {
                    holder!!.btnExtendClosing.animateLoginDots()

                    // The success callback receives the verified code as its result and passes it
                    // to the next fragment as vcode; a missing fragment makes the tap do nothing.
                    DGAUtils.verifyVCode(fragment.activity!!, "Extend Close", object: Callback {
                        override fun callback(result: Any?) {
                            DGAUtils.logMixpanelEventForLocation(model.activity, "Extend Closing (1 of 4): VCode Verification - Success")

                            val extendClosingFragment = AccountScheduleExtendClosing()
                            extendClosingFragment.system = model
                            extendClosingFragment.vcode = result as String
                            extendClosingFragment.parentFragmentDelegate = fragment as AccountScheduleFragment

                            // Replaces the top container and adds the change to the back stack, so
                            // Back returns to this schedule list.
                            fragment.activity!!.supportFragmentManager.beginTransaction()
                                    .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                                    .replace(R.id.topFragmentContainer, extendClosingFragment)
                                    .addToBackStack(R.id.topFragmentContainer.toString())
                                    .commit()

                            holder!!.btnExtendClosing.endLoginAnimation()
                        }
                    }, object: Callback {
                        // A String result equal to "Cancel" is logged as a cancel; any other
                        // string or a non-string result is logged as a failure.
                        override fun callback(result: Any?) {
                            if (result is String) {
                                if (result == "Cancel") {
                                    DGAUtils.logMixpanelEventForLocation(model.activity, "Extend Closing (1 of 4): VCode Verification - Cancel")
                                } else {
                                    DGAUtils.logMixpanelEventForLocation(model.activity, "Extend Closing (1 of 4): VCode Verification - Failure")
                                }
                            } else {
                                DGAUtils.logMixpanelEventForLocation(model.activity, "Extend Closing (1 of 4): VCode Verification - Failure")
                            }
                            holder!!.btnExtendClosing.endLoginAnimation()
                        }
                    })
                }
            }
        })

        // The flag is flipped on the model and the adapter redraws the list, which calls setupCell
        // again to rebuild the table at the new length.
        holder.btnViewMore.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                model.isViewingMore = !model.isViewingMore
                val adapter = (fragment as AccountScheduleFragment).adapter
                adapter?.notifyDataSetChanged()
            }
        })

        // Edit follows the same code check as Extend Closing, but it shows the activity indicator
        // instead of a button animation and opens AccountScheduleEditFragment through
        // showDetailFragment.
        holder.btnEdit.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {

                if (fragment != null) {
                    (fragment as DGABaseFragment).delegate?.showActivityIndicator()

                    DGAUtils.verifyVCode(fragment.activity!!, "Edit Schedule", object: Callback {
                        override fun callback(result: Any?) {
                            DGAUtils.logMixpanelEventForLocation(model.activity, "Edit Schedule (1 of 4): VCode Verification - Success")

                            fragment.delegate?.hideActivityIndicator()
                            val editScheduleFragment = AccountScheduleEditFragment()
                            editScheduleFragment.system = model
                            editScheduleFragment.vcode = result as String

                            fragment.showDetailFragment(editScheduleFragment, fragment)
                        }
                    }, object: Callback {
                        override fun callback(result: Any?) {

                            if (result is String) {
                                if (result == "Cancel") {
                                    DGAUtils.logMixpanelEventForLocation(model.activity, "Edit Schedule (1 of 4): VCode Verification - Cancel")
                                } else {
                                    DGAUtils.logMixpanelEventForLocation(model.activity, "Edit Schedule (1 of 4): VCode Verification - Failure")
                                }
                            } else {
                                DGAUtils.logMixpanelEventForLocation(model.activity, "Edit Schedule (1 of 4): VCode Verification - Failure")
                            }
                            fragment.delegate?.hideActivityIndicator()
                        }
                    })
                }
            }
        })

        // A single day with both second-window times turns every row and the header into the
        // two-closing layout, so the columns always line up.
        val twoClosingSchedule = schedule!!.any {
            it.secondOpenTime != null && it.secondCloseTime != null
        }


        // Set system status

        if (openCloseStatus.isOpen()) {
            holder.btnEdit.visibility = View.VISIBLE

            // While open, Extend Closing is enabled only when the earliest day has a close time
            // and its closing date is still in the future. For example, a close at 17:00 today
            // allows it at 16:00 and blocks it at 17:30.
            if (schedule?.size == 0) {
                holder.btnExtendClosing.setEnabled(false)
            } else {
                val scheduledClosing = schedule?.first()?.closeTime
                if (scheduledClosing != null) {

                    val now = Date()
                    val scheduledClosingDate = schedule?.first()?.getClosingDate()
                    holder.btnExtendClosing.setEnabled(scheduledClosingDate!!.after(now))

                } else {
                    holder.btnExtendClosing.setEnabled(false)
                }

            }

        } else {
            // Edit is made visible in both status branches, but the no-schedule branch below hides
            // it again.
            holder.btnExtendClosing.setEnabled(false)
            holder.btnEdit.visibility = View.VISIBLE
        }


        // Set schedule
        holder.containerSchedule.removeAllViews()
        // The table appears only if there is at least one day, altId is null or lacks "fire", and
        // csNumber lacks "cd" and "v000" (all checks case-insensitive); otherwise the no-schedule
        // panel is shown.
        if (schedule != null && schedule!!.size != 0 && (altId == null || !altId!!.contains("fire", true)) && !csNumber!!.contains("cd", true) && !csNumber!!.contains("v000", true)) {

            holder.containerExtendClosing.visibility = View.VISIBLE
            holder.containerNoSchedule.visibility = View.GONE
            holder.btnViewMore.visibility = View.VISIBLE
            // Header
            if (twoClosingSchedule) {
                // TWO-CLOSING SCHEDULE
                val view = createTwoClosingScheduleHeaderView(context)
                holder.containerSchedule.addView(view)
            } else {
                // SINGLE CLOSING SCHEDULE
                val view = createStandardScheduleHeaderView(context)
                holder.containerSchedule.addView(view)
            }

            // soonestOpening begins as now and displayOpenTime as true, so if no rendered day
            // matches, the header reads "Open" followed by the current time.
            val today = Date()
            var soonestOpening: Date = today
            var hasThisWeek = false
            var hasPastClosing = false
            var displayOpenTime = true

            // Collapsed, the table shows at most the first rowsToCapAt days.
            val scheduleToInflate = if (this.isViewingMore) schedule!! else schedule!!.subList(0, minOf(rowsToCapAt, schedule!!.size))

            // Highlight the first upcoming opening or closing and keep its time for the header
            for (scheduleDay: DayScheduleModel in scheduleToInflate) {
                // Only the first matching day sets the highlight, because hasThisWeek then blocks
                // the rest, and days missing either time are skipped. At Tuesday 10:00, Monday
                // 8–17 has already closed and sets hasPastClosing. Tuesday 8–17 opened earlier but
                // closes later, so its close time gets the red highlight and the header reads
                // "Close" with 17:00. The third case only applies after an earlier day's closing
                // has passed. Only rows in scheduleToInflate are checked, so collapsing the table
                // can change the header.
                val scheduledOpening = scheduleDay.getOpeningDate()
                val scheduledClosing = scheduleDay.getClosingDate()
                var displayGreenOpen = false
                var displayGreenClose = false

                if (scheduledOpening != null) {

                    if (scheduledClosing != null) {

                        if (!hasThisWeek) {
                            if (scheduledOpening.compareTo(today) == 1 && scheduledClosing.compareTo(today) == 1) {
                                hasThisWeek = true
                                displayGreenOpen = true
                                displayOpenTime = true
                                soonestOpening = scheduledOpening
                            } else if (scheduledOpening.compareTo(today) == -1 && scheduledClosing.compareTo(today) == 1) {
                                hasThisWeek = true
                                displayGreenClose = true
                                displayOpenTime = false
                                soonestOpening = scheduledClosing
                            } else if (scheduledOpening.compareTo(today) == 1 && hasPastClosing) {
                                hasThisWeek = true
                                displayGreenOpen = true
                                displayOpenTime = true
                                soonestOpening = scheduledOpening
                            }
                        }

                        // This flag is set after the checks above, so a day's own past closing
                        // affects only the days that follow it.
                        if (scheduledClosing.compareTo(today) == -1) {
                            hasPastClosing = true
                        }

                    }
                }

                // The two-closing row never highlights the second window; only the first opening
                // or closing can turn green or red.
                if (twoClosingSchedule) {
                    // TWO-CLOSING SCHEDULE
                    val scheduleCellSingle = createTwoClosingScheduleView(context, scheduleDay, displayGreenOpen, displayGreenClose, false, false)
                    holder.containerSchedule.addView(scheduleCellSingle)
                } else {
                    // SINGLE CLOSING SCHEDULE
                    val scheduleCellSingle = createStandardScheduleView(context, scheduleDay, displayGreenOpen, displayGreenClose)
                    holder.containerSchedule.addView(scheduleCellSingle)
                }
            }

            // The header is green with "Open" when the highlight is an opening, and red with
            // "Close" when the highlight is a closing.
            var timeOfDay = DGADateUtils.getDisplayTime(soonestOpening, false)
            holder.txtOpenCloseTime.setTextColor(if (displayOpenTime) DGAAppearance.green else DGAAppearance.red)
            holder.txtOpenCloseTime.text = (if (displayOpenTime) "Open " else "Close ") + timeOfDay

        } else {
            // With no table, Edit, Extend Closing and More are all hidden, leaving only the
            // no-schedule message.
            holder.containerNoSchedule.visibility = View.VISIBLE
            holder.btnEdit.visibility = View.GONE

            holder.containerExtendClosing.visibility = View.GONE
            holder.btnViewMore.visibility = View.GONE
        }


        return view
    }

    /**
     * Returns true when no day has an open or close time, and also when the list is empty. It
     * throws if schedule is null.
     */
    private fun isAllClosed(): Boolean {
        for (scheduleDay in schedule!!) {
            if (scheduleDay.closeTime != null || scheduleDay.openTime != null) {
                return false
            }
        }

        return true
    }


    /**
     * Builds one single-window row showing the date, the weekday and the open and close times,
     * with "Closed" where a time is missing. Inflating with a null parent yields a view ready for
     * addView.
     */
    private fun createStandardScheduleView(context:Context, scheduleDay:DayScheduleModel, highlightOpening: Boolean, highlightClose: Boolean): View {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.item_schedule_table_single, null, false)

        val txtOpenTime = view.findViewById<EMTextView>(R.id.txtOpenTime)
        val txtCloseTime = view.findViewById<EMTextView>(R.id.txtCloseTime)

        // Format Date

        val txtDate = view.findViewById<EMTextView>(R.id.txtDate)
        val txtDay = view.findViewById<EMTextView>(R.id.txtDay)

        txtDate.text = DGADateUtils.LocalMonthDayFormatter.get().getString(scheduleDay.date)
        txtDay.text = DGADateUtils.LocalDayOfWeekFormatter.get().getString(scheduleDay.date)

        val openingDate = scheduleDay.getOpeningDate()
        val closingDate = scheduleDay.getClosingDate()

        if (openingDate != null) {
            txtOpenTime.text = DGADateUtils.getDisplayTime(openingDate, false)
        } else {
            txtOpenTime.text = "Closed"
        }
        if (closingDate != null) {
            txtCloseTime.text = DGADateUtils.getDisplayTime(closingDate, false)
        } else {
            txtCloseTime.text = "Closed"
        }



        // A color of 0 is transparent, so a row that is not highlighted has no background.
        txtOpenTime.setBackgroundColor(if (highlightOpening) DGAAppearance.greenOpaque else 0)
        txtCloseTime.setBackgroundColor(if (highlightClose) DGAAppearance.redOpaque else 0)

        return view
    }

    /**
     * Builds a four-time row in the same way as the standard one, with each slot defaulting to
     * "Closed" until a time replaces it.
     */
    private fun createTwoClosingScheduleView(context:Context, scheduleDay:DayScheduleModel, highlightOpening: Boolean, highlightClose: Boolean, highlight2ndOpening: Boolean, highlight2ndClose: Boolean): View {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.item_schedule_table_multi, null, false)

        val txtOpen1Time = view.findViewById<EMTextView>(R.id.txtOpen1Time)
        val txtClose1Time = view.findViewById<EMTextView>(R.id.txtClose1Time)
        val txtOpen2Time = view.findViewById<EMTextView>(R.id.txtOpen2Time)
        val txtClose2Time = view.findViewById<EMTextView>(R.id.txtClose2Time)

        // Format Date
        val txtDate = view.findViewById<EMTextView>(R.id.txtDate)
        val txtDay = view.findViewById<EMTextView>(R.id.txtDay)

        txtDate.text = DGADateUtils.LocalMonthDayFormatter.get().getString(scheduleDay.date)
        txtDay.text = DGADateUtils.LocalDayOfWeekFormatter.get().getString(scheduleDay.date)

        val openingDate = scheduleDay.getOpeningDate()
        val closingDate = scheduleDay.getClosingDate()

        val secondOpeningDate = scheduleDay.getSecondOpeningDate()
        val secondClosingDate = scheduleDay.getSecondClosingDate()

        txtOpen1Time.text = "Closed"
        if (openingDate != null) {
            txtOpen1Time.text = DGADateUtils.getDisplayTime(openingDate, false)
        }
        txtClose1Time.text = "Closed"
        if (closingDate != null) {
            txtClose1Time.text = DGADateUtils.getDisplayTime(closingDate, false)
        }
        txtOpen2Time.text = "Closed"
        if (secondOpeningDate != null) {
            txtOpen2Time.text = DGADateUtils.getDisplayTime(secondOpeningDate, false)
        }
        txtClose2Time.text = "Closed"
        if (secondClosingDate != null) {
            txtClose2Time.text = DGADateUtils.getDisplayTime(secondClosingDate, false)
        }



        // Each slot gets its own flag, green for openings and red for closings; a 0 clears the
        // background.
        txtOpen1Time.setBackgroundColor(if (highlightOpening) DGAAppearance.greenOpaque else 0)
        txtClose1Time.setBackgroundColor(if (highlightClose) DGAAppearance.redOpaque else 0)
        txtOpen2Time.setBackgroundColor(if (highlight2ndOpening) DGAAppearance.greenOpaque else 0)
        txtClose2Time.setBackgroundColor(if (highlight2ndClose) DGAAppearance.redOpaque else 0)

        return view
    }


    /**
     * Inflates the header that matches single-window rows; it must be paired with
     * createStandardScheduleView rows.
     */
    private fun createStandardScheduleHeaderView(context:Context): View {

        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.item_schedule_table_header_single, null, false)

        return view
    }

    /**
     * Inflates the header for the four-time rows; setupCell picks it from the same
     * twoClosingSchedule flag that it uses for the rows.
     */
    private fun createTwoClosingScheduleHeaderView(context:Context): View {

        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.item_schedule_table_header_multi, null, false)

        return view
    }

    fun copy():AccountSystemScheduleModel {
        val clone = AccountSystemScheduleModel()

        return clone
    }


    /**
     * Looks up each child view once when the row is inflated, so recycled rows skip further
     * findViewById calls. It is an inner class, so it also keeps a reference to the model that
     * created it.
     */
    inner class SystemScheduleViewHolder(v: View) {

        val txtSystemName: EMTextView = v.findViewById(R.id.txtSystemName)
        val txtSystemNo: EMTextView = v.findViewById(R.id.txtSystemNo)
        val btnEdit: EMTextView = v.findViewById(R.id.btnEdit)

        val txtOpenCloseTime: EMTextView = v.findViewById(R.id.txtOpenCloseTime)
        val btnExtendClosing: DGAButton = v.findViewById(R.id.btnExtendClosing)

        val containerSchedule: LinearLayout = v.findViewById(R.id.containerSchedule)
        val containerNoSchedule: LinearLayout = v.findViewById(R.id.containerNoSchedule)
        val containerExtendClosing: LinearLayout = v.findViewById(R.id.containerExtendClosing)

        val btnViewMore: LinearLayout = v.findViewById(R.id.btnViewMore)
        val txtViewMore: EMTextView = v.findViewById(R.id.txtViewMore)
        val ivMoreIndicator: ImageView = v.findViewById(R.id.ivMoreIndicator)

    }

}
