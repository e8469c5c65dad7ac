/*
 * Collects stateless helpers used across screens: sending Mixpanel analytics events, opening
 * phone, email and V-Code dialogs, validating and masking user input, formatting phone numbers,
 * and building small labels and views. The three event loggers feed into one another. The contact
 * logger adds contact fields and passes them to the location logger. The location logger adds the
 * selected account's fields and passes them to the base logger, which adds the current user's
 * fields and tracks the event. User and account data are read from DGAAppState when each call
 * runs, and the V-Code dialogs need a live Activity that is a DGAActivity.
 */
package com.galrilix.mobileapp.comms

import android.app.Activity
import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.activities.DGAActivity
import com.galrilix.mobileapp.fragments.EmailSelectSheetDialogFragment
import com.galrilix.mobileapp.fragments.PhoneSelectSheetDialogFragment
import com.galrilix.mobileapp.models.AccountContactModel
import com.galrilix.mobileapp.models.ContactEmailModel
import com.galrilix.mobileapp.models.ContactPhoneModel
import com.galrilix.mobileapp.models.SystemModel
import com.galrilix.mobileapp.models.res.UserRes
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.utils.EMDrawingUtils
import com.fenlavo.emoba.utils.EMIntentUtils
import com.fenlavo.emoba.widgets.controls.EMEditText
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import org.json.JSONException
import org.json.JSONObject
import java.util.Date

/**
 * Every helper sits in the companion object, so callers use DGAUtils.name without creating an
 * instance.
 */
class DGAUtils {
    companion object {
        /**
         * Builds properties from whichever of the current user's id, username, first, last, email
         * and phone are non-null. It then merges data over them and tracks the event. Nothing is
         * sent, and no error is raised, when activity is not a DGAActivity or its mixpanel is
         * null.
         */
        fun logMixpanelEvent(activity: Activity?, eventName: String, data: JSONObject? = null){
            val props = JSONObject()

            if (DGAAppState.currUser != null) {
                DGAAppState.currUser?.id?.let{
                    props.put("id", it)
                }

                DGAAppState.currUser?.username?.let{
                    props.put("username", it)
                }

                DGAAppState.currUser?.first?.let{
                    props.put("first", it)
                }

                DGAAppState.currUser?.last?.let{
                    props.put("last", it)
                }

                DGAAppState.currUser?.email?.let{
                    props.put("email", it)
                }

                DGAAppState.currUser?.phone?.let{
                    props.put("phone", it)
                }
            }

            if(data != null){
                val tmpObj = JSONObject()
                // Props are copied before data, and later puts replace earlier keys. So if data
                // carries "email", the caller's value replaces the user's email.
                val toMerge = mutableListOf(props, data)
                for (m in toMerge) {
                    val keys = m.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val value = m.get(key)
                        tmpObj.put(key, value)
                    }
                }
                (activity as? DGAActivity)?.mixpanel?.track(eventName, tmpObj)
            }else{
                (activity as? DGAActivity)?.mixpanel?.track(eventName, props)
            }
        }

        /**
         * Adds the selected account's csNumber and alternateId as location_cs_no and
         * location_alt_id, merges data over them, then hands the result to logMixpanelEvent. That
         * call merges it over the user fields, so caller data wins at both stages.
         */
        fun logMixpanelEventForLocation(activity: Activity?, eventName: String, data: JSONObject? = null){
            val props = JSONObject()

            if (DGAAppState.selectedAccount != null) {
                DGAAppState.selectedAccount?.csNumber?.let{
                    props.put("location_cs_no", it)
                }

                DGAAppState.selectedAccount?.alternateId?.let{
                    props.put("location_alt_id", it)
                }
            }

            if(data != null){
                val tmpObj = JSONObject()
                val toMerge = mutableListOf(props, data)
                for (m in toMerge) {
                    val keys = m.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val value = m.get(key)
                        tmpObj.put(key, value)
                    }
                }
                logMixpanelEvent(activity, eventName, tmpObj)
            }else{
                logMixpanelEvent(activity, eventName, props)
            }
        }

        /**
         * Puts the contact's id, first and last name, merges data over them, and passes the result
         * to the location logger. One call therefore tracks a single event with contact, location
         * and user properties together.
         */
        fun logMixpanelEventForContacts(activity: Activity, eventName: String, contact: AccountContactModel, data: JSONObject? = null){
            val props = JSONObject()

            props.put("contact_id", contact.id)
            props.put("contact_first_name", contact.firstName)
            props.put("contact_last_name", contact.lastName)

            if(data != null){
                val tmpObj = JSONObject()
                val toMerge = mutableListOf(props, data)
                for (m in toMerge) {
                    val keys = m.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val value = m.get(key)
                        tmpObj.put(key, value)
                    }
                }
                logMixpanelEventForLocation(activity, eventName, tmpObj)
            }else{
                logMixpanelEventForLocation(activity, eventName, props)
            }
        }

        /**
         * Does nothing without a current user. Otherwise it collects the profile's first name,
         * last name and email when present. It then calls alias with the user id and a null
         * original, identifies the people profile with the current distinct id, and finally sets
         * the properties on that profile.
         */
        @Throws(JSONException::class)
        fun setupMixpanelUserProfile(activity: DGAActivity){
            val props = JSONObject()

            if(DGAAppState.currUser != null) {
                DGAAppState.currUser?.first?.let {
                    props.put("\$first_name", it)
                }

                DGAAppState.currUser?.last?.let {
                    props.put("\$last_name", it)
                }

                DGAAppState.currUser?.email?.let {
                    props.put("\$email", it)
                }

                // Date() is the moment this method runs, so each call sets $created to the current
                // time again.
                props.put("\$created", Date())

                activity.mixpanel?.alias(DGAAppState.currUser?.id, null)
                activity.mixpanel?.people?.identify(activity.mixpanel?.distinctId)
                activity.mixpanel?.people?.set(props)
            }
        }

        /**
         * Reads value as hours times 100 plus minutes, then multiplies the total minutes by 60.
         * For example, 1330 gives (13*60 + 30) * 60 = 48600.0. Integer division drops any
         * fraction, and minute digits above 59 are added as they are.
         */
        fun getTimeInterval(value: Int): Double {
            return ((value / 100 * 60) + (value % 100)) * 60.0
        }

        /**
         * Refreshes the people profile first, so the profile is identified before the login event
         * is tracked. logMixpanelEvent adds the current user's fields on its own.
         */
        fun sendUserToMixPanel(activity: DGAActivity, user: UserRes){

            val props = JSONObject()

            if (DGAAppState.currUser != null) {
                DGAAppState.currUser?.id?.let {
                    props.put("id", it)
                }

                DGAAppState.currUser?.username?.let {
                    props.put("username", it)
                }

                DGAAppState.currUser?.first?.let {
                    props.put("first", it)
                }

                DGAAppState.currUser?.last?.let {
                    props.put("last", it)
                }

                DGAAppState.currUser?.email?.let {
                    props.put("email", it)
                }

                DGAAppState.currUser?.phone?.let {
                    props.put("phone", it)
                }
            }

            setupMixpanelUserProfile(activity)
            logMixpanelEvent(activity, "Action : Login")

        }

        /**
         * More than one phone opens a bottom sheet to choose from. Exactly one phone goes straight
         * to EMIntentUtils.showPhone with the application context. An empty list shows a "No
         * Phones" modal with an empty message.
         */
        fun handlePhoneAction(activity: AppCompatActivity, phones: List<ContactPhoneModel>) {
            if (phones.size > 1) {
                val bottomSheetFragment = PhoneSelectSheetDialogFragment()
                bottomSheetFragment.phones = phones
                bottomSheetFragment.titleText = activity.getString(R.string.select_number_txt)
                bottomSheetFragment.show(activity.supportFragmentManager, bottomSheetFragment.tag)
            } else if (phones.size > 0) {
                EMIntentUtils.showPhone(activity.applicationContext, phones[0].phoneNumber)
            } else {
                showModal(activity, "No Phones", "")
            }
        }

        /**
         * Follows the same three cases as handlePhoneAction, with emails. With no emails it builds
         * the alert here, and its Ok button does nothing beyond closing the dialog.
         */
        fun handleEmailAction(activity: AppCompatActivity, emails: List<ContactEmailModel>) {
            if (emails.size > 1) {
                val bottomSheetFragment = EmailSelectSheetDialogFragment()
                bottomSheetFragment.emails = emails
                bottomSheetFragment.titleText = activity.getString(R.string.select_email_txt)
                bottomSheetFragment.show(activity.supportFragmentManager, bottomSheetFragment.tag)
            } else if (emails.size > 0) {
                EMIntentUtils.showEmail(
                    activity.applicationContext,
                    "",
                    "",
                    emails.first().email
                )
            } else {
                AlertDialog.Builder(activity)
                    .setTitle("")
                    .setMessage("Contact has no email accounts to send to.")
                    .setPositiveButton(
                        "Ok"
                    ) { dialog, which -> }
                    .show()
            }
        }

        /**
         * Returns true only when every character is a digit exactly one above the one before it.
         * For example, "1234" is true, while "1243" and "4321" are false, since only ascending
         * steps count. Empty or one-character input never reaches the comparison, so it returns
         * true, even for a lone letter.
         */
        fun isConsecutive(password: String): Boolean {
            var prevChar: Char? = null
            var sequenceBroken = false
            for (ch in password) {
                if (prevChar != null) {
                    // prevChar + 1 is the next character code. The isDigit checks stop '9'
                    // followed by ':' from matching, so there is no wrap from 9 to 0.
                    if (!(ch.isDigit() && prevChar.isDigit() && ch == prevChar + 1)) {
                        sequenceBroken = true
                    }
                }
                prevChar = ch
            }
            return !sequenceBroken;
        }

        fun obfuscateEmail(email: String): String {
            val emailSplit = email.split("@")
            val usernameSplit = emailSplit[0]
            var username = ""
            for ((index, c) in usernameSplit.withIndex()) {
                if (index > 2)
                    username += "•"
                else
                    username += c
            }
            val domainSplit = emailSplit[1].split(".")
            val domainFirst = domainSplit[0]
            // domain starts out holding the masked local part and "@", so it builds up the whole
            // result.
            var domain = "$username@"
            for ((index, c) in domainFirst.withIndex()) {
                if (index > 0)
                    domain += "•"
                else
                    domain += c
            }
            domain += ".${domainSplit[1]}"

            return domain
        }

        /**
         * Strips every non-digit, then replaces each digit before the last four with a bullet. For
         * example, "(555) 123-4567" has 10 digits, so indices 0 to 5 are masked, giving
         * "••••••4567". Input with four or fewer digits comes back unmasked.
         */
        fun obfuscatePhone(phone: String): String {
            var tempPhone = phone.replace("[^0-9]".toRegex(), "")
            var phoneObfuscated = ""
            for ((index, c) in tempPhone.withIndex()) {
                if (index < tempPhone.length - 1 - 3)
                    phoneObfuscated += "•"
                else
                    phoneObfuscated += c
            }

            return phoneObfuscated
        }

        /**
         * Null returns an empty string rather than null. A number without a country code is read
         * as a US number and printed in national style, for example "5551234567" becomes "(555)
         * 123-4567". If parsing fails, the exception goes to stderr and the input is returned
         * unchanged.
         */
        fun formatPhoneNo(phoneNumber: String?): String? {

            if(phoneNumber == null){
                return ""
            }

            val phoneUtil = PhoneNumberUtil.getInstance()
            try {
                val tmpNumber = phoneUtil.parse(
                    phoneNumber,
                    "US"
                )

                return phoneUtil.format(
                    tmpNumber,
                    PhoneNumberUtil.PhoneNumberFormat.NATIONAL
                )

            } catch (e: NumberParseException) {
                System.err.println("NumberParseException was thrown: " + e.toString())
            }
            return phoneNumber
        }

        /**
         * Removes only parentheses, hyphens and spaces. So "(555) 123-4567" becomes "5551234567",
         * while characters such as "+" or "." stay. Null returns an empty string.
         */
        fun stripPhone(phoneNumber: String?): String? {
            if(phoneNumber == null){
                return ""
            }

            return phoneNumber
                .replace("(", "")
                .replace(")", "")
                .replace("-", "")
                .replace(" ", "")
        }

        /**
         * Shows a non-cancelable dialog with the V-Code input. On Ok with text, DGADataService
         * checks the code. Success calls endAnimation and then successCallback with the code;
         * failure calls endAnimation and then shows an error modal. Empty input ends the animation
         * and shows an error. Cancel passes "Cancel" to endAnimation, while every other path
         * passes null, so callers can tell the two apart.
         */
        fun verifyVCode(activity: Activity, title: String, successCallback: Callback, endAnimation: Callback? = null) {
            val view = activity.layoutInflater.inflate(R.layout.input_vcode, null)

            val etVCode = view.findViewById<EMEditText>(R.id.etVCode)

            val dialog = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage("Please enter V-Code.")
                .setCancelable(false)
                .setView(view)
                .setPositiveButton("Ok") { dialog, which ->
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(etVCode.windowToken, 0)

                    val vCode = view.findViewById<EMEditText>(R.id.etVCode).`val`()
                    if (vCode.length > 0) {
                        DGADataService.get(activity)
                            .verifyVcode(vCode,
                                object : Callback{
                                    override fun callback(o: Any?) {
                                        // endAnimation runs before successCallback, so any
                                        // in-progress indicator stops before the caller continues
                                        // with the verified code.
                                        endAnimation?.callback(null)
                                        successCallback.callback(vCode)
                                    }
                                },
                                object : Callback{
                                    override fun callback(o: Any?) {
                                        endAnimation?.callback(null)
                                        showModal(activity,
                                                "Verification Error",
                                                "Please ensure you have entered the correct V-Code")
                                    }

                                })
                    } else {
                        endAnimation?.callback(null)
                        showModal(activity, "Error!", "Please enter V-Code")
                    }
                }
                .setNegativeButton("Cancel") { _, _ ->
                    endAnimation?.callback("Cancel")
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(etVCode.windowToken, 0)
                }
                .show()

            val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Forces the keyboard open as the dialog appears. A forced keyboard stays up until it
            // is hidden in code, which is why the Ok, Cancel and Done paths each call
            // hideSoftInputFromWindow.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)

            // request focus on edit text
            etVCode.requestFocus()

            // Done clicks the positive button in code, so it runs exactly the same Ok path as a
            // tap. The listener returns true for every action id. The cast in this block needs the
            // activity to be a DGAActivity.
            etVCode.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(textView: TextView?, id: Int, keyEvent: KeyEvent?): Boolean {
                    if (id == EditorInfo.IME_ACTION_DONE) {
                        // click Ok button on pressing "Done"
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

                        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(etVCode.windowToken, 0)

                        // hide keyboard
                        (activity as DGAActivity).hideKeyboard(activity)
                    }
                    return true
                }
            })
        }

        /**
         * Shows the same dialog as verifyVCode but skips the server check: non-empty input goes
         * straight to callback, and empty input shows an error. Cancel only hides the keyboard, so
         * the callback is never told that the user backed out.
         */
        fun createVCodePrompt(activity: Activity, title: String, callback: Callback){
            val view = activity.layoutInflater.inflate(R.layout.input_vcode, null)

            val etVCode = view.findViewById<EMEditText>(R.id.etVCode)

            val dialog = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage("Please enter V-Code.")
                .setCancelable(false)
                .setView(view)
                .setPositiveButton("Ok") { dialog, which ->
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(etVCode.windowToken, 0)

                    val vCode = view.findViewById<EMEditText>(R.id.etVCode).`val`()
                    if (vCode.length > 0) {
                        callback.callback(vCode)
                    } else {
                        showModal(activity, "Error!", "Please enter V-Code")
                    }
                }
                .setNegativeButton("Cancel") { _, _ ->
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(etVCode.windowToken, 0)
                }
                .show()

            val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)

            etVCode.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(textView: TextView?, id: Int, keyEvent: KeyEvent?): Boolean {
                    if (id == EditorInfo.IME_ACTION_DONE) {
                        // click Ok button on pressing "Done"
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

                        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(etVCode.windowToken, 0)

                        // hide keyboard
                        (activity as DGAActivity).hideKeyboard(activity)
                    }
                    return true
                }
            })
        }

        /**
         * Returns an empty list when the code passes, or else one message for each failed rule.
         * Three rules apply: the length must be 6 to 10, the code must not be a run of steps of
         * one, and it must not be one block repeated.
         */
        fun validateVCode(vcode: String): MutableList<String> {
            var errors = arrayListOf<String>()
            var isValid = true

            // - vcode must be between 6 to 10 digits long
            if (vcode.length in 6..10) {
                isValid = true
            } else {
                isValid = false
                errors.add("V code needs to be 6 to 10 digits long")
            }

            // - vcode cannot be sequential characters
            loop@ for (i in 1 until vcode.toCharArray().count()) {
                val previous = vcode.toCharArray()[i - 1].toInt()
                val current = vcode.toCharArray()[i]

                if ((previous + 1).toChar() == current || (previous - 1).toChar() == current) {
                    // It only counts as an error when the run of steps reaches the last character.
                    // For example, "123457" passes because the run breaks at 5 to 7.
                    if (i == vcode.count() - 1) {
                        isValid = false
                        errors.add("V-Code cannot be sequential characters (ie: 1234 or 4321)")
                        break@loop
                    }
                } else {
                    break@loop
                }
            }

            var hasRepeat = false

            // - vcode cannot be repeating characters
            loop@ for (index in 0..(vcode.length / 2 - 1)) {
                var sequence = vcode.substring(0,index+1)
                var seqCheck = vcode.length - sequence.length;

                // i equals seqCheck only when the length is a multiple of the block size. So
                // "4848484", with length 7, is never flagged, while "12341234" with block "1234"
                // reaches i = 4 = seqCheck and is flagged.
                for (i in sequence.length..seqCheck step sequence.length) {
                    if (vcode.substring(i, i + sequence.length) == sequence) {
                        if (i == seqCheck) {
                            hasRepeat = true;
                            break@loop
                        }
                    } else {
                        break;
                    }
                }
            }

            if (hasRepeat) {
                isValid = false
                errors.add("V-Code cannot be repeating characters (ie: 111111, 484848 or 12341234)")
            }

            return if (isValid) { arrayListOf<String>() } else { errors }
        }

        /**
         * A Callback given as the fourth argument can only bind here, because the other overload
         * expects the button text in that position.
         */
        fun showModal(activity: Activity, title: String, msg: String, action: Callback? = null): AlertDialog {
            return showModal(activity, title, msg, "Ok", action)
        }

        /**
         * The dialog is non-cancelable, so it closes only through the button, which then calls
         * action with null. The shown dialog is returned so callers can dismiss it themselves.
         */
        fun showModal(activity: Activity, title: String, msg: String, okBtnTxt: String? = "Ok", action: Callback? = null): AlertDialog {
            return AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(okBtnTxt) { _, _ ->
                    action?.callback(null)
                }
                .show()
        }

        /**
         * Null counts as ignored. Otherwise the match is case-sensitive and anywhere in the
         * string, so "ABCCTV1" matches through "CCTV", while "cctv" does not.
         */
        fun isIgnoredSystem(csNo: String?): Boolean {
            if(csNo == null){
                return true
            }

            val terminologies = mutableListOf(
                "CCTV",
                "INT",
                "CDK",
                "CRD",
                "CRP",
                "ELV"
            )

            for(t in terminologies){
                if(csNo.contains(t)){
                    return true
                }
            }

            return false
        }

        /**
         * Cuts the text to length characters and appends "...", so the result can be length + 3
         * long. For example, ("Intrusion System", 11) gives "Intrusion S...". Text at or under
         * length comes back unchanged, and a negative length throws from substring.
         */
        fun ellipsize(text: String, length: Int): String {
            var str = text
            if (str.length > length) {
                str = str.substring(0, length)
                str += "..."
            }

            return str
        }

        /**
         * With both fields set, the label is the description cut to 11 characters plus " #" and
         * cs_no. With only cs_no, "Intrusion System" is used, giving "Intrusion S... #" followed
         * by cs_no. With neither, it returns an empty string, never null.
         */
        fun getDropdownLabel(system: SystemModel): String? {
            var label = ""
            if (system.descr != null && system.cs_no != null) {
                label = ellipsize(system.descr!!, 11) + " #${system.cs_no}"
            } else if (system.cs_no != null) {
                label = ellipsize("Intrusion System", 11) + " #${system.cs_no}"
            } else if (system.descr != null) {
                label = ellipsize(system.descr!!, 11)
            }

            return label
        }

        /**
         * Builds a full-width view 1dp tall with 10dp above and below, colored separator_color.
         * The params are LinearLayout.LayoutParams, so those margins take effect when the parent
         * is a LinearLayout.
         */
        fun buildSeparator(context: Context): View? {
            var separator = View(context)

            var separatorLayoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                EMDrawingUtils.dpToPx(context, 1)
            )
            separatorLayoutParams.setMargins(
                EMDrawingUtils.dpToPx(context, 0),
                EMDrawingUtils.dpToPx(context, 10),
                EMDrawingUtils.dpToPx(context, 0),
                EMDrawingUtils.dpToPx(context, 10)
            )
            separator.layoutParams = separatorLayoutParams
            separator.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.separator_color
                )
            )

            return separator
        }
    }
}
