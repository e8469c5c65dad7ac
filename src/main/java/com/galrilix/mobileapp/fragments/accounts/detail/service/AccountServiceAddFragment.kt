/*
 * Shows a form for requesting service on one of the account's systems, with a system picker, a
 * problem-code picker and a required comment. onViewCreated fills both pickers, then wires the
 * comment check and the submit button. The systems come from DGAAppState.accountDetail, and the
 * problem codes are fetched from DGADataService. Submitting sends a ServiceTicketReq, or just
 * closes in demo mode. On success it pops this fragment, resets the parent's toolbar, shows a
 * toast and asks the parent AccountServiceFragment to reload.
 */
package com.galrilix.mobileapp.fragments.accounts.detail.service

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.comms.DGADataService
import com.galrilix.mobileapp.comms.DGAUtils
import com.galrilix.mobileapp.fragments.base.DGABaseAccountDetailFragment
import com.galrilix.mobileapp.models.SystemModel
import com.galrilix.mobileapp.models.req.ServiceTicketReq
import com.galrilix.mobileapp.models.res.ProblemCodeRes
import com.galrilix.mobileapp.models.res.ServiceTicketRes
import com.galrilix.mobileapp.widgets.controls.DGAButton
import com.galrilix.mobileapp.widgets.dropdown.Dropdown
import com.galrilix.mobileapp.widgets.dropdown.DropdownItemProtocol
import com.galrilix.mobileapp.widgets.toast.ToastModel
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.widgets.controls.EMEditText
import com.fenlavo.emoba.widgets.controls.EMTextView
import com.fenlavo.emoba.widgets.toolbar.TBOptions
import com.fenlavo.emoba.widgets.toolbar.TBTitleOptions
import com.fenlavo.emoba.widgets.toolbar.TBTool
import org.json.JSONObject

/**
 * Assumes parentFragmentDelegate is an AccountServiceFragment, since the success path casts it to
 * that type and to DGABaseAccountDetailFragment.
 */
class AccountServiceAddFragment : DGABaseAccountDetailFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_account_service_add, container, false)
    }


    /**
     * Rebuilds the toolbar on every resume, so the Cancel tool returns after another screen has
     * replaced it.
     */
    override fun onResume() {
        super.onResume()
        setupActionBar()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        DGAUtils.logMixpanelEventForLocation(activity, "Request Service (1 of 3)")


        // Runs before the listeners are attached; it needs the view, which already exists here,
        // and it starts the problem-code fetch early.
        prepopSystems()

        view.findViewById<EMEditText>(R.id.etComment).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Shows the error label while the comment is blank and hides it once any non-space
                // text is typed.
                view.findViewById<EMTextView>(R.id.txtError).visibility = if(!s.isNullOrBlank()) View.GONE else View.VISIBLE
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })

        view.findViewById<DGAButton>(R.id.btnRequestService).setOnClickListener {

            // Demo mode skips validation and the network call and goes straight to the same
            // close-and-toast steps as a real success.
            if(DGAAppState.inDemoMode) {
                activity!!.supportFragmentManager.popBackStack()
                (parentFragmentDelegate as DGABaseAccountDetailFragment).setupActionBar()
                (parentFragmentDelegate as DGABaseAccountDetailFragment).showToast(ToastModel("Service Requested", 3, R.drawable.checkmark))
            } else {
                // The selected item's object is the problemCode string that prepopSystems stored
                // for each problem code.
                val problem = (view.findViewById<Dropdown>(R.id.dropdownProblem).selectedItem.`object` as String)
                val comment = view.findViewById<EMEditText>(R.id.etComment).`val`()
                // Only an empty comment blocks submission here; a comment of spaces alone passes
                // this check.
                if (comment.isEmpty()) {
                    view.findViewById<EMTextView>(R.id.txtError).visibility = View.VISIBLE
                } else {
                    val logInfo = JSONObject()
                    logInfo.put("problem_code", problem)
                    val dropdownSystem = view.findViewById<Dropdown>(R.id.dropdownSystem)
                    // The system id is added to the log data only when the selected item carries a
                    // SystemModel.
                    if (dropdownSystem.selectedItem.`object` is SystemModel) {
                        val systemObj = view.findViewById<Dropdown>(R.id.dropdownSystem).selectedItem.`object` as SystemModel
                        logInfo.put("system_id", systemObj.cs_no)
                    }
                    DGAUtils.logMixpanelEventForLocation(activity, "Request Service (2 of 3): Submit", logInfo)
                    view.findViewById<DGAButton>(R.id.btnRequestService).animateLoginDots()
                    // Sends the selected system item's object as text, which prepopSystems set to
                    // the system's cs_no. The three callbacks handle success, failure, and a third
                    // case that is left empty.
                    DGADataService.get(activity!!).requestService(view.findViewById<Dropdown>(R.id.dropdownSystem).selectedItem.`object`.toString(), ServiceTicketReq(problem, comment), Callback { result ->
                        // The answer can come after the user has left the form.
                        if (activity == null) return@Callback
                        DGAUtils.logMixpanelEventForLocation(activity, "Request Service (2 of 3): Success")
                        var ticket = result as ServiceTicketRes
                        // The service reports an unknown system inside the ticket number
                        if (ticket.ticketNumber.contains("No customer with this cs_no exists")) {
                            DGAUtils.logMixpanelEventForLocation(activity, "Request Service (2 of 3): Failure")
                            DGAUtils.showModal(activity!!, "Error", "An error has occurred. If this continues, please contact Customer Care at (555) 555-0100.")
                            view.findViewById<DGAButton>(R.id.btnRequestService).endLoginAnimation()
                        } else {
                            // Pops this form first, then refreshes the parent's toolbar and toast,
                            // and finally makes the parent reload its service list with fetchData.
                            activity!!.supportFragmentManager.popBackStack()
                            (parentFragmentDelegate as DGABaseAccountDetailFragment).setupActionBar()
                            (parentFragmentDelegate as DGABaseAccountDetailFragment).showToast(ToastModel("Service Requested", 3, R.drawable.checkmark))
                            view.findViewById<DGAButton>(R.id.btnRequestService).endLoginAnimation()
                            (parentFragmentDelegate as AccountServiceFragment).fetchData()
                        }
                    },Callback {
                        // Same guard as the success path, because the failure answer can also
                        // arrive after the form has closed.
                        if (activity == null) return@Callback
                        DGAUtils.logMixpanelEventForLocation(activity, "Request Service (2 of 3): Failure")
                        DGAUtils.showModal(activity!!, "Error", "An error has occurred. If this continues, please contact Customer Care at (555) 555-0100.")
                        view.findViewById<DGAButton>(R.id.btnRequestService).endLoginAnimation()
                    }, Callback{
                        //NOTE: don't default handle any error
                    })
                }
            }

        }
    }

    /**
     * The system list is filled at once from app state, while the problem codes arrive later
     * through a callback.
     */
    private fun prepopSystems() {
        view!!.findViewById<Dropdown>(R.id.dropdownSystem).setModalTitleText("Select a system")
        // Each system becomes an item whose label comes from getDropdownLabel and whose object is
        // its cs_no; with no account detail or no systems, the list is left unset.
        val systems = DGAAppState.accountDetail?.systems?.map { DropdownItemProtocol(DGAUtils.getDropdownLabel(it), it.cs_no) }
        if (systems !== null && systems.isNotEmpty()) {
            view!!.findViewById<Dropdown>(R.id.dropdownSystem).setItemList(systems)
            // Preselects the first entry, so a submit without touching the picker uses the first
            // system.
            view!!.findViewById<Dropdown>(R.id.dropdownSystem).setSelectedItem(0)
        }
        view!!.findViewById<Dropdown>(R.id.dropdownProblem).setModalTitleText("Select a problem code")
        DGADataService.get(activity!!).getProblemCodes(Callback { result ->
            var codes = (result as List<ProblemCodeRes>).map { DropdownItemProtocol(it.description, it.problemCode) }
            view!!.findViewById<Dropdown>(R.id.dropdownProblem).setItemList(codes)
            // Preselects the first code; an empty code list still reaches this call.
            view!!.findViewById<Dropdown>(R.id.dropdownProblem).setSelectedItem(0)
        }, Callback {
            // Without problem codes no ticket can be requested, so the form closes with a notice.
            activity?.let {
                DGAUtils.showModal(it, "Error", "An error has occurred. If this continues, please contact Customer Care at (555) 555-0100.")
                onBackPressed()
            }
        }, Callback {
            //NOTE: don't default handle any error
        })

    }

    override fun setupActionBar() {
        delegate?.setupToolbar(TBOptions(listOf(
            TBTool(TBOptions.ToolType.TextBtn, "Cancel", -1, Callback {
                DGAUtils.logMixpanelEventForLocation(activity, "Request Service (2 of 3): Cancel")
                onBackPressed()
            })), listOf(),
            TBTitleOptions(
                R.color.white,
                R.color.colorPrimary,
                "Service")

        ))
    }

}
