/*
 * Shows a bottom sheet with one button per address in emails, under a title, plus a cancel control
 * that dismisses the sheet. Callers must set emails and titleText before the dialog is set up,
 * because setupDialog reads both only once while it builds the content. Tapping an address passes
 * it to EMIntentUtils.showEmail.
 */
package com.galrilix.mobileapp.fragments

import android.annotation.SuppressLint
import android.app.Dialog
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.LinearLayout

import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.models.ContactEmailModel
import com.fenlavo.emoba.utils.EMIntentUtils
import com.fenlavo.emoba.widgets.controls.EMTextView

class EmailSelectSheetDialogFragment : BottomSheetDialogFragment() {

    /**
     * An empty list leaves only the title and the cancel control in the sheet.
     */
    var emails: List<ContactEmailModel> = ArrayList()

    var titleText = ""

    @SuppressLint("RestrictedApi")
    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)

        // Reuses the phone sheet layout, with its title view.
        val contentView = View.inflate(context, R.layout.bottom_sheet_phone_select, null)
        dialog.setContentView(contentView)

        val layout = contentView.findViewById<LinearLayout>(R.id.btnContainerView)
        val cancelView = contentView.findViewById<EMTextView>(R.id.btnCancel)
        val titleView = contentView.findViewById<EMTextView>(R.id.txtTitle)

        // Clears whatever the inflated container already holds, so it contains only the buttons
        // built below.
        layout.removeAllViews()

        emails.forEach {
            layout.addView(buildEmailBtn(it))
        }

        cancelView.setOnClickListener { dialog.dismiss() }

        // The fallback is written back into titleText, so it stays in place if the dialog is set
        // up again.
        if (titleText == "") {
            titleText = getString(R.string.select_email_txt)
        }

        titleView.text = titleText
    }

    private fun buildEmailBtn(email: ContactEmailModel): View {
        val view = activity!!.layoutInflater.inflate(R.layout.item_button, null)!!

        val btnView = view.findViewById<EMTextView>(R.id.btn)

        btnView.setTextColor(ContextCompat.getColor(context!!, R.color.colorPrimary))
        btnView.text = email.email

        btnView.setOnClickListener {
            EMIntentUtils.showEmail(activity!!.applicationContext, "", "", email.email)
        }

        return view
    }
}
