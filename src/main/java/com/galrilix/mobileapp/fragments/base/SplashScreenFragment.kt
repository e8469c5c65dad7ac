package com.galrilix.mobileapp.fragments.base

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.fragments.security.LoginFragment
import com.fenlavo.emoba.widgets.toolbar.TBOptions
import com.fenlavo.emoba.widgets.toolbar.TBTitleOptions
import com.fenlavo.emoba.widgets.toolbar.TBTool

class SplashScreenFragment : DGABaseFragment() {

    private val SPLASH_DELAY: Float = 0.6f // Used in seconds

    /**
     * Create the view as usual
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_splash_screen, container, false)
    }

    /**
     * View has now been created, we run a short delay before moving to next screen
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Handler() binds to the looper of the calling thread, the main thread here, so run()
        // executes on the UI thread.
        val handler = Handler()
        // Delay is 0.6 s × 1000 = 600 ms.
        handler.postDelayed(object: Runnable {
            override fun run() {
                // With no delegate the runnable does nothing, so the splash screen stays.
                delegate?.requestFragmentChange(LoginFragment())
            }
        }, (SPLASH_DELAY * 1000).toLong())

    }

    override fun onResume() {
        super.onResume()
        // Setup toolbar with no content
        delegate?.setupToolbar(TBOptions(listOf<TBTool>(), listOf<TBTool>(), TBTitleOptions(R.color.white, R.color.colorPrimary, "")))
    }

}
