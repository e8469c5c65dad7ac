/*
 * Holds the app's shared, process-wide session state in a companion object. That state covers the
 * logged-in user, the web session, account details, the selected account, the environment and mode
 * flags, environment-dependent portal addresses and generated demo contacts. Permission checks
 * read selectedAccount. Admin mode bypasses them all. A single DGAAppState instance is reached
 * through the get operator, which attaches a Context to it. The instance methods then mirror
 * session and user values between the companion fields and DGAPrefs storage. For that reason
 * get(context) must be called before any instance method, since each of them dereferences context.
 */
package com.galrilix.mobileapp.comms

import android.content.Context

import com.galrilix.mobileapp.models.AccountContactLink
import com.galrilix.mobileapp.models.AccountContactModel
import com.galrilix.mobileapp.models.AccountModel
import com.galrilix.mobileapp.models.ContactPhoneModel
import com.galrilix.mobileapp.models.WebSession
import com.galrilix.mobileapp.models.cells.UserAccountModel
import com.galrilix.mobileapp.models.enums.AuthIdType
import com.galrilix.mobileapp.models.enums.ContactRelationship
import com.galrilix.mobileapp.models.enums.PhoneType
import com.galrilix.mobileapp.models.enums.VerifyType
import com.galrilix.mobileapp.models.res.UserRes
import com.fenlavo.emoba.models.enums.ApplicationEnv
import com.fenlavo.emoba.models.enums.ApplicationMode

class DGAAppState {

    companion object {
        var accounts: List<UserAccountModel> = arrayListOf()

        /**
         * One index selects from both predefined lists, so the two lists must stay the same length
         * and in matching order.
         */
        private val predefSelectedIdx = 0

        private val predefUsernames: List<String> = listOf(
                "rparker@example.com"
        )


        private val predefPasswords: List<String> = listOf(
                "<password>"
        )

        var AppMode: ApplicationMode = ApplicationMode.NORMAL
        /**
         * capitalize turns "production" into "Production", which valueOf resolves to
         * ApplicationEnv.Production. A name with no matching constant would throw at class
         * initialisation.
         */
        var AppEnv = ApplicationEnv.valueOf("production".capitalize())

        var preloadCredentials: Boolean = false
        val inDemoMode: Boolean = false
        val inAdminMode: Boolean = false

        /**
         * Returns false when there is no selected account, when it has no permissions map or when
         * the key is absent. Any stored Boolean is returned as it is.
         */
        fun hasPermissions(permissionType: String): Boolean {
            if (inAdminMode) {
                return true
            }
            return selectedAccount?.permissions?.get(permissionType) ?: false
        }

        /**
         * Only an exact match of the selected account's authId against the fixed code returns
         * true. A missing account or a null authId gives false.
         */
        fun isAuthorizedUser(): Boolean {
            if (inAdminMode) {
                return true
            }
            val authId = selectedAccount?.authId
            return if (authId != null) {
                authId == "DAIT"
            } else {
                false
            }
        }

        var serviceURLDev: String = "apps171.alarm-service.example"
        var serviceURLProd: String = "apps.alarm-service.example"

        /**
         * Production gets its own address. Development and any other environment share the
         * development address, and getSignUpURL follows the same rule.
         */
        fun getForgotPasswordURL(): String {
            when (AppEnv) {
                ApplicationEnv.Development -> return "https://beta171.portal.example/recover/"
                ApplicationEnv.Production -> return "https://connect.portal.example/recover/"
                else -> return "https://beta171.portal.example/recover/"
            }
        }

        fun getSignUpURL(): String {
            when (AppEnv) {
                ApplicationEnv.Development -> return "https://beta171.portal.example/signup/"
                ApplicationEnv.Production -> return "https://enroll.portal.example/signup/"
                else -> return "https://beta171.portal.example/signup/"
            }
        }

        fun getPredefUsername(): String {
            return predefUsernames[predefSelectedIdx]
        }

        fun getPredefPassword(): String {
            return predefPasswords[predefSelectedIdx]
        }

        /**
         * Builds 13 contacts. The first nine have a single work number, two phones and no links.
         * The last four vary the email list, the emergency links and the one-phone flag.
         */
        fun getDemoContacts(): List<AccountContactModel> {
            var contacts: MutableList<AccountContactModel> = arrayListOf()

            contacts.add(createDemoContact("Alex", "Morgan", "(555) 010-0001"))
            contacts.add(createDemoContact("Sam", "Taylor", "(555) 010-0001"))
            contacts.add(createDemoContact("Jordan", "Lee", "(555) 010-0001"))
            contacts.add(createDemoContact("Casey", "Lee", "(555) 010-0001"))
            contacts.add(createDemoContact("Robin", "Parker", "(555) 010-0001"))
            contacts.add(createDemoContact("Jamie", "Reed", "(555) 010-0001"))
            contacts.add(createDemoContact("Chris", "Bennett", "(555) 010-0001"))
            contacts.add(createDemoContact("Dana", "Hayes", "(555) 010-0001"))
            contacts.add(createDemoContact("Drew", "Collins", "(555) 010-0001"))

            contacts.add(createDemoContact("Pat", "Quinn", "(555) 010-0002", arrayListOf("pat.quinn@example.com"), true, false))
            contacts.add(createDemoContact("Riley", "Brooks", "(555) 010-0002", arrayListOf("rbrooks@example.com"), true, true))
            contacts.add(createDemoContact("Kim", "Foster", "(555) 010-0002", arrayListOf("rbrooks@example.com", "kim@example.com"), false, false))
            contacts.add(createDemoContact("Jesse", "Grant", "(555) 010-0002", arrayListOf("jgrant@example.com"), true, true))
            return contacts
        }

        /**
         * The counter is never reset, so ids keep growing across calls. A first getDemoContacts
         * call assigns "0" to "12", and a second call assigns "13" to "25".
         */
        var idx = 0
        private fun createDemoContact(firstName: String, lastName: String, phoneNo: String, emails: List<String> = arrayListOf(), isEmergencyContact: Boolean = false, onePhone: Boolean = false): AccountContactModel {
            var obj: AccountContactModel = AccountContactModel()
            obj.id = idx.toString()
            obj.firstName = firstName
            obj.lastName = lastName
            obj.sequenceNo = 1
            obj.passcode = ""
            obj.verifyType = VerifyType.before

            // phones
            obj.phones = arrayListOf()
            // The phones list mixes entry kinds. The work number comes first and is flagged true.
            // A cell number follows unless onePhone is set. Then comes one email-typed entry per
            // address, each with an empty number. For example, two emails with onePhone false give
            // four entries.
            obj.phones!!.add(ContactPhoneModel(1, phoneNo, "", PhoneType.work, true))
            if (onePhone == false) {
                obj.phones!!.add(ContactPhoneModel(1, "(555) 010-0003", "", PhoneType.cell, false))
            }

            // emails if any
            if (emails.isNotEmpty()) {
                for (email in emails) {
                    obj.phones!!.add(ContactPhoneModel(1, "", email, PhoneType.email, false))
                }
            }

            // emergency contact links
            if (isEmergencyContact) {
                // Only emergency contacts get links. Other contacts leave links at whatever
                // AccountContactModel defaults to.
                var link1 = AccountContactLink("77123", "3452", "Main Office", true)
                var link2 = AccountContactLink("77124", "234235", "West Office", true)
                obj.links = arrayListOf(link1, link2)
            }

            obj.relationship = ContactRelationship.owner
            obj.authId = AuthIdType.authorizedToModify
            obj.keyholder = true
            idx++
            return obj
        }

        var instance: DGAAppState = DGAAppState()

        var session: WebSession? = null
        var currUser: UserRes? = null
        var accountDetail: AccountModel? = null

        var selectedAccount: UserAccountModel? = null
        var pendingAccountDetailReload: Boolean = false

        /**
         * Supports DGAAppState[context]. Each call replaces the shared instance's context, so the
         * latest caller's Context is the one the instance methods use.
         */
        operator fun get(context: Context): DGAAppState {
            this.instance.context = context
            return this.instance
        }
    }

    class SignupData(
            var contactString: String,
            var vCode: String,
            var tempPassword: String
    )

    var context: Context? = null
    /**
     * signupData lives on the shared instance, so it persists across get calls until replaced.
     */
    var signupData: SignupData? = null

    fun saveWebSession(session: WebSession) {
        // The session is written both to the companion field and to DGAPrefs, so it survives a
        // process restart.
        DGAAppState.session = session
        DGAPrefs.get(context!!).setWebSession(session)
    }

    fun getWebSession(): WebSession? {
        // Always reloads from DGAPrefs and overwrites the in-memory session, even when a session
        // is already held.
        session = DGAPrefs.get(context!!).getWebSession()
        return session
    }

    fun saveUser(userModel: UserRes) {
        currUser = userModel
        DGAPrefs.get(context!!).setUser(userModel)
    }

    /**
     * Returns nothing and only refreshes currUser from DGAPrefs.
     */
    fun getUser() {
        currUser = DGAPrefs.get(context!!).getUser()
    }

    fun logout() {
        // Clears the stored logged-in flag and the data service cache.
        DGAPrefs.get(context!!).setLoggedIn(false)
        DGADataService.instance.clearCache()
    }
}
