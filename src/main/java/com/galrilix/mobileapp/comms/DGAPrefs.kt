/*
 * Keeps the session's state in shared preferences through EMPrefs: the logged-in flag, the user
 * record, the token, a web session, and a list of user ids that have two-factor set up. Values go
 * in and out by key through setObject and getObject. addUser2FA reads the stored user, so setUser
 * must run before it. clearLS clears the login data but keeps the two-factor list, so that list
 * outlives a logout. One instance is shared through get().
 */
package com.galrilix.mobileapp.comms

import android.content.Context
import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.models.User2FAList
import com.galrilix.mobileapp.models.WebSession
import com.galrilix.mobileapp.models.res.UserRes
import com.fenlavo.emoba.utils.EMPrefs

class DGAPrefs (context: Context) : EMPrefs(context) {
    val LOGGED_IN = "loggedIn"
    val USER = "user"
    val USER_2FA_LIST = "user2FAList"
    val SESSION_TOKEN = "sessionToken"
    val WEB_SESSION = "webSession"

    init {
        // Chooses the preference store by a string resource, before any getter or setter runs.
        prefKey = context.getString(R.string.shared_preference_key)
    }

    fun setLoggedIn(loggedIn: Boolean) {
        setObject(LOGGED_IN, loggedIn)
    }

    fun checkLoggedIn() : Boolean {
        // The plain as casts require a stored value of the right type, which getUser and getToken
        // also expect; getWebSession uses as? and gives null instead.
        return getObject(Boolean::class.javaObjectType, LOGGED_IN) as Boolean
    }

    fun addUser2FA() {
        // Depends on setUser having stored a user first.
        val userId: String = getUser().id
        val user2FA = this.user2FA

        if (user2FA == null) {
            val userList: MutableList<String> = ArrayList()
            userList.add(userId)
            setObject(this.USER_2FA_LIST, User2FAList(userList))
        } else {
            if (!user2FA.userList.contains(userId)) {
                // Builds a new list with the id added instead of changing the stored one, and
                // skips ids already present, so none appear twice.
                setObject(this.USER_2FA_LIST, User2FAList(user2FA.userList + userId))
            }
        }
    }

    private val user2FA: User2FAList?
        get() = getObject(User2FAList::class.java, USER_2FA_LIST) as? User2FAList

    fun isUser2FAEnabled(userId: String): Boolean {
        val user2FA = this.user2FA
        if (user2FA != null) {
            return user2FA.userList.contains(userId)
        }
        return false
    }

    fun setUser(user : UserRes) {
        setObject(USER, user)
    }

    fun getUser() : UserRes {
        return getObject(UserRes::class.java, USER) as UserRes
    }

    fun setToken(token: String) {
        setObject(SESSION_TOKEN, token)
    }

    fun getToken() : String {
        return getObject(String::class.java, SESSION_TOKEN) as String
    }

    fun setWebSession(session: WebSession) {
        setObject(WEB_SESSION, session)
    }

    fun getWebSession(): WebSession? {
        return getObject(WebSession::class.java, WEB_SESSION) as? WebSession
    }

    /**
     * USER_2FA_LIST is left out on purpose in effect: the two-factor flags survive, so
     * isUser2FAEnabled still answers for users who log in again.
     */
    fun clearLS() {
        clearObjectForKey(LOGGED_IN)
        clearObjectForKey(USER)
        clearObjectForKey(SESSION_TOKEN)
        clearObjectForKey(WEB_SESSION)
    }

    companion object {
        private var instance : DGAPrefs? = null
        fun get(context: Context) : DGAPrefs {
            if (this.instance == null ) {
                // Only the context from the first call is given to the constructor.
                this.instance = DGAPrefs(context)
            }
            // Runs on every call with the caller's context, not only the first time.
            this.instance?.setupPreferences(context)
            return this.instance!!
        }
    }
}
