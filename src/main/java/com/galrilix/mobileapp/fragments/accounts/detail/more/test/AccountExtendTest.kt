/*
 * Lets the user extend a running test on a system, check the new end time against the system's
 * extend limit, and submit the extension after a verification code prompt. The duration control
 * drives the "Test will end at" label. The extend button starts a loading animation, asks for a
 * code through verifyVCode, and then calls extendTest with the system number, code, test number
 * and minutes. Every asynchronous callback returns early once the view is gone. On success a toast
 * is queued for the parent, this screen is popped, and the parent's toolbar and data are
 * refreshed.
 */
package com.galrilix.mobileapp.fragments.accounts.detail.more.test

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.comms.DGADataService
import com.galrilix.mobileapp.comms.DGADateUtils
import com.galrilix.mobileapp.comms.DGAUtils
import com.galrilix.mobileapp.comms.requireView
import com.galrilix.mobileapp.fragments.base.DGABaseAccountDetailFragment
import com.galrilix.mobileapp.models.cells.TestModel
import com.galrilix.mobileapp.widgets.controls.DGAButton
import com.galrilix.mobileapp.widgets.controls.DurationControl
import com.galrilix.mobileapp.widgets.toast.ToastModel
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.models.reponse.BaseRes
import com.fenlavo.emoba.utils.EMDateUtils
import com.fenlavo.emoba.widgets.controls.EMTextView
import com.fenlavo.emoba.widgets.toolbar.TBOptions
import com.fenlavo.emoba.widgets.toolbar.TBTitleOptions
import com.fenlavo.emoba.widgets.toolbar.TBTool

import org.json.JSONObject

class AccountExtendTest : DGABaseAccountDetailFragment() {

    /**
     * Must be assigned before the view is created, because onViewCreated reads model!! and the
     * submit handler reads testNo!! and cs_no!!.
     */
    var model: TestModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_account_extend_test, container, false)
    }

    override fun onResume() {
        super.onResume()
        // The toolbar is rebuilt on every resume, so coming back to this screen restores its
        // Cancel button and title.
        setupActionBar()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        DGAUtils.logMixpanelEventForLocation(activity, "Extend Test (1 of 3)")

        // Captured once. The picked minutes and the initial label are both measured from this end
        // time.
        val currentEndTime = model!!.end

        (requireView().findViewById(R.id.durationControl) as DurationControl).setMinutes(30)
        (requireView().findViewById(R.id.durationControl) as DurationControl).updateUI()

        (requireView().findViewById(R.id.durationControl) as DurationControl).setOnTimeUpdateListener(object : DurationControl.OnTimeUpdateListener { override fun timeUpdated(minutes: Int) {
            model?.let { m ->

                // validate minutes
                val date = EMDateUtils.dateByAddingMinutes(currentEndTime, minutes)
                // The extension is limited to extendLimit hours past the model's end. For example,
                // with a limit of 2, choosing 150 minutes shows the error and steps back to 120.
                if (date.after(EMDateUtils.dateByAddingHours(m.end, m.system.extendLimit))) {
                    // The label is not touched in this branch, so it keeps showing the last end
                    // time that passed the check.
                    DGAUtils.showModal(activity!!, "Error", "Test cannot be extended by more than ${m.system.extendLimit} hours at a time.")
                    (requireView().findViewById(R.id.durationControl) as DurationControl).setMinutes(minutes - 30)
                } else {
                    // For example, a current end of 14:00 with 90 minutes picked shows 15:30, in
                    // whatever form SimpleTimeFormatter produces.
                    val testWillEndStr = DGADateUtils.SimpleTimeFormatter.get().getString(date)
                    (requireView().findViewById(R.id.txtTestWillEndAt) as EMTextView).setText(
                        "Test will end at $testWillEndStr"
                    )


                }
            }
        } })

        (requireView().findViewById(R.id.btnExtendTest) as DGAButton).setOnClickListener {
            (requireView().findViewById(R.id.btnExtendTest) as DGAButton).animateLoginDots()
            // verifyVCode takes two callbacks. The first receives the entered code and submits it.
            // The second, defined further down, only stops the animation and logs a cancel.
            DGAUtils.verifyVCode(activity!!, "Extend Test", Callback {vcode ->
                // Nothing is sent once the user has left this screen.
                if (getView() == null) return@Callback
                // The code arrives untyped, so it is cast to String here, shadowing the lambda
                // parameter.
                val vcode = vcode as String
                val testNumber = model!!.testNo!!
                val csNo = model!!.cs_no!!
                // Read at submit time, so this is the control's current value, including any step
                // back made after a failed limit check.
                val minutes = (requireView().findViewById(R.id.durationControl) as DurationControl).getMinutes()

                // This object is used only for the analytics event below, not for the request.
                var data = JSONObject()
                data.put("system_id", csNo)
                data.put("test_number", testNumber)
                data.put("minutes", minutes)

                DGAUtils.logMixpanelEventForLocation(activity, "Extend Test (2 of 3): Submit", data)

                // The first callback handles a response. The second handles a rejected code and
                // reports it as "Invalid V-Code". Both stop the button animation.
                DGADataService.get(activity!!).extendTest(csNo, vcode, testNumber, minutes,
                    Callback {
                        // The answer can come after the user has left this screen.
                        if (getView() == null) return@Callback
                        (requireView().findViewById(R.id.btnExtendTest) as DGAButton).endLoginAnimation()
                        // Any result that is not a BaseRes is shown as a connection error.
                        if (it is BaseRes) {
                            if (it.error == null) {
                                // The toast is handed to the parent because this fragment is
                                // popped immediately afterwards.
                                setPendingToastForParent(
                                    ToastModel("Test Extended", 3, R.drawable.checkmark)
                                )
                                DGAUtils.logMixpanelEventForLocation(activity, "Extend Test (3 of 3): Success")
                                // Order matters here: pop this screen first, then restore the
                                // parent's toolbar, reload the parent's data when it is an
                                // AccountBypassFragment, and finally rerun the parent's onResume.
                                activity!!.supportFragmentManager.popBackStack()
                                parentFragmentDelegate?.setupActionBar()
                                if (parentFragmentDelegate is AccountBypassFragment) {
                                    val parent = parentFragmentDelegate as AccountBypassFragment
                                    parent.fetchData()
                                }

                                parentFragmentDelegate?.onResume()
                            } else {
                                DGAUtils.showModal(activity!!, "Error", it.error!!)
                            }
                        } else {
                            DGAUtils.showModal(activity!!, "Error", "Connection error")
                        }
                    },

                    Callback {
                        // Same guard as above, because a rejected code can also come back after
                        // the screen has closed.
                        if (getView() == null) return@Callback
                        (requireView().findViewById(R.id.btnExtendTest) as DGAButton).endLoginAnimation()
                        DGAUtils.logMixpanelEventForLocation(activity, "Extend Test (3 of 3): Failure")
                        DGAUtils.showModal(activity!!, "Error", "Invalid V-Code")
                    }
                )

            }, Callback {
                if (getView() == null) return@Callback

                // Only the exact string "Cancel" is logged. The animation is stopped whatever
                // value arrives.
                if (it is String) {
                    if (it == "Cancel") {
                        DGAUtils.logMixpanelEventForLocation(activity, "Extend Test (2 of 3): VCode Verification - Cancel")
                    }
                }

                (requireView().findViewById(R.id.btnExtendTest) as DGAButton).endLoginAnimation()
            })
        }

        // Fills the static labels once. The initial "will end" time adds 30 minutes, matching the
        // control's starting value set above.
        model?.let { m ->
            (requireView().findViewById(R.id.txtSystemNoLabel) as EMTextView).setText("SYS# ${m.system.systemNo}")

            // current end
            val currentEndTimeStr = DGADateUtils.SimpleTimeFormatter.get().getString(currentEndTime)
            (requireView().findViewById(R.id.txtTestEndsAt) as EMTextView).setText("Current test ends at $currentEndTimeStr")

            val date = EMDateUtils.dateByAddingMinutes(currentEndTime, 30)
            val testWillEndStr = DGADateUtils.SimpleTimeFormatter.get().getString(date)
            (requireView().findViewById(R.id.txtTestWillEndAt) as EMTextView).setText("Test will end at $testWillEndStr")

        }


    }

    /**
     * Returning true marks the back press as handled. Popping the screen and resetting the
     * parent's toolbar mirrors the toolbar's Cancel button.
     */
    override fun onBackPressed(): Boolean {
        activity!!.supportFragmentManager.popBackStack()
        parentFragmentDelegate?.setupActionBar()

        return true
    }

    override fun setupActionBar() {
        // Without a toolbar delegate there is nothing to configure, so the method stops here.
        val delegate = this.delegate ?: return

        // Builds a single "Cancel" text tool in the first list, leaves the second list empty, and
        // sets the "Extend Test" title with white and colorPrimary.
        val options = TBOptions(
            listOf(
                TBTool(
                    TBOptions.ToolType.TextBtn,
                    "Cancel",
                    -1,
                    Callback {
                        // Same exit path as onBackPressed, plus an analytics event for the cancel.
                        DGAUtils.logMixpanelEventForLocation(activity, "Extend Test (2 of 3): Cancel")
                        activity!!.supportFragmentManager.popBackStack()
                        parentFragmentDelegate?.setupActionBar()
                    }
                )
            ),
            listOf(),
            TBTitleOptions(
                R.color.white,
                R.color.colorPrimary,
                "Extend Test"
            )
        )

        delegate.setupToolbar(options)
    }
}
