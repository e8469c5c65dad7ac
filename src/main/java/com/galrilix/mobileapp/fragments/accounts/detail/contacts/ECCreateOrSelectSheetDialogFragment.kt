/*
 * A bottom sheet that gives two ways to add an emergency contact: create a new contact, or pick
 * one from the account's existing contacts. setupDialog inflates the sheet and fills its button
 * container with two buttons built by the helper methods. The create button opens an edit screen
 * for a blank contact linked to the selected account. The select button switches
 * accountContactsFragment into its add-emergency-contact mode. Both buttons dismiss the sheet
 * afterwards.
 */
package com.galrilix.mobileapp.fragments.accounts.detail.contacts

import android.annotation.SuppressLint
import android.app.Dialog
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.LinearLayout

import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.comms.DGAUtils
import com.galrilix.mobileapp.models.AccountContactLink
import com.galrilix.mobileapp.models.AccountContactModel
import com.fenlavo.emoba.widgets.controls.EMTextView

class ECCreateOrSelectSheetDialogFragment() : BottomSheetDialogFragment() {

    /**
     * Both buttons call into whatever instance this holds: the edit screen is given it as its
     * parent delegate, and the select button changes its mode. It defaults to a new instance that
     * is never attached here.
     */
    var accountContactsFragment = AccountContactsFragment()

    @SuppressLint("RestrictedApi")
    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)

        // Bind components
        val contentView = View.inflate(context, R.layout.bottom_sheet_phone_select, null)
        dialog.setContentView(contentView)
        val btnContainerView = contentView.findViewById<LinearLayout>(R.id.btnContainerView)
        val btnCancel = contentView.findViewById<EMTextView>(R.id.btnCancel)
        val txtTitle = contentView.findViewById<EMTextView>(R.id.txtTitle)

        // Edit components
        btnContainerView.removeAllViews()
        // The container is cleared just before this, so it ends up holding exactly these two
        // buttons, with create shown above select.
        btnContainerView.addView(buildCreateBtn())
        btnContainerView.addView(buildSelectExistingBtn())
        btnCancel.setOnClickListener { dialog.dismiss() }
        txtTitle.text = getString(R.string.add_emergency_contact)
    }


    private fun buildCreateBtn() : View {
        val view = activity!!.layoutInflater.inflate(R.layout.item_button, null)
        val btn = view.findViewById<EMTextView>(R.id.btn)
        btn.setTextColor(ContextCompat.getColor(context!!, R.color.colorPrimary))
        btn.text = getString(R.string.from_new)
        btn.setOnClickListener {
            DGAUtils.logMixpanelEventForLocation(activity, "Add Emergency Contact (2 of 4): From New")
            val frag = AccountContactEditFragment()
            frag.mode = AccountContactEditFragment.EditMode.Add
            frag.parentFragmentDelegate = accountContactsFragment
            frag.isEmergencyContact = true
            frag.model = AccountContactModel()
            // The new contact is linked to the selected account as an emergency contact. The !!
            // throws if there is no selected account or its csNumber is null; alternateId and name
            // may be null.
            frag.model!!.links.add(AccountContactLink(DGAAppState.selectedAccount?.csNumber!!,
                                                      DGAAppState.selectedAccount?.alternateId,
                                                      DGAAppState.selectedAccount?.name,
                                                      isEmergencyContact = true))
            // This swaps the edit screen into the top container and adds a back-stack entry named
            // after that container's id, so Back returns to the previous screen with the reverse
            // animations.
            activity!!
                .supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right,
                                     R.anim.exit_to_left,
                                     R.anim.enter_from_left,
                                     R.anim.exit_to_right)
                .replace(R.id.topFragmentContainer, frag)
                .addToBackStack(R.id.topFragmentContainer.toString())
                .commit()
            // The sheet is closed only after the transaction has been committed.
            dialog.dismiss()
        }
        return view
    }



    private fun buildSelectExistingBtn() : View {
        val view = activity!!.layoutInflater.inflate(R.layout.item_button, null)
        val btn = view.findViewById<EMTextView>(R.id.btn)
        btn.setTextColor(ContextCompat.getColor(context!!, R.color.colorPrimary))
        btn.text = getString(R.string.from_account_contacts)
        btn.setOnClickListener {
            DGAUtils.logMixpanelEventForLocation(activity, "Add Emergency Contact (2 of 4): From Account Contacts")
            // No new screen is opened here; the existing contacts list handles the choice through
            // its mode change.
            accountContactsFragment.changeContactsMode(AccountContactsFragment.ContactMode.AddEmergencyContact)
            dialog.dismiss()
        }
        return view
    }

}
