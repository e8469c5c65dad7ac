/*
 * On each resume, sets a toolbar titled Feedback whose single back-arrow tool pops the activity
 * back stack. It then loads the bundled feedback.html asset into the WebView with JavaScript
 * enabled.
 */
package com.galrilix.mobileapp.fragments.accounts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.fragments.base.DGABaseFragment
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.delegates.HandledOnBackPressedListener
import com.fenlavo.emoba.widgets.toolbar.TBOptions
import com.fenlavo.emoba.widgets.toolbar.TBTitleOptions
import com.fenlavo.emoba.widgets.toolbar.TBTool

class FeedbackFragment : DGABaseFragment(), HandledOnBackPressedListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_feedback, container, false)
    }

    override fun onResume() {
        super.onResume()

        // With no delegate the toolbar is left as it was, but the page still loads.
        delegate?.setupToolbar(
            TBOptions(
                listOf(TBTool(TBOptions.ToolType.IconBtn, R.drawable.back_arrow, -1, object : Callback {
                    override fun callback(sender: Any?) {
                        // Pops only the top back stack entry.
                        activity?.supportFragmentManager?.popBackStack()
                    }
                })), listOf(), TBTitleOptions(R.color.white, R.color.colorPrimary, "Feedback")
            )
        )

        // Runs on every resume, so returning to this screen reloads the page from the start.
        view!!.findViewById<WebView>(R.id.webView).loadUrl("file:///android_asset/feedback.html")
        view!!.findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
    }
}
