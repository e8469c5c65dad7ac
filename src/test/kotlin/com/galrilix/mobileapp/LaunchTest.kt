/*
 * Checks what the app shows at launch. A fresh install shows the splash screen first and then the
 * login screen with its Sign In text. A relaunch after sign-in opens My Locations, loads the
 * locations and leaves no dialog shown.
 */
package com.galrilix.mobileapp

import com.galrilix.mobileapp.fragments.accounts.AccountsFragment
import com.galrilix.mobileapp.fragments.base.SplashScreenFragment
import com.galrilix.mobileapp.fragments.security.LoginFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class LaunchTest : AppTest() {

    @Test
    fun freshInstallShowsSplashThenLogin() {
        launch()
        // The splash check runs at once, before any waiting, so the splash must be the first
        // screen shown.
        assertTrue(screen() is SplashScreenFragment)
        waitUntil(what = "the login screen") { screen() is LoginFragment }
        assertTrue(showsText("Sign In"))
    }

    @Test
    fun launchAfterSignInGoesToMyLocations() {
        signIn()
        relaunch()
        waitUntil(what = "My Locations") { screen() is AccountsFragment }
        // Its first call carries the session the sign-in stored, so the locations load.
        waitUntil(what = "the locations") { showsText("Main Office") }
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
    }
}
