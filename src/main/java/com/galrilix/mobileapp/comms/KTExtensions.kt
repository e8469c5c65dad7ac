/*
 * Kotlin helpers used across the app: a lambda hook for text edits, date arithmetic through
 * EMDateUtils, removal of list items while iterating, and a view getter for support fragments.
 */
package com.galrilix.mobileapp.comms

import android.text.Editable
import android.support.v4.app.Fragment
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import com.fenlavo.emoba.utils.EMDateUtils
import java.util.Date

fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            // A null Editable becomes the text "null", because Kotlin's toString on a nullable
            // value never throws.
            afterTextChanged.invoke(editable.toString())
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
}

fun Date.addingTimeInterval(seconds: Int) : Date? {
    return EMDateUtils.dateByAddingSeconds(this, seconds)
}

/**
 * The extension above compiles to the same static JVM signature, so this top-level form needs
 * another JVM name.
 */
@JvmName("addingTimeIntervalTo")
fun addingTimeInterval(date: Date, seconds: Int) : Date? = date.addingTimeInterval(seconds)

fun Date.timeIntervalSince(date: Date) : Long? {
    // The argument is passed first and the receiver second.
    return EMDateUtils.timeIntervalSinceDate(date, this)
}

inline fun <E> MutableList<E>.deleteIf(action : (e : E) -> Boolean) {
    this.listIterator().let {
        // Removing through the iterator avoids the ConcurrentModificationException a for-each loop
        // would throw. Because the function is inline, the lambda may return from its caller.
        while (it.hasNext()) if (action.invoke(it.next())) it.remove()
    }
}

/** The fragment's view, which support-fragment 28 has no requireView() for. */
fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")
