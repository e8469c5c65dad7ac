/*
 * Shows a bottom sheet with one button per entry in phones, each labelled with the number's type
 * and value, plus a title and a cancel control that dismisses the sheet. phones and titleText must
 * be set before setupDialog runs, because it reads them only once. Tapping a button passes its
 * number to EMIntentUtils.showPhone.
 */
package com.galrilix.mobileapp.fragments

import android.annotation.SuppressLint
import android.app.Dialog
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.LinearLayout

import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.models.ContactPhoneModel
import com.fenlavo.emoba.utils.EMIntentUtils
import com.fenlavo.emoba.widgets.controls.EMTextView

class PhoneSelectSheetDialogFragment : BottomSheetDialogFragment() {

    var phones: List<ContactPhoneModel> = ArrayList()

    var titleText = ""

    @SuppressLint("RestrictedApi")
    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)

        val contentView = View.inflate(context, R.layout.bottom_sheet_phone_select, null)
        dialog.setContentView(contentView)

        val layout = contentView.findViewById<LinearLayout>(R.id.btnContainerView)
        val cancelView = contentView.findViewById<EMTextView>(R.id.btnCancel)
        val titleView = contentView.findViewById<EMTextView>(R.id.txtTitle)

        layout.removeAllViews()

        phones.forEach {
            layout.addView(buildPhoneBtn(it))
        }

        cancelView.setOnClickListener { dialog.dismiss() }

        // An empty title falls back to the string resource, and the fallback is stored back in
        // titleText.
        if (titleText == "") {
            titleText = getString(R.string.select_number_txt)
        }

        titleView.text = titleText
    }

    private fun buildPhoneBtn(phone: ContactPhoneModel): View {
        val view = activity!!.layoutInflater.inflate(R.layout.item_button, null)

        val btnView = view.findViewById<EMTextView>(R.id.btn)

        btnView.setTextColor(ContextCompat.getColor(context!!, R.color.colorPrimary))
        // If displayText() returns "Mobile" and the number is "0123", the button reads "Mobile:
        // 0123".
        btnView.text = "${phone.phoneType.displayText()}: ${phone.phoneNumber}"

        // This listener does not dismiss the sheet.
        btnView.setOnClickListener {
            EMIntentUtils.showPhone(activity!!.applicationContext, phone.phoneNumber)
        }

        return view
    }
}
