/*
 * Lets the user add a new contact, or edit an existing one, for the selected account: names,
 * phones, emails, authority level, related locations and, in add mode only, a V-Code typed twice.
 * Every widget listener writes straight into the shared mutable `model`, and the phone, email and
 * related-account lists are rebuilt from that model after each change. `mode` must be set before
 * the view is created, because `onViewCreated` branches on it. On Done, `postContactAction`
 * validates the V-Code (add mode only), sends an add or edit request, refreshes the parent
 * fragment's contacts and pops this fragment off the back stack.
 */
package com.galrilix.mobileapp.fragments.accounts.detail.contacts

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.comms.DGADataService
import com.galrilix.mobileapp.comms.DGAUtils
import com.galrilix.mobileapp.comms.afterTextChanged
import com.galrilix.mobileapp.comms.requireView
import com.galrilix.mobileapp.fragments.base.DGABaseAccountDetailFragment
import com.galrilix.mobileapp.fragments.base.DGABaseFragment
import com.galrilix.mobileapp.models.AccountContactLink
import com.galrilix.mobileapp.models.AccountContactModel
import com.galrilix.mobileapp.models.ContactEmailModel
import com.galrilix.mobileapp.models.ContactPhoneModel
import com.galrilix.mobileapp.models.enums.AuthIdType
import com.galrilix.mobileapp.models.enums.PhoneType
import com.galrilix.mobileapp.widgets.controls.SwitchView
import com.galrilix.mobileapp.widgets.dropdown.Dropdown
import com.galrilix.mobileapp.widgets.dropdown.DropdownItemProtocol
import com.galrilix.mobileapp.widgets.toast.ToastModel
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.widgets.controls.EMEditText
import com.fenlavo.emoba.widgets.controls.EMTextView
import com.fenlavo.emoba.widgets.toolbar.TBOptions
import com.fenlavo.emoba.widgets.toolbar.TBOptions.ToolType
import com.fenlavo.emoba.widgets.toolbar.TBTitleOptions
import com.fenlavo.emoba.widgets.toolbar.TBTool

class AccountContactEditFragment: DGABaseFragment() {

    enum class EditMode {
        Add, Edit
    }

    /**
     * Holds all edits made in this screen; the callbacks below read it back when they rebuild
     * rows. It is nullable, and most handlers quietly do nothing while it is null.
     */
    var model: AccountContactModel? = AccountContactModel()
    /**
     * Chooses between `setupForAddMode` and `setupForEditMode`, the toolbar title, the analytics
     * event names and whether the V-Code check runs on submit.
     */
    var mode: EditMode = EditMode.Add
    /**
     * Only changes the toolbar title and the analytics event names; the request sent is the same.
     */
    var isEmergencyContact: Boolean = false

    /**
     * Every exit path of `postContactAction` clears this flag: a rejected V-Code, success through
     * `popBackAction`, and failure through `doneAction`.
     */
    var submitting = false

    /**
     * Both confirmation callbacks are built once per fragment, each holding a reference back to
     * this fragment.
     */
    val showDeletionConfirmation: Callback = DeletionConfirmationCallback(this@AccountContactEditFragment)

    val showUnlinkConfirmation: Callback = UnlinkConfirmationCallback(this@AccountContactEditFragment)

    /**
     * The phone and email containers are rebuilt from scratch instead of patched. Every add or
     * remove ends here, so the rows always mirror `model.phones` and `model.emails`.
     */
    private val contactMethodsModified: Callback = object: Callback {
        override fun callback(obj: Any?) {
            model?.let {
                setupPhoneContainer(it.phones)
                setupEmailContainer(it.emails)
            }
        }
    }

    /**
     * Non-private and built the same way as the callback above, so code outside this class can
     * trigger a rebuild of the related-location rows after it changes `model.links`.
     */
    val relatedAccountsModified: Callback = object: Callback {
        override fun callback(obj: Any?) {
            this@AccountContactEditFragment.model?.let {
                setupRelatedAccountsContainer(it)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_account_contact_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupTextChangeListeners()

        // Widgets are filled only after the listeners are attached. In edit mode, the `setText`
        // calls on the name fields fire those listeners, which write back the same values into
        // `model`.
        when (mode) {
            EditMode.Edit -> {
                setupForEditMode()
            }
            EditMode.Add -> {
                setupForAddMode()
            }
        }
    }

    /**
     * The name fields update `model` on every keystroke. Each V-Code field re-runs validation
     * against the other field's current text, so the error line updates as soon as either field
     * changes.
     */
    private fun setupTextChangeListeners() {
        requireView().findViewById<EMEditText>(R.id.etFirstName).afterTextChanged { s -> model?.let { it.firstName = s } }
        requireView().findViewById<EMEditText>(R.id.etLastName).afterTextChanged { s -> model?.let { it.lastName = s } }
        requireView().findViewById<EMEditText>(R.id.txtVerificationCode).afterTextChanged { s -> passcodeVerification(s, requireView().findViewById<EMEditText>(R.id.txtConfirmVerificationCode).text.toString()) }
        requireView().findViewById<EMEditText>(R.id.txtConfirmVerificationCode).afterTextChanged { s -> passcodeVerification(s, requireView().findViewById<EMEditText>(R.id.txtVerificationCode).text.toString()) }
    }

    /**
     * In add mode the phone and email containers start with only their add buttons, because no
     * list is passed. The related-locations section is still built from `model`.
     */
    private fun setupForAddMode() {
        setupPhoneContainer()
        setupEmailContainer()
        setupRelatedAccountsContainer(model)
        
        if (mode == EditMode.Edit && model != null && model?.id == DGAAppState.currUser?.id) {
            requireView().findViewById<EMEditText>(R.id.txtVerificationCode).setText(model?.passcode ?: "")
        }

        // This sets only the displayed text. `model.authId` changes only when the user actually
        // picks an item.
        requireView().findViewById<Dropdown>(R.id.dropdownAuthority).setSelectionText(AuthIdType.notAuthorizedToModify.displayText())
        requireView().findViewById<Dropdown>(R.id.dropdownAuthority).setItemList(AuthIdType.getDropdownItems())
        requireView().findViewById<Dropdown>(R.id.dropdownAuthority).setOnItemSelectionListener(object: Dropdown.ItemSelectionListener {
            override fun itemSelected(item: Any?) {
                model?.let {
                    it.authId = item as AuthIdType
                }
            }
        })

        // A new contact has nothing to delete, so the button is removed from the layout.
        requireView().findViewById<LinearLayout>(R.id.btnDelete).visibility = GONE
    }

    /**
     * Pre-fills every field from `model`. The V-Code form is hidden, so the V-Code check in
     * `postContactAction` is skipped in this mode. If `model` is null, nothing is filled and the
     * delete button gets no listener.
     */
    private fun setupForEditMode() {
        model?.let {
            requireView().findViewById<EMEditText>(R.id.etFirstName).setText(it.firstName)
            requireView().findViewById<EMEditText>(R.id.etLastName).setText(it.lastName)

            requireView().findViewById<Dropdown>(R.id.dropdownAuthority).setSelectionText(it.authId?.displayText())
            requireView().findViewById<Dropdown>(R.id.dropdownAuthority).setItemList(AuthIdType.getDropdownItems())
            requireView().findViewById<Dropdown>(R.id.dropdownAuthority).setOnItemSelectionListener(object: Dropdown.ItemSelectionListener {
                override fun itemSelected(item: Any?) {
                    model?.let {
                        it.authId = item as AuthIdType
                    }
                }
            })

            requireView().findViewById<LinearLayout>(R.id.containerVerificationCodeForm).visibility = GONE

            setupPhoneContainer(it.phones)
            setupEmailContainer(it.emails)
            setupRelatedAccountsContainer(it)
            requireView().findViewById<LinearLayout>(R.id.btnDelete).setOnClickListener(EditModeDeleteListener(it, this@AccountContactEditFragment))
        }
    }

    /**
     * Clears the container, then adds one row per phone plus a trailing add button. With the
     * default null argument, only the add button appears.
     */
    private fun setupPhoneContainer(phones: MutableList<ContactPhoneModel>? = null) {
        val container = requireView().findViewById<LinearLayout>(R.id.containerPhones)
        val addText = getString(R.string.add_phone)
        container?.removeAllViews()

        // Shared by every phone row's delete icon: it removes that phone from `model.phones` and
        // rebuilds both containers. A null argument just triggers the rebuild.
        val phoneCallback = object: Callback {
            override fun callback(obj: Any?) {
                obj?.let {
                    model?.phones?.remove(obj as ContactPhoneModel)
                }

                contactMethodsModified.callback(null)
            }
        }

        phones?.forEach {
            container?.addView(setupPhoneItem(it, phoneCallback))
        }

        // The add button appends a blank cell-type phone with id -1, but only when no existing
        // phone has an empty number. For example, with phones ["5551234"] it appends a blank one;
        // with ["5551234", ""] it returns without changes. If `model` or its list is null, it
        // throws `NullPointerException`.
        container?.addView(setupAddButton(addText, object: Callback {
            override fun callback(obj: Any?) {
                // Don't add another blank entry while one is still empty
                val phoneIsEmpty = model?.phones?.filter { it.phoneNumber == "" }?.isNotEmpty() ?: throw NullPointerException()

                if (phoneIsEmpty && model?.phones?.isNotEmpty() ?: throw NullPointerException()) {
                    return
                } else {
                    model?.phones?.add(ContactPhoneModel(-1, "", "", PhoneType.cell, false))

                    contactMethodsModified.callback(null)
                }
            }
        }))
    }

    /**
     * Mirrors `setupPhoneContainer`: it clears the container, adds a row per email and then an add
     * button.
     */
    private fun setupEmailContainer(emails: MutableList<ContactEmailModel>? = null) {
        val container = requireView().findViewById<LinearLayout>(R.id.containerEmails)
        val addText = getString(R.string.add_email)
        container?.removeAllViews()

        val emailCallback = object: Callback {
            override fun callback(obj: Any?) {
                obj?.let {
                    model?.emails?.remove(obj as ContactEmailModel)
                }

                contactMethodsModified.callback(null)
            }
        }

        emails?.forEach {
            container?.addView(setupEmailItem(it, emailCallback))
        }

        // Appends `ContactEmailModel(-1, "")` only while no email is blank. A null `model` throws.
        container?.addView(setupAddButton(addText, object: Callback {
            override fun callback(obj: Any?) {
                // Don't add another blank entry while one is still empty
                val emailIsEmpty = model?.emails?.filter { it.email == "" }?.isNotEmpty() ?: throw NullPointerException()

                if (emailIsEmpty && model?.emails?.isNotEmpty() ?: throw NullPointerException()) {
                    return
                } else {
                    model?.emails?.add(ContactEmailModel(-1, ""))

                    contactMethodsModified.callback(null)
                }
            }
        }))
    }

    /**
     * Builds one editable phone row from the shared phone/email layout. The type dropdown and the
     * text field write changes into the given `phone` object through their listeners.
     */
    private fun setupPhoneItem(phone: ContactPhoneModel, onDeleteItem: Callback): View
    {
        val view = activity!!.layoutInflater.inflate(R.layout.item_contact_edit_phone_email, null)

        val tvType = view.findViewById<Dropdown>(R.id.dropdownEmailType)
        val ivDelete = view.findViewById<ImageView>(R.id.ivDelete)
        val etValue = view.findViewById<EMEditText>(R.id.etValue)

        tvType.setSelectionText(phone.phoneType.displayText())
        tvType.setItemList(PhoneType.getDropdownItems())
        // Preselects the dropdown index whose item object equals the phone's type. `indexOfFirst`
        // gives -1 when there is no match.
        tvType.setSelectedItem(PhoneType.getDropdownItems().indexOfFirst { it.`object` as PhoneType == phone.phoneType })
        tvType.setOnItemSelectionListener(PhoneTypeSelectionListener(phone))
        tvType.setSelectionText(phone.phoneType.displayText())

        // For the email phone type, the number field shows `phone.email` instead of
        // `phone.phoneNumber`.
        val valuePhone = if (phone.phoneType != PhoneType.email) phone.phoneNumber else phone.email
        etValue.setText(DGAUtils.formatPhoneNo(valuePhone))
        etValue.afterTextChanged(PhoneFieldChangeListener(etValue, phone))
        // Adds the platform's as-you-type phone formatting on top of the initial `formatPhoneNo`
        // result.
        etValue.addTextChangedListener(PhoneNumberFormattingTextWatcher())

        etValue.inputType = InputType.TYPE_CLASS_PHONE

        ivDelete.setOnClickListener(PhoneRemoveListener(onDeleteItem, phone))

        return view
    }

    /**
     * Reuses the phone row layout. The type dropdown is fixed to "Email" and disabled, so only the
     * address text is editable.
     */
    private fun setupEmailItem(email: ContactEmailModel, onDeleteItem: Callback): View {
        val view = activity!!.layoutInflater.inflate(R.layout.item_contact_edit_phone_email, null)

        val tvType = view.findViewById<Dropdown>(R.id.dropdownEmailType)
        val ivDelete = view.findViewById<ImageView>(R.id.ivDelete)
        val etValue = view.findViewById<EMEditText>(R.id.etValue)

        tvType.setSelectionText("Email")
        tvType.isEnabled = false
        tvType.setDropdownIconVisible(false)

        etValue.setText(email.email)
        etValue.afterTextChanged(EmailFieldChangeListener(etValue, email))

        etValue.inputType = InputType.TYPE_CLASS_TEXT

        ivDelete.setOnClickListener(EmailRemoveListener(onDeleteItem, email))

        return view;
    }

    /**
     * Inflates a tappable row with the given label. A tap is routed through
     * `AddButtonClickListener` to `onClickFunction`.
     */
    private fun setupAddButton(text: String, onClickFunction: Callback): View {
        val view = activity!!.layoutInflater.inflate(R.layout.item_contact_add_item, null)

        val txtLabel = view.findViewById<EMTextView>(R.id.txtLabel)
        txtLabel.setText(text)

        view.setOnClickListener(AddButtonClickListener(onClickFunction))

        return view
    }

    /**
     * Rebuilds the related-locations list from `model.links`. It does nothing beyond clearing the
     * container when `model` is null.
     */
    private fun setupRelatedAccountsContainer(model: AccountContactModel? = null) {
        requireView().findViewById<LinearLayout>(R.id.containerRelatedAccountsEdit).removeAllViews()

        model?.let {
            val unlinkCallback = RelatedAccountRemovedCallback(model, this)

            model.links.forEach {
                requireView().findViewById<LinearLayout>(R.id.containerRelatedAccountsEdit).addView(setupRelatedAccountItem(it, unlinkCallback))
            }

            // The add button is offered only while some accounts remain unlinked. For example,
            // with 3 accounts in `DGAAppState` and 2 links it is shown; with 3 links it is not.
            if (model.links.size < DGAAppState.accounts.size) {
                requireView().findViewById<LinearLayout>(R.id.containerRelatedAccountsEdit).addView(setupAddButton("Add Related Location", RelatedAccountsContainerCallback(model, this@AccountContactEditFragment)))
            }
        }
    }

    /**
     * Both arguments are asserted non-null with `!!`, so passing null throws before the row is
     * built.
     */
    private fun setupRelatedAccountItem(account: AccountContactLink?, unlinkCallback: Callback?) : View {
        val view = activity!!.layoutInflater.inflate(R.layout.item_contact_related_account, null)

        val ivUnlink = view.findViewById<ImageView>(R.id.ivDelete)
        val txtAccountName = view.findViewById<EMTextView>(R.id.txtAccountName)
        val swAccount = view.findViewById<SwitchView>(R.id.swAccount)

        ivUnlink.setOnClickListener(RelatedAccountRemoveListener(unlinkCallback!!, account!!))

        account?.let {
            swAccount.toggle(account.isEmergencyContact)
            swAccount.setOnCheckedChangeListener(object : com.galrilix.mobileapp.widgets.controls.SwitchView.OnCheckedChangeListener {
                override fun onCheckedChanged(v: com.galrilix.mobileapp.widgets.controls.SwitchView?, isChecked: Boolean) {
                    // Turning the switch on while the contact has no phones is refused. The switch
                    // is reset, the link's flag is forced false and an error dialog opens.
                    // Otherwise the link's flag is flipped instead of being copied from
                    // `isChecked`.
                    if ((model?.phones ?: throw NullPointerException()).isEmpty() && isChecked){
                        swAccount.setChecked(false)
                        account.isEmergencyContact = false

                        val alert = AlertDialog.Builder(activity!!)
                            .setTitle("Error")
                            .setMessage("Contact cannot be added to emergency list without a phone number")
                            .setPositiveButton("Ok", null)
                        alert.show()
                    } else {
                        account.isEmergencyContact = !account.isEmergencyContact
                    }
                }
            })

            // The label reads "#" followed by `altIdOrId()`, a space and the account name.
            txtAccountName.setText("#" + account.altIdOrId() + " " + account.name)
        }

        return view
    }

    /**
     * Builds a dropdown row offering only the accounts whose `alternateId` is not already among
     * `model.links`. Each item carries a new `AccountContactLink` with the emergency flag off. Its
     * `csNumber` is asserted non-null, so an account without one throws here.
     */
    fun setupEditRelatedAccountItem(): View {
        val view = activity!!.layoutInflater.inflate(R.layout.item_contact_edit_related_account, null)

        val dropdownAccount = view.findViewById<Dropdown>(R.id.dropdownAccount)


        model?.let {
            val unlinkedAccounts = DGAAppState.accounts
                .filter {account ->
                    it.links.none { a -> a.alternateId == account.alternateId }
                }

            val dropdownItems = unlinkedAccounts
                .map { account ->
                    DropdownItemProtocol("#" + account.altIdOrId() + " " + account.name, AccountContactLink(account.csNumber!!, account.alternateId, account.name, false))
                }

            dropdownAccount.setSelectionText("Select")
            dropdownAccount.setItemList(dropdownItems)
            dropdownAccount.setOnItemSelectionListener(RelatedAccountSelectionListener(it, this@AccountContactEditFragment, dropdownAccount))
        }

        return view
    }

    /**
     * The toolbar is rebuilt on every resume, because other fragments change it while this one is
     * hidden.
     */
    override fun onResume() {
        super.onResume()

        setupActionBar()
    }
    
    /**
     * Returns true and hides the message view when the name is valid. Any digit anywhere fails the
     * whole-string regex: "J0hn" gives "Numbers are not allowed in names". An empty name gives
     * only "Required", because the regex needs at least one digit. Messages are joined without a
     * separator.
     */
    fun validateName(name: String, tvValidation: EMTextView): Boolean {
        var errorMessage = ""
        
        if (name == "") {
            errorMessage += "Required"
        }
        
        if (Regex(".*\\d+.*").matches(name)) {
            errorMessage += "Numbers are not allowed in names"
        }
        
        return if (errorMessage == "") {
            tvValidation.visibility = GONE
            true
        } else {
            tvValidation.setText(errorMessage)
            tvValidation.visibility = VISIBLE
            false
        }
    }

    override fun setupActionBar() {
        val doneCallback = DoneAction(this)

        // In edit mode the title is empty, unless the emergency flag is set.
        val title = if (isEmergencyContact) {
            "Add Emergency Contact"
        } else if (this.mode == EditMode.Add) {
            "Add Contact"
        } else {
            ""
        }

        // Cancel logs the event for the current flow, pops this fragment and lets the parent
        // restore its own toolbar. Done is handled by `DoneAction`.
        delegate?.setupToolbar(TBOptions(
            listOf(TBTool(ToolType.TextBtn, "Cancel", -1, object: Callback {
                override fun callback(obj: Any?) {
                    if (isEmergencyContact) {
                        DGAUtils.logMixpanelEventForLocation(activity, "Add Emergency Contact (3 of 4): Add New - Cancel")
                    } else if (mode == EditMode.Add) {
                        DGAUtils.logMixpanelEventForLocation(activity, "Add Contact (2 of 3): Cancel")
                    } else if (mode == EditMode.Edit) {
                        DGAUtils.logMixpanelEventForLocation(activity, "Edit Contact (2 of 3): Cancel")
                    }

                    activity?.supportFragmentManager?.popBackStack()

                    parentFragmentDelegate?.setupActionBar()
                }
            })),
            listOf(TBTool(ToolType.TextBtn, "Done", -1, doneCallback)),
            TBTitleOptions(R.color.white, R.color.colorPrimary, title)
        ))
    }

    /**
     * Sends the contact to the server. In add mode the V-Code fields are checked first. A
     * non-empty error list stops the submit, clears `submitting` and leaves the error text shown.
     */
    fun postContactAction() {
        if (mode == EditMode.Add) {
            val vcode = requireView().findViewById<EMEditText>(R.id.txtVerificationCode).text.toString()
            val confirmVCode = requireView().findViewById<EMEditText>(R.id.txtConfirmVerificationCode).text.toString()

            if (passcodeVerification(vcode, confirmVCode)) {
                submitting = false
                return
            }
        }

        // Run after the parent has refreshed. It shows a toast in add mode only, leaves the
        // screen, restores the parent toolbar, hides the spinner and clears `submitting`.
        val popBackAction = object: Callback {
            override fun callback(obj: Any?) {
                if (mode == EditMode.Add) {
                    (parentFragmentDelegate as DGABaseAccountDetailFragment).showToast(ToastModel("Contact Added", 3, R.drawable.checkmark))
                }

                activity?.supportFragmentManager?.popBackStack()

                parentFragmentDelegate?.setupActionBar()

                delegate?.hideActivityIndicator()

                submitting = false
            }
        }

        // How the refresh happens depends on the parent. Under a contact detail screen, the
        // grandparent contacts list is refreshed without a follow-up, and the detail screen
        // refetches and then runs `popBackAction`. Directly under a contacts list, that list
        // refreshes and then runs `popBackAction`. Only these two parent types are handled.
        val updateContactsAndPopBackAction = object: Callback {
            override fun callback(obj: Any?) {
                if (parentFragmentDelegate is AccountContactDetailFragment) {
                    if (parentFragmentDelegate?.parentFragmentDelegate is AccountContactsFragment) {
                        (parentFragmentDelegate?.parentFragmentDelegate as AccountContactsFragment).popContacts(true)
                    }

                    (parentFragmentDelegate as AccountContactDetailFragment).fetchData(popBackAction)
                } else if (parentFragmentDelegate is AccountContactsFragment) {
                    (parentFragmentDelegate as AccountContactsFragment).popContacts(true, popBackAction)
                }
            }
        }

        // Shared failure cleanup: hides the spinner and re-enables submitting, without leaving the
        // screen.
        val doneAction = object: Callback {
            override fun callback(obj: Any?) {
                delegate?.hideActivityIndicator()

                submitting = false
            }
        }

        // The spinner stays up until either `popBackAction` or `doneAction` runs.
        delegate?.showActivityIndicator()

        when (mode) {
            EditMode.Add -> {
                if (isEmergencyContact) {
                    DGAUtils.logMixpanelEventForLocation(activity, "Add Emergency Contact (3 of 4): Add New - Submit")
                } else {
                    DGAUtils.logMixpanelEventForLocation(activity, "Add Contact (2 of 3): Submit")
                }

                // The service is looked up through the parent fragment's activity. That activity,
                // the selected account's `csNumber` and `model` must all be non-null, or this
                // throws before any request is made.
                val addRequest = DGADataService.get(parentFragmentDelegate?.activity ?: throw NullPointerException()).addContact(
                    DGAAppState.selectedAccount?.csNumber ?: throw NullPointerException(),
                    model ?: throw NullPointerException(),
                    object: Callback {
                        override fun callback(obj: Any?) {
                            if (isEmergencyContact) {
                                DGAUtils.logMixpanelEventForLocation(activity, "Add Emergency Contact (4 of 4): Add New - Success")
                            } else {
                                DGAUtils.logMixpanelEventForLocation(activity, "Add Contact (3 of 3): Success")
                            }

                            updateContactsAndPopBackAction.callback(null)
                        }
                    },
                    object: Callback {
                        override fun callback(obj: Any?) {
                            if (isEmergencyContact) {
                                DGAUtils.logMixpanelEventForLocation(activity, "Add Emergency Contact (3 of 4): Add New - Failure")
                            } else {
                                DGAUtils.logMixpanelEventForLocation(activity, "Add Contact (3 of 3): Failure")
                            }

                            delegate?.hideActivityIndicator()

                            doneAction.callback(null)

                            // On failure, an error modal is shown only when the message is a
                            // String containing the contact-link error. Other add failures just
                            // end the spinner silently.
                            if (obj is String && obj.contains("Invalid contact_link parameters")) {
                                DGAUtils.showModal(parentFragmentDelegate?.activity ?: throw NullPointerException(), "Error!", obj)
                            }
                        }
                    })

                // The request is added to the fragment's `compositeDisposable` together with its
                // other subscriptions.
                compositeDisposable.add(addRequest)
            }
            EditMode.Edit -> {
                DGAUtils.logMixpanelEventForLocation(activity, "Edit Contact (2 of 3): Submit")

                val editRequest = DGADataService.get(parentFragmentDelegate?.activity ?: throw NullPointerException()).editContact(
                    DGAAppState.selectedAccount?.csNumber ?: throw NullPointerException(),
                    model ?: throw NullPointerException(),
                    object: Callback {
                        override fun callback(obj: Any?) {
                            DGAUtils.logMixpanelEventForLocation(activity, "Edit Contact (3 of 3): Success")

                            updateContactsAndPopBackAction.callback(null)
                        }
                    },
                    object: Callback {
                        override fun callback(obj: Any?) {
                            DGAUtils.logMixpanelEventForLocation(activity, "Edit Contact (3 of 3): Failure")

                            delegate?.hideActivityIndicator()

                            doneAction.callback(null)

                            // Unlike add, an edit failure always shows a modal, using the error
                            // text when it is a String and a generic message otherwise.
                            DGAUtils.showModal(parentFragmentDelegate?.activity ?: throw NullPointerException(), "Error!", obj as? String ?: "Error Processing your request")
                        }
                    })

                compositeDisposable.add(editRequest)
            }
        }
    }
    
    /**
     * Writes the joined errors into the error view and shows its holder only when there is text.
     * It returns true when at least one error exists, which is why the caller stops on true.
     */
    private fun passcodeVerification(vcode: String, confirmVCode: String): Boolean {
        val errors = validateVCode(vcode, confirmVCode)
        val errorMessage = errors.joinToString(", \n")
        requireView().findViewById<EMTextView>(R.id.txtVerificationCodeError).setText(errorMessage)
        requireView().findViewById<LinearLayout>(R.id.txtVerificationCodeErrorHolder).visibility = if (errorMessage == "") GONE else VISIBLE
        return errors.size > 0
    }
    
    /**
     * Both fields must be filled and equal before `DGAUtils.validateVCode` runs. For example, ""
     * with "1234" gives the fill-in message, and "1234" with "1243" gives the match message. Only
     * when the shared rules also pass is the code stored into `model.passcode`, a side effect that
     * happens on every keystroke producing a valid pair.
     */
    private fun validateVCode(vcode: String, confirmVCode: String): MutableList<String> {
        var retList = mutableListOf<String>()
        
        if (!vcode.isEmpty() && !confirmVCode.isEmpty() ) {
            if (vcode != confirmVCode) {
                retList.add("Please make sure V-Codes match.")
            } else {
                val vcodeValidation = DGAUtils.validateVCode(vcode)
                
                if ( vcodeValidation.count() > 0 ) {
                    retList.addAll(vcodeValidation)
                } else {
                    model?.passcode = vcode
                    retList = mutableListOf<String>()
                }
            }
        } else {
            retList.add("Please fill in both V-Code fields.")
        }
        
        return retList
    }
}
