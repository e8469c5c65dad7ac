/*
 * Lets the user change their V-code by entering an authentication code, the current V-code and a
 * new V-code twice, then sends the change to the data service. The new and confirmation fields
 * each carry a custom validator that rejects all-consecutive digits. The confirm button and the
 * Done key on the confirmation field both run validateAndSubmit. That method checks the inputs
 * through validateForm, builds a ChangeVCodeReq with the stored user's username, and reports the
 * outcome in a modal. Analytics events mark steps 1 to 3 of the flow.
 */
package com.galrilix.mobileapp.fragments.security

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.activities.DGAActivity
import com.galrilix.mobileapp.comms.DGADataService
import com.galrilix.mobileapp.comms.DGAPrefs
import com.galrilix.mobileapp.comms.DGAUtils
import com.galrilix.mobileapp.fragments.accounts.AccountsFragment
import com.galrilix.mobileapp.fragments.base.DGABaseFragment
import com.galrilix.mobileapp.models.ContactMethodType
import com.galrilix.mobileapp.models.req.ChangeVCodeReq
import com.galrilix.mobileapp.widgets.controls.DGAButton
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.delegates.ValidationCallback
import com.fenlavo.emoba.widgets.controls.EMEditText
import com.fenlavo.emoba.widgets.toolbar.TBOptions
import com.fenlavo.emoba.widgets.toolbar.TBTitleOptions
import com.fenlavo.emoba.widgets.toolbar.TBTool

class ChangeVCodeFragment: DGABaseFragment() {

    var contactMethod: ContactMethodType? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_change_vcode, container, false)
        // Logged in onCreateView, so the step-1 event fires again each time the view is
        // re-created, for example when the fragment comes back from the back stack.
        DGAUtils.logMixpanelEvent(activity!!, "Change VCode (1 of 3)")
        return view
    }

    override fun onResume() {
        super.onResume()
        // The toolbar belongs to the host, so it is set up again on every resume to replace
        // whatever another screen left there; if delegate is null, nothing is set.
        setupActionBar()
    }

    override fun setupActionBar() {
        // The back tool logs a cancel event and asks the host to show a new AccountsFragment
        // instead of popping the back stack; the cast means the host must be a DGAActivity.
        delegate?.setupToolbar(TBOptions(listOf(
                TBTool(TBOptions.ToolType.IconTextBtn, R.drawable.back_arrow, -1, object : Callback {
                    override fun callback(data: Any?) {
                        DGAUtils.logMixpanelEvent(activity!!, "Change VCode (2 of 3) - Cancel")
                        (activity as DGAActivity).requestFragmentChange(AccountsFragment())
                    }
                })
            ), listOf(),
            titleOptions = TBTitleOptions(R.color.white, R.color.colorPrimary, "Change V-Code")
        ))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The check passes only for a String that DGAUtils.isConsecutive rejects; null or
        // non-String data counts as invalid.
        view.findViewById<EMEditText>(R.id.etNewVC).setCustomValidationCallback(object : ValidationCallback {
            override fun callback(data: Any?): Boolean {
                data?.let {
                    if (it is String) {
                        return !DGAUtils.isConsecutive(it)
                    } else return false
                } ?: return false
            }
        }, "Cannot be all consecutive numbers.", true)
        // The confirmation field uses the same consecutive-digit rule, so each field shows its own
        // message.
        view.findViewById<EMEditText>(R.id.etConfirmVC).setCustomValidationCallback(object : ValidationCallback {
            override fun callback(data: Any?): Boolean {
                data?.let {
                    if (it is String) {
                        return !DGAUtils.isConsecutive(it)
                    } else return false
                } ?: return false
            }
        }, "Cannot be all consecutive numbers.", true)
        view.findViewById<EMEditText>(R.id.etConfirmVC).setOnEditorActionListener { textView, actionID, _ ->
            if (actionID == EditorInfo.IME_ACTION_DONE) { validateAndSubmit() }
            // Returning false leaves the action unconsumed, so the default IME handling still runs
            // after the submit.
            return@setOnEditorActionListener false
        }

        view.findViewById<DGAButton>(R.id.btnConfirm).setOnClickListener {
            validateAndSubmit()
        }
    }

    private fun validateAndSubmit() {
        // The results of these isValid calls are discarded; only validateForm below decides
        // whether the request is sent.
        view!!.findViewById<EMEditText>(R.id.etAuthenticationCode).isValid()
        view!!.findViewById<EMEditText>(R.id.etOldVCode).isValid()
        view!!.findViewById<EMEditText>(R.id.etNewVC).isValid()
        view!!.findViewById<EMEditText>(R.id.etConfirmVC).isValid()

        val authenticationCode: String = view!!.findViewById<EMEditText>(R.id.etAuthenticationCode).`val`()
        val oldVCode: String = view!!.findViewById<EMEditText>(R.id.etOldVCode).`val`()
        val vcode: String = view!!.findViewById<EMEditText>(R.id.etNewVC).`val`()
        val confirmVCode: String = view!!.findViewById<EMEditText>(R.id.etConfirmVC).`val`()
        val invalidFields: List<String> = validateForm(authenticationCode, oldVCode, vcode, confirmVCode)
        if (invalidFields.isNotEmpty()) {
            // Messages are joined with ".\n", so ["Please fill in all fields", "Please make sure
            // fields match"] becomes two lines, and the last one has no trailing period.
            DGAUtils.showModal(activity!!, "Warning!", invalidFields.joinToString(".\n"))
        } else {
            // The button animation starts before the request, and both callbacks below end it.
            view!!.findViewById<DGAButton>(R.id.btnConfirm)!!.animateLoginDots()

            DGAUtils.logMixpanelEvent(activity!!, "Change VCode (2 of 3) - Submit")
            val user = DGAPrefs.get(activity!!).getUser()
            val changeVCodeReq = ChangeVCodeReq(user.username, authenticationCode, oldVCode, vcode, confirmVCode)
            DGADataService.get(activity!!).vcodeDF(changeVCodeReq, successCallback = object: Callback {
                override fun callback(data: Any?): Unit {
                    DGAUtils.logMixpanelEvent(activity!!, "Change VCode (3 of 3) - Success")
                    DGAUtils.showModal(activity!!, "Success", "Your verification code has been changed.", object:
                        Callback {
                        override fun callback(data: Any?) {
                            // Two back-stack entries are popped when the success modal is
                            // dismissed; activity?.run skips this if the fragment is no longer
                            // attached.
                            activity?.run {
                                supportFragmentManager.popBackStack()
                                supportFragmentManager.popBackStack()
                            }
                        }
                    })
                    // This runs right after the modal is shown, not when it is dismissed.
                    view!!.findViewById<DGAButton>(R.id.btnConfirm)!!.endLoginAnimation()
                }
            }, failureCallback = object: Callback {
                override fun callback(data: Any?): Unit {
                    DGAUtils.logMixpanelEvent(activity!!, "Change VCode (3 of 3) - Failure")
                    view!!.findViewById<DGAButton>(R.id.btnConfirm)!!.endLoginAnimation()
                    // A String from the failure callback is shown as the error text; any other
                    // data falls back to the generic message.
                    DGAUtils.showModal(activity!!, "Error", data as? String ?: "Error processing your request.")
                }
            })
        }
    }

    /**
     * Every failing check adds its messages instead of stopping at the first. For example, vcode
     * "1357" with an empty confirmation gives "Please fill in all fields", then "Please make sure
     * fields match", then any messages from DGAUtils.validateVCode. validateVCode runs even when
     * vcode is empty. isValid becomes false whenever a message is added, so an empty list means
     * every check passed.
     */
    private fun validateForm(authenticationCode: String, oldVCode: String, vcode: String, confirmVCode: String): List<String> {
        val invalidFields:  ArrayList<String> = ArrayList<String>();
        var isValid: Boolean = true;

        if (authenticationCode.isEmpty() || vcode.isEmpty() || confirmVCode.isEmpty() || oldVCode.isEmpty()) {
            invalidFields.add("Please fill in all fields");
            isValid = false;
        }

        if (vcode != confirmVCode) {
            invalidFields.add("Please make sure fields match");
            isValid = false;
        }

        val invalidVCodeFields: List<String> = DGAUtils.validateVCode(vcode);
        if (invalidVCodeFields.isNotEmpty()) {
            invalidFields.addAll(invalidVCodeFields);
            isValid = false;
        }

        return if (isValid) {
            ArrayList<String>();
        } else {
            invalidFields;
        }
    }

}
