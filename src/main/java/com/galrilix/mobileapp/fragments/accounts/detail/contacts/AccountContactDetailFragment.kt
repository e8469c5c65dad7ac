/*
 * Shows one account contact's details (name, authority, phone and email rows, and related accounts
 * as tappable cells) and sets a toolbar with Back and, when permitted, Edit. Once the view exists
 * it fills the views from whatever model was assigned, then fetches the full contact by the
 * selected account's number and the model's id, replaces the model and fills the views again.
 * Tapping a related account makes it the selected account, loading its detail first if it is not
 * in the app state's account list. It then pops this fragment and switches the account detail
 * screen to its Overview tab. The model must be set before the view is created, because fetchData
 * force-unwraps its id.
 */
package com.galrilix.mobileapp.fragments.accounts.detail.contacts

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.comms.DGADataService
import com.galrilix.mobileapp.comms.DGAUtils
import com.galrilix.mobileapp.fragments.accounts.AccountDetailFragment
import com.galrilix.mobileapp.fragments.accounts.detail.AccountOverviewFragment
import com.galrilix.mobileapp.fragments.base.DGABaseFragment
import com.galrilix.mobileapp.models.AccountContactModel
import com.galrilix.mobileapp.models.AccountModel
import com.galrilix.mobileapp.models.ContactEmailModel
import com.galrilix.mobileapp.models.ContactPhoneModel
import com.galrilix.mobileapp.models.cells.UserAccountModel
import com.galrilix.mobileapp.models.enums.PhoneType
import com.galrilix.mobileapp.widgets.tabbar.DGATabLayout
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.widgets.controls.EMTextView
import com.fenlavo.emoba.widgets.toolbar.TBOptions
import com.fenlavo.emoba.widgets.toolbar.TBTitleOptions
import com.fenlavo.emoba.widgets.toolbar.TBTool
import org.json.JSONObject

class AccountContactDetailFragment: DGABaseFragment() {
    //region Fields/properties
    var model: AccountContactModel? = null

    /**
     * The Edit tool does nothing while this is false; a successful fetch rebuilds the toolbar only
     * when it was false, then sets it true.
     */
    var profileLoaded = true
    //endregion

    //region Overrides
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_account_contact_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Filling the views before the fetch lets an already-assigned model show at once while the
        // request runs; popViews returns early if the model is still null.
        popViews()
        fetchData()
    }

    /**
     * The caller's callback runs from the complete callback with null, whether the request
     * succeeded or failed. With no selected account it returns without showing the indicator. A
     * null csNumber or model id throws here.
     */
    fun fetchData(callback: Callback = Callback {  })
    {
        val account = DGAAppState.selectedAccount ?: return

        delegate?.showActivityIndicator()
        // The request's handle is added to compositeDisposable, so it is tracked alongside the
        // fragment's other subscriptions.
        compositeDisposable.add(DGADataService.get(activity!!).getContact(
            csNo = account.csNumber!!,
            contactNo = this.model?.id!!,
            successCallback = Callback {
                this.model = it as AccountContactModel

                // The model is replaced even when the fragment has lost its activity, but views
                // and toolbar are touched only while it is still attached.
                if (activity != null) {
                    popViews()

                    if (!this.profileLoaded) {
                        setupActionBar()
                    }
                    profileLoaded = true
                }

            // The indicator is hidden on success whether or not the fragment is still attached.
            delegate?.hideActivityIndicator()

            },
            failureCallback = Callback {
                // On failure only the indicator is hidden; the previous model and views stay as
                // they were.
                delegate?.hideActivityIndicator()
            },
            completeCallback = Callback {
                // Refresh complete
                callback.callback(null)
            }
            )
        )
    }

    private fun popViews() {
        val d = this.model ?: return
        this.view?.findViewById<EMTextView>(R.id.txtContactName)?.let {
            it.text = d.getContactName()
        }

        this.view?.findViewById<EMTextView>(R.id.txtAuthorityValue)?.let {
            it.text = d.authId?.displayText()
        }

        // Phones and emails both append to this one container, so it is cleared once here; without
        // this, each refetch would duplicate every row.
        this.view?.findViewById<LinearLayout>(R.id.phoneContainer)?.removeAllViews()
        this.popPhones(d.phones)
        this.popEmails(d.emails)


        this.popRelatedAccounts(d)

        // Call button listener
        this.view?.findViewById<LinearLayout>(R.id.btnCall)?.setOnClickListener {
            // The listener is set again on each fill, so the captured d tracks the latest model.
            // The event is logged against this.model, while the action receives the whole phone
            // list.
            DGAUtils.logMixpanelEventForContacts(activity!!, "Contact Details (2 of 2): Contact Called", this.model!!)
            DGAUtils.handlePhoneAction(activity as AppCompatActivity, d.phones)
        }

        // Email button listener
        this.view?.findViewById<LinearLayout>(R.id.btnEmail)?.setOnClickListener {
            DGAUtils.logMixpanelEventForContacts(activity!!, "Contact Details (2 of 2): Contact Emailed", this.model!!)
            DGAUtils.handleEmailAction(activity as AppCompatActivity, d.emails)
        }
    }
    //endregion

    //region Functions
    override fun onResume() {
        super.onResume()
        // The toolbar is rebuilt on every resume, so it is restored after returning from the edit
        // screen.
        this.setupActionBar()
    }

    override fun setupActionBar() {
        // The edit screen is added on top of fragmentContainer rather than replacing it. It shares
        // this model and has this fragment as its parent delegate, and it goes on the back stack
        // under the container id as a string.
        val editCallback = Callback {
            if(!this.profileLoaded) {
                return@Callback
            }

            DGAUtils.logMixpanelEventForLocation(activity, "Edit Contact (1 of 3)")

            val fragment = AccountContactEditFragment()
            fragment.model = this.model
            fragment.mode = AccountContactEditFragment.EditMode.Edit
            fragment.parentFragmentDelegate = this

            val activity = activity!!
            activity.supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(
                    R.anim.enter_from_right,
                    R.anim.exit_to_left,
                    R.anim.enter_from_left,
                    R.anim.exit_to_right)
                .add(R.id.fragmentContainer, fragment)
                .addToBackStack(R.id.fragmentContainer.toString())
                .commit()
        }

        val rightTools : MutableList<TBTool> = mutableListOf()

        // Edit is offered only when the app state grants the "contacts" permission.
        if(DGAAppState.hasPermissions("contacts"))
            rightTools.add(TBTool(TBOptions.ToolType.TextBtn, "Edit", -1, editCallback))

        this.delegate?.setupToolbar(TBOptions(
           leftTools = listOf(TBTool(TBOptions.ToolType.IconTextBtn, R.drawable.back_arrow, -1, Callback {
                val activity = activity!!
                val mainFragment = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)
                val topFragment = activity.supportFragmentManager.findFragmentById(R.id.topFragmentContainer)
                Log.d("TEST", "mainFragment: $mainFragment, topFragment: $topFragment")
                activity.supportFragmentManager.popBackStack()
                parentFragmentDelegate?.setupActionBar()
            })),
           rightTools = rightTools,
           titleOptions = TBTitleOptions(
               textRes = R.color.white,
               backgroundRes = R.color.colorPrimary,
               label = ""
           )
       ))
    }

    private fun popRelatedAccounts(contact: AccountContactModel) {
        // The container is cleared first so that filling the views again does not duplicate linked
        // cells.
        this.view?.findViewById<LinearLayout>(R.id.containerRelatedAccounts)?.removeAllViews()


        contact.links.forEach { link ->
            val cell = this.activity!!.layoutInflater.inflate(R.layout.item_simple_linked_cell, null)
            val label = cell.findViewById<EMTextView>(R.id.txtLabel)
            // For example, a link whose altIdOrId() is "1042" and whose name is "Main St" reads
            // "#1042 Main St".
            label.text = "#${link.altIdOrId()} ${link.name}"

            cell.setOnClickListener {
                // A var, because the fetch branch replaces it with the account built from the
                // loaded detail.
                var selectedAccount = DGAAppState.accounts.firstOrNull() { u -> u.accountId == link.accountId }
                // The account detail screen is looked for first at the grandparent delegate and
                // then at the parent; if neither is one, the tap does nothing.
                val accountDetailDelegate : AccountDetailFragment? =
                if(this.parentFragmentDelegate?.parentFragmentDelegate is AccountDetailFragment) {
                    this.parentFragmentDelegate?.parentFragmentDelegate as AccountDetailFragment
                }
                else if(this.parentFragmentDelegate is AccountDetailFragment) {
                    this.parentFragmentDelegate as AccountDetailFragment
                }
                else {
                    null
                }

                if(accountDetailDelegate == null) {
                    return@setOnClickListener
                }

                // The account is not in the app state's list, so its detail is fetched using the
                // link's accountId as the customer number.
                if(selectedAccount == null) {
                    this.delegate?.showActivityIndicator()

                    val activity = this.activity!!
                    DGADataService.get(activity).getAccountDetail(
                        csNo = link.accountId!!,
                        successCallback = Callback { m ->
                            if(this.activity != null) {
                                val accountModel = m as AccountModel
                                // The loaded detail is stored and converted to a user account. Its
                                // csNumber is set to the link's id, and it becomes the selected
                                // account before any tab is refreshed.
                                DGAAppState.accountDetail = accountModel
                                selectedAccount = accountModel.toUserAccountModel(this.delegate!!)
                                (selectedAccount as UserAccountModel).csNumber = link.accountId
                                DGAAppState.selectedAccount = selectedAccount

                                // Popping removes this contact detail screen so that the account
                                // detail screen is shown again.
                                this.activity?.supportFragmentManager?.popBackStack()

                                // Log event on mixpanel
                                val jsonObj = JSONObject()
                                jsonObj.put("location_alt_id", link.alternateId)
                                DGAUtils.logMixpanelEventForContacts(activity = this.activity!!, eventName = "Contact Details (2 of 2): Related Location Selected", contact = this.model!!, data = jsonObj)

                                // If the contacts tab is still active, its list is refreshed for
                                // the new account before switching away.
                                val tabFragment = accountDetailDelegate.activeTabFragment
                                if (tabFragment is AccountContactsFragment) {
                                    tabFragment.popContacts()
                                }
                                // Switching to Overview, refreshing it and rebuilding its toolbar
                                // makes the new selected account visible at once.
                                accountDetailDelegate!!.changeActiveTab(DGATabLayout.TabValues.Overview)
                                val fragment = accountDetailDelegate!!.activeTabFragment
                                if(fragment is AccountOverviewFragment) {
                                    fragment.onRefresh(Callback { })
                                }
                                accountDetailDelegate!!.activeTabFragment?.setupActionBar()
                            }

                            this.delegate?.hideActivityIndicator()
                        },
                        failureCallback = Callback
                        {
                            // The error modal is shown only while attached; the indicator is
                            // hidden either way.
                            if(this.activity != null) {
                                DGAUtils.showModal(
                                    activity = this.activity!!,
                                    title = "Error",
                                    msg = "Account '${link.name}' unavailable"
                                )
                            }

                            this.delegate?.hideActivityIndicator()
                        },
                        completeCallback = Callback { }
                    )
                }
                else {
                    // For a known account no detail is fetched or stored, no event is logged and
                    // the contacts tab is not refreshed; it only selects the account and switches
                    // to Overview.
                    DGAAppState.selectedAccount = selectedAccount
                    this.activity!!.supportFragmentManager.popBackStack()
                    accountDetailDelegate!!.changeActiveTab(DGATabLayout.TabValues.Overview)
                    val fragment = accountDetailDelegate!!.activeTabFragment
                    if(fragment is AccountOverviewFragment) {
                        fragment.onRefresh(Callback { })
                    }
                    accountDetailDelegate!!.activeTabFragment?.setupActionBar()
                }
            }

            this.view?.findViewById<LinearLayout>(R.id.containerRelatedAccounts)?.addView(cell)
        }
    }

    private fun popPhones(phones: List<ContactPhoneModel>) {
        phones.forEach { phone ->
            val cell = this.activity!!.layoutInflater.inflate(R.layout.item_phone_contact_detail, null)
            val lbl = cell.findViewById<EMTextView>(R.id.txtLabel)
            val value = cell.findViewById<EMTextView>(R.id.txtValue)
            // A phone type with empty display text gets the label "Phone". Email-typed entries
            // show their email field instead of a formatted number.
            lbl.text = if( phone.phoneType.displayText() != "") phone.phoneType.displayText() else "Phone"
            value.text = if(phone.phoneType != PhoneType.email) DGAUtils.formatPhoneNo(phone.phoneNumber) else phone.email

           this.view?.findViewById<LinearLayout>(R.id.phoneContainer)?.addView(cell)
        }
    }

    private fun popEmails(emails: List<ContactEmailModel>) {
        // Emails reuse the phone row layout with a fixed label and are appended after all the
        // phone rows in the same container.
        emails.forEach { email ->
            val cell = this.activity!!.layoutInflater.inflate(R.layout.item_phone_contact_detail, null)
            val lbl = cell.findViewById<EMTextView>(R.id.txtLabel)
            val value = cell.findViewById<EMTextView>(R.id.txtValue)
            lbl.text = getString(R.string.email)
            value.text = email.email

            this.view?.findViewById<LinearLayout>(R.id.phoneContainer)?.addView(cell)
        }
    }
    //endregion
}
