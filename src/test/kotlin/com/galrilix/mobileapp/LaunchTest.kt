package com.galrilix.mobileapp

import com.galrilix.mobileapp.comms.DGAPrefs
import com.galrilix.mobileapp.fragments.accounts.AccountsFragment
import com.galrilix.mobileapp.fragments.base.SplashScreenFragment
import com.galrilix.mobileapp.fragments.security.LoginFragment
import com.galrilix.mobileapp.models.res.UserRes
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class LaunchTest : AppTest() {

    @Test
    fun freshInstallShowsSplashThenLogin() {
        launch()
        assertTrue(screen() is SplashScreenFragment)
        waitUntil(what = "the login screen") { screen() is LoginFragment }
        assertTrue(showsText("Sign In"))
    }

    @Test
    fun loggedInLaunchGoesToMyLocations() {
        val prefs = DGAPrefs.get(RuntimeEnvironment.getApplication())
        prefs.setUser(UserRes("1", "jdoe", "Jane", "Doe", "jdoe@example.com", "5550100101"))
        prefs.setLoggedIn(true)
        launch()
        waitUntil(what = "My Locations") { screen() is AccountsFragment }
    }
}
