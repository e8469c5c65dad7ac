/*
 * Models one test row in a list of tests: it fills the row with the system number, account name,
 * test zones, start and end times and a remaining-time countdown, and wires Clear and Extend
 * buttons. Each model owns a Handler and Runnable that refresh the countdown every refreshTime
 * seconds, and the row's holder records in boundModel which model last bound it, so rebinding a
 * recycled row stops the earlier model's loop before starting its own. Clear asks for a V-code,
 * calls clearTest and, on success, removes the test from the AccountBypassFragment's items. Extend
 * pushes AccountExtendTest with this model. The companion builds models from a map of test
 * statuses keyed by test number.
 */
package com.galrilix.mobileapp.models.cells

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.SystemClock
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.comms.DGADataService
import com.galrilix.mobileapp.comms.DGADateUtils
import com.galrilix.mobileapp.comms.DGADateUtils.SimpleDateFormatter
import com.galrilix.mobileapp.comms.DGADateUtils.SimpleTimeFormatter
import com.galrilix.mobileapp.comms.DGAUtils.Companion.logMixpanelEventForLocation
import com.galrilix.mobileapp.comms.DGAUtils.Companion.showModal
import com.galrilix.mobileapp.comms.DGAUtils.Companion.verifyVCode
import com.galrilix.mobileapp.comms.timeIntervalSince
import com.galrilix.mobileapp.fragments.accounts.detail.more.test.AccountBypassFragment
import com.galrilix.mobileapp.fragments.accounts.detail.more.test.AccountExtendTest
import com.galrilix.mobileapp.fragments.base.DGABaseAccountDetailFragment
import com.galrilix.mobileapp.models.ListItemModel
import com.galrilix.mobileapp.models.ZoneModel
import com.galrilix.mobileapp.models.res.TestStatusRes
import com.galrilix.mobileapp.widgets.controls.DGAButton
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.widgets.controls.EMEditText
import com.fenlavo.emoba.widgets.controls.EMTextView
import org.json.JSONObject
import java.util.Date

class TestModel(
        var testNo: String,
        var system: AccountSystemModel,
        var cs_no: String,
        var start: Date,
        var end: Date,
        var localTime: Date,
        var zones: List<ZoneModel>,
        var num_extended: Int)
    : ListItemModel(layoutResId = R.layout.item_bypass_test) {

    /**
     * Holds the row's child views, looked up once at inflate time and kept in the view's tag so
     * recycled rows skip findViewById.
     */
    inner class TestViewHolder(v: View) {
        var txtSystemNo: EMTextView
        var txtSystemName: EMTextView
        var txtZonesLabel: EMTextView
        var txtStartTime: EMTextView
        var txtStartDate: EMTextView
        var txtEndTime: EMTextView
        var txtEndDate: EMTextView
        var txtTimeRemaining: EMTextView
        var txtTimeZone: EMTextView
        var txtEndTimeZone: EMTextView
        var btnClearTest: DGAButton
        var btnExtendTest: DGAButton
        /** The model whose countdown last wrote into this row. */
        var boundModel: TestModel? = null

        init {
            txtSystemNo = v.findViewById(R.id.txtSystemNo) as EMTextView
            txtSystemName = v.findViewById(R.id.txtSystemName) as EMTextView
            txtZonesLabel = v.findViewById(R.id.txtZonesLabel) as EMTextView
            txtStartTime = v.findViewById(R.id.txtStartTime) as EMTextView
            txtStartDate = v.findViewById(R.id.txtStartDate) as EMTextView
            txtEndTime = v.findViewById(R.id.txtEndTime) as EMTextView
            txtEndDate = v.findViewById(R.id.txtEndDate) as EMTextView
            txtTimeRemaining = v.findViewById(R.id.txtTimeRemaining) as EMTextView
            txtTimeZone = v.findViewById(R.id.txtTimeZone) as EMTextView
            txtEndTimeZone = v.findViewById(R.id.txtEndTimeZone) as EMTextView
            btnClearTest = v.findViewById(R.id.btnClearTest) as DGAButton
            btnExtendTest = v.findViewById(R.id.btnExtendTest) as DGAButton
        }
    }

    /**
     * A non-null view must carry a TestViewHolder in its tag from an earlier call, and the
     * fragment must be a DGABaseAccountDetailFragment, or the casts below throw.
     */
    override fun setupCell(context: Context, view: View?, parent: ViewGroup, fragment: Fragment?): View {
        // The inflate below unwraps layoutResId with !!, so it is restored here if it was cleared.
        if (layoutResId == null) {
            layoutResId = R.layout.item_bypass_test
        }

        val cellView: View
        var holder: TestViewHolder

        if (view == null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            cellView = inflater.inflate(layoutResId!!, parent, false)
            holder = TestViewHolder(cellView)
            cellView.tag = holder
        } else {
            cellView = view
            holder = cellView.tag as TestViewHolder
        }

        val parentFragment = fragment as DGABaseAccountDetailFragment

        val timeStart = SimpleTimeFormatter.get().getString(start)
        val dateStart = SimpleDateFormatter.get().getString(start)
        val timeEnd = SimpleTimeFormatter.get().getString(end)
        val dateEnd = SimpleDateFormatter.get().getString(end)

        holder.txtSystemNo.text = "SYS# ${system.csNumber}"
        holder.txtSystemName.text = DGAAppState.selectedAccount?.name
        holder.txtZonesLabel.text = getZonesLabel()
        holder.txtStartTime.text = timeStart
        holder.txtStartDate.text = dateStart
        holder.txtEndTime.text = timeEnd
        holder.txtEndDate.text = dateEnd

        holder.txtTimeZone.text = DGAAppState.accountDetail?.timezone_descr
        holder.txtEndTimeZone.text = DGAAppState.accountDetail?.timezone_descr

        // Fills the remaining time at once, because the timer's first tick only comes refreshTime
        // seconds after it starts.
        updateTimeRemaining(holder)

        val activity = parentFragment.activity!!
        // A recycled row stops the countdown of the test it showed before.
        holder.boundModel?.stopCountdownTimer()
        holder.boundModel = this
        // The countdown captures this holder, so it keeps writing into the row until the row is
        // rebound or stopCountdownTimer runs.
        startCountdownTimer(activity, holder)


        // Animates the button and logs step 1, then asks for a V-code. On success it stops this
        // model's countdown, removes the test from the fragment's list and refreshes the adapter.
        // On failure it shows the "Invalid V-Code" modal. In every outcome the animation ends.
        holder.btnClearTest.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val input = EMEditText(parentFragment.activity)
                input.inputType = InputType.TYPE_CLASS_NUMBER
                holder.btnClearTest.setAnimationBackgroundColor(ContextCompat.getColor(context, R.color.dga_red))
                holder.btnClearTest.animateLoginDots()

                val data = JSONObject()

                data.put("system_id", cs_no)
                data.put("test_number", testNo)
                logMixpanelEventForLocation(parentFragment.activity!!, "Clear Test (1 of 2): Submit", data)

                // The first callback gets the entered code as a String. The second gets the cancel
                // result, which is only logged when it is the string "Cancel".
                verifyVCode(fragment.activity!!, "Clear Test", object : Callback {
                    override fun callback(result: Any?) {
                        val vcode = result as String
                        DGADataService[parentFragment.activity!!].clearTest(cs_no, vcode, testNo, object : Callback {
                            override fun callback(result: Any?) {
                                //Success
                                stopCountdownTimer()
                                holder.btnClearTest.endLoginAnimation()
                                parentFragment.showToast("Test Cleared")
                                logMixpanelEventForLocation(parentFragment.activity!!, "Clear Test (2 of 2): Success")

                                // remove the cleared test from the list
                                val iterator = (parentFragment as AccountBypassFragment).items.iterator()
                                while (iterator.hasNext()) {
                                    // Drops every item with this test number, so duplicates go
                                    // too. The cast needs every item in the list to be a
                                    // TestModel.
                                    if ((iterator.next() as TestModel).testNo == testNo) {
                                        iterator.remove()
                                    }
                                }

                                parentFragment.adapter?.notifyDataSetChanged()
                            }
                        }, object : Callback {
                            override fun callback(result: Any?) {
                                //Failure
                                holder.btnClearTest.endLoginAnimation()
                                logMixpanelEventForLocation(parentFragment.activity!!, "Clear Test (2 of 2): Failure")
                                showModal(parentFragment.activity!!, "Error!", "Invalid V-Code")
                            }
                        })
                    }
                }, object : Callback {
                    override fun callback(result: Any?) {
                        if (result is String && result.equals("Cancel")) {
                            logMixpanelEventForLocation(parentFragment.activity!!, "Clear Test (1 of 2): VCode Verification - Cancel")
                        }

                        holder.btnClearTest.endLoginAnimation()
                    }
                })

            }
        })

        // Extend is enabled only while fewer than 3 extensions have been made and the system's
        // extendLimit is not 0. For example, num_extended 3 disables the button.
        holder.btnExtendTest.setEnabled((num_extended < 3) && (system.extendLimit != 0))

        holder.btnExtendTest.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The extend screen gets this model and the parent fragment, and is added to the
                // back stack so Back returns to the list.
                val test = AccountExtendTest()
                test.model = this@TestModel
                test.parentFragmentDelegate = parentFragment
                parentFragment.activity!!.supportFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                        .replace(R.id.topFragmentContainer, test)
                        .addToBackStack(R.id.topFragmentContainer.toString())
                        .commit()
            }
        })


        return cellView
    }

    /**
     * When the test covers no zones, or the same count as the system has, the label reads "All
     * Zones". Otherwise it lists the non-empty zone descriptions, one per line. For example, a
     * system with 5 zones and a test on 2 lists those 2 descriptions.
     */
    private fun getZonesLabel(): String {
        if (zones == null) return "Test Zones: \n\nNo Zones"
        return if (((zones.size != system.zones.size) && (zones.size != 0))) "Test Zones: \n\n${zones.filter { (it.description != null) && (it.description != "") }.map({ it.description }).joinToString(separator = "\n")}" else "Test Zones: \n\nAll Zones"
    }

    /**
     * Seconds between countdown refreshes, turned into milliseconds for postDelayed.
     */
    val refreshTime : Long = 30

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the model. It is
     * shared by start and stop so that removeCallbacks finds what was posted.
     */
    val handler = Handler()
    var runnable : Runnable? = null

    /**
     * When localTime was read: the time passed since then is taken off the remaining time.
     */
    private val createdAt = SystemClock.elapsedRealtime()

    /**
     * Seconds from localTime, moved on by the time passed since, to end, floored to whole minutes.
     * For example, 5430 s gives 90 min and "01:30 Remaining". A negative gap shows "00:00".
     */
    private fun updateTimeRemaining(holder: TestViewHolder) {
        // The seconds from localTime to end, less the whole seconds elapsed since creation. For
        // example, a 5400 s gap read 90 s ago gives 5310 s, which floors to 88 min and shows
        // "01:28 Remaining".
        val remaining = end.timeIntervalSince(localTime)!! - (SystemClock.elapsedRealtime() - createdAt) / 1000
        var totalMin = Math.floor(remaining!!.toDouble() / 60).toInt()
        if (totalMin < 0) totalMin = 0
        val hrs = totalMin / 60
        // Below 60 minutes the total is already the minute part: 45 gives "00:45".
        var min = totalMin
        if (totalMin >= 60) min = (totalMin % 60)

        holder.txtTimeRemaining.text = String.format("%02d:%02d Remaining", hrs, min)
    }


    /**
     * Removing the pending runnable first keeps a model from running two loops at once. The new
     * runnable re-posts itself every refreshTime seconds until stopCountdownTimer removes it.
     */
    private fun startCountdownTimer(activity: Activity, holder:TestViewHolder) {
        handler.removeCallbacks(runnable)

        runnable = object : Runnable {
            override fun run() {
                countdownTimer(activity, holder)
                handler.postDelayed(this, refreshTime * 1000)
            }
        }

        handler.postDelayed(runnable, refreshTime * 1000)
    }

    /**
     * Posts the label update to the activity's UI thread. When activity is null, nothing is
     * updated.
     */
    fun countdownTimer(activity : Activity?, holder:TestViewHolder) {
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                updateTimeRemaining(holder)
            }
        })
    }

    /**
     * Only cancels the runnable now stored in the field. A later start replaces it with a new one.
     */
    fun stopCountdownTimer() {
        handler.removeCallbacks(runnable)
    }


    companion object {
        /**
         * Keeps only entries with both an effective and an expire date and a system the data
         * service knows. Each map key becomes the model's testNo, in the map's iteration order.
         */
        fun toTestModelList(inMap: Map<String, TestStatusRes>): List<TestModel> {
            val modelList = ArrayList<TestModel>()

            // The system check here means the getSystem(...)!! in the secondary constructor finds
            // a system for every entry passed through.
            val inTests = inMap.filterValues { ((it.effective_date != null) && (it.expire_date != null)) && (DGADataService.instance.getSystem(it.system_no) != null) }

            for (test in inTests) {
                modelList.add(TestModel(test.key, test.value))
            }

            return modelList
        }
    }

    /**
     * Builds a model from a status response. The system is looked up, effective, expire and site
     * times are parsed (site time becomes localTime), zone ids with no known zone are dropped, and
     * a null zone list becomes empty, which the label then shows as "All Zones".
     */
    constructor(testNo: String, model: TestStatusRes) : this(testNo, DGADataService.instance.getSystem(model.system_no)!!,
            model.cs_no, DGADateUtils.dateFromString(model.effective_date)!!, DGADateUtils.dateFromString(model.expire_date)!!, DGADateUtils.dateFromString(model.site_time)!!,
            model.zones?.filter({ DGADataService.instance.getZone(model.system_no, it) != null })?.map({ DGADataService.instance.getZone(model.system_no, it)!! })?.toMutableList() ?: ArrayList<ZoneModel>(),
            model.num_extended)

}
