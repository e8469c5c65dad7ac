/*
 * Wraps the REST interface held in api with callback-based methods for password and vcode
 * handling, sign-up, accounts, contacts, schedules, tests, service tickets and event history. Most
 * request methods build an RxJava observer and subscribe the api call on a new thread. They
 * observe on the Android main thread and route each response to successCallback, failureCallback
 * or completeCallback. Errors from the stream pass through handleWebResponseErrors, which logs
 * them and may show a network dialog, before reaching failureCallback. A few reads go through
 * handleCachedRetrieval, which picks cached data or a fresh fetch using the lifetimes from
 * getExpDate. One shared instance, reached through the companion get, holds the context, the api
 * and all caches, so api must be set before any request can run.
 */
package com.galrilix.mobileapp.comms

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log
import com.galrilix.mobileapp.models.AccountContactModel
import com.galrilix.mobileapp.models.ContactListModel
import com.galrilix.mobileapp.models.CurrentScheduleModel
import com.galrilix.mobileapp.models.DGACacheModel
import com.galrilix.mobileapp.models.RecentHistoryModel
import com.galrilix.mobileapp.models.SystemModel
import com.galrilix.mobileapp.models.ZoneModel
import com.galrilix.mobileapp.models.cells.AccountSystemModel
import com.galrilix.mobileapp.models.cells.TestModel
import com.galrilix.mobileapp.models.req.ActSearchReq
import com.galrilix.mobileapp.models.req.ArmingHistoryReq
import com.galrilix.mobileapp.models.req.AuthCodeReq
import com.galrilix.mobileapp.models.req.ChangeVCodeReq
import com.galrilix.mobileapp.models.req.CreateContactReq
import com.galrilix.mobileapp.models.req.EditScheduleListReq
import com.galrilix.mobileapp.models.req.EventHistoryDispatchReq
import com.galrilix.mobileapp.models.req.EventHistoryReq
import com.galrilix.mobileapp.models.req.PlaceTestReq
import com.galrilix.mobileapp.models.req.RecoverPasswordReq
import com.galrilix.mobileapp.models.req.SendTempPassReq
import com.galrilix.mobileapp.models.req.ServiceTicketReq
import com.galrilix.mobileapp.models.req.SetPasswordReq
import com.galrilix.mobileapp.models.req.SignupReq
import com.galrilix.mobileapp.models.req.UnlinkContactReq
import com.galrilix.mobileapp.models.req.VCodeReq
import com.galrilix.mobileapp.models.req.VerifyAuthCodeReq
import com.galrilix.mobileapp.models.req.VerifyPassReq
import com.galrilix.mobileapp.models.res.ActSearchRes
import com.galrilix.mobileapp.models.res.ContactMethods
import com.galrilix.mobileapp.models.res.ContactModelRes
import com.galrilix.mobileapp.models.res.EditScheduleRes
import com.galrilix.mobileapp.models.res.ExtendClosingRes
import com.galrilix.mobileapp.models.res.ForgotPasswordRes
import com.galrilix.mobileapp.models.res.GetArmHistoryRes
import com.galrilix.mobileapp.models.res.GetEventHistoryDispatchRes
import com.galrilix.mobileapp.models.res.GetIrregularArmHistoryRes
import com.galrilix.mobileapp.models.res.ServiceTicketRes
import com.galrilix.mobileapp.models.res.ServiceTicketsRes
import com.galrilix.mobileapp.models.res.SignupRes
import com.galrilix.mobileapp.models.res.TestStatusRes
import com.galrilix.mobileapp.models.res.VerifyAuthCodeRes
import com.galrilix.mobileapp.models.res.VerifyTempPasswordRes
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.models.reponse.BaseRes
import com.fenlavo.emoba.utils.EMDateUtils
import com.fenlavo.emoba.widgets.modals.EMDialog
import com.google.gson.Gson
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException
import java.net.UnknownHostException
import java.util.Date

/**
 * Holds the state that every call shares: the last context handed to the companion get, the api
 * interface and the caches. Each get(context) call replaces context on the single instance, so the
 * dialog in handleWebResponseErrors uses whichever context was set most recently.
 */
class DGADataService {

    /**
     * Read only by handleWebResponseErrors and by the Activity check in accountSearch. When a
     * network-unavailable error is handled it must be an Activity, because it is force-cast to
     * Activity there.
     */
    var context : Context? = null
    /**
     * Stays null until something outside sets it. While it is null, each request method that
     * returns Unit does nothing and invokes no callback, because the whole chain short-circuits on
     * api?.
     */
    var api : DGARestService.DGARestApi? = null

    /**
     * Single entry for the account list. getAccounts hands it to handleCachedRetrieval, and
     * clearCache resets it to null.
     */
    var accountsCache : DGACacheModel? = null
     /**
      * Account details keyed by csNo. getAccountDetail writes an entry on each successful fetch,
      * clearAccountDetailCacheForCSNo drops one entry, and clearCache drops them all by swapping
      * in a new map.
      */
     var accountDetailCache : MutableMap<String, DGACacheModel> = mutableMapOf()
     /**
      * Contact lists keyed by csNo, read by getContacts. clearCache replaces the whole map.
      */
     var contactsCache : MutableMap<String, DGACacheModel> = mutableMapOf()
    /**
     * Written only by getProblemCodes and not touched by clearCache.
     */
    var problemsCache : DGACacheModel? = null
    /**
     * Cache lifetimes in seconds, which getExpDate turns into expiry dates. The account list and
     * each account detail last 30 s, contacts last 60 s, and problem codes last 86400 s (24 × 60 ×
     * 60, one day).
     */
    val CACHE_TIME_ACCOUNTS = 30 // seconds
    val CACHE_TIME_ACCOUNT_DETAIL = 30
    val CACHE_TIME_CONTACTS = 60 * 1
    val CACHE_TIME_PROBLEMS = 86400

    /**
     * Process-wide singleton. DGADataService[ctx] goes through the operator get, which stores ctx
     * on the shared instance before returning it, so every caller shares the same caches and api
     * reference.
     */
    companion object {
        var instance = DGADataService()
        operator fun get(context: Context) : DGADataService {
            instance.context = context
            return instance
        }
    }
    /**
     * Selects which lifetime getExpDate applies.
     */
    enum class CacheType {
        accounts,
        accountDetail,
        contacts,
        problems
    }

     /**
      * Computes the expiry as now plus the lifetime for the type. For example, accountDetail
      * stored at 12:00:00 expires at 12:00:30, while problems stored at the same moment expire one
      * day later. It is called inside the success handlers when a fresh response is stored, so the
      * lifetime counts from receipt, not from the request.
      */
     fun getExpDate(type: CacheType): Date = when (type) {
        CacheType.accounts -> EMDateUtils.dateByAddingSeconds(Date(), CACHE_TIME_ACCOUNTS)
        CacheType.accountDetail -> EMDateUtils.dateByAddingSeconds(Date(), CACHE_TIME_ACCOUNT_DETAIL)
        CacheType.contacts -> EMDateUtils.dateByAddingSeconds(Date(), CACHE_TIME_CONTACTS)
        CacheType.problems -> EMDateUtils.dateByAddingSeconds(Date(), CACHE_TIME_PROBLEMS)
        else -> EMDateUtils.dateByAddingSeconds(Date(), 0)
    }

    /**
     * Runs function, the fresh fetch, when pullToRefresh is true, when there is no entry, when the
     * entry has expired, or when deepCheckCallback returns false. Only a live, accepted entry is
     * served: cacheModel.data goes to successCallback synchronously on the caller's thread. On
     * that path the failure and complete callbacks captured inside function never run, so the
     * caller receives only the success call.
     */
    private fun handleCachedRetrieval(cacheModel: DGACacheModel?, function: () -> Unit, successCallback: Callback?, pullToRefresh: Boolean, deepCheckCallback: (() -> Boolean)? = null) {
        // Pull-to-refresh ignores any stored entry, even a live one.
        if (pullToRefresh) {
            function.invoke()
            return
        }

        if (cacheModel != null) {
            if (!cacheModel.isExpired()) {
                // Defaults to true so that an unexpired entry is served as is when no deep check
                // is supplied. No caller in this class supplies one.
                var validData = true
                if (deepCheckCallback != null) {
                    validData = deepCheckCallback.invoke()
                }

                // Reload from the web when the deep check rejects the cached data
                if (validData) {
                    successCallback?.callback(cacheModel.data)
                } else {
                    function.invoke()
                }
            } else {
                function.invoke()
            }
        } else {
            function.invoke()
        }
    }

    /**
     * Drops the account list, every account detail and every contact list by replacing the maps.
     * problemsCache is left in place, so problem codes stay cached until their one-day expiry. The
     * next request for a cleared entry goes to the network.
     */
    fun clearCache() {
        this.accountsCache = null
        this.accountDetailCache = mutableMapOf()
        this.contactsCache = mutableMapOf()
    }

    /**
     * Looks up a system by system_no in DGAAppState.accountDetail, not in accountDetailCache, and
     * wraps the first match in a new AccountSystemModel. Returns null when no account detail is
     * loaded or nothing matches; further matches are ignored. The systems list must be non-null
     * whenever accountDetail is set, or the !! throws.
     */
    fun getSystem(systemId : String): AccountSystemModel? {
        val accountDetail = DGAAppState.accountDetail
        if (accountDetail != null) {
            val system = accountDetail.systems?.filter { it.system_no == systemId }
            if (system!!.isNotEmpty())
                return AccountSystemModel(system.first())
        }
        return null
    }

    /**
     * Only the stored zone_id is trimmed before comparing, so a stored " 7 " matches "7", but a
     * padded zoneId argument never matches. Returns null if the system or zone is missing. A null
     * zone_id reached before a match throws at the !!.
     */
    fun getZone(systemId : String, zoneId : String): ZoneModel? {
        return this.getSystem(systemId)?.zones?.firstOrNull { it.zone_id!!.trim() == zoneId }
    }

    fun getCurrentTests(callback : Callback) {
        callback.callback(arrayListOf<TestModel>(
                TestModel("123", this.getSystem("88123")!!, "D900009", addingTimeInterval(Date(), -30*60)!!, addingTimeInterval(Date(), 30*60)!!, addingTimeInterval(Date(), 10*60)!!, arrayListOf(), 0),
                TestModel("456", this.getSystem("88123")!!, "D900009", addingTimeInterval(Date(), -10*60)!!, addingTimeInterval(Date(), (2*60*60+15*60+10.871999999999).toInt())!!, addingTimeInterval(Date(), (2*60*60+15*60+10.871999999999).toInt())!!, arrayListOf(), 0),
        ))
    }

    /**
     * Fetches the contact methods for a username. A response whose error is null goes whole to
     * successCallback; otherwise only its error value goes to failureCallback. Stream errors reach
     * failureCallback as the Throwable itself, so that callback must accept either shape.
     */
    fun forgotPassword(username: String, successCallback: Callback?, failureCallback: Callback?) {
        val observer = object : Observer<ContactMethods> {
            override fun onNext(value: ContactMethods) {
                if (value.error == null)
                    successCallback?.callback(value)
                else
                    failureCallback?.callback(value.error)
            }
            override fun onError(e: Throwable) {
                handleWebResponseErrors(e)
                failureCallback?.callback(e)
            }
            override fun onComplete() {}
            // The Disposable is discarded, so the request cannot be cancelled and its callbacks
            // fire whenever the response arrives.
            override fun onSubscribe(d: Disposable) {}
        }
        // Subscribes on a new thread and delivers on the Android main thread, so the callbacks may
        // touch views.
        api?.forgotPassword(username)
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(observer)
    }

    /**
     * Sends the chosen method in a RecoverPasswordReq body, with the username as a separate
     * argument. Success and failure split on the response's error field, as in forgotPassword.
     */
    fun recoverPassword(username: String, method: String, successCallback: Callback?, failureCallback: Callback?) {
        val observer = object : Observer<ForgotPasswordRes> {
            override fun onNext(value: ForgotPasswordRes) {
                if (value.error == null)
                    successCallback?.callback(value)
                else
                    failureCallback?.callback(value.error)
            }
            override fun onError(e: Throwable) {
                handleWebResponseErrors(e)
                failureCallback?.callback(e)
            }
            override fun onComplete() {}
            override fun onSubscribe(d: Disposable) {}
        }

        api?.recoverPassword(username, RecoverPasswordReq(method))
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(observer)
    }

    /**
     * Sends the new vcode, the current user's username and the password as a flat string map.
     * DGAAppState.currUser must be set, or the !! throws before any request is made. Only a result
     * of exactly "ok" counts as success; any other result, including null, sends the response's
     * error to failureCallback.
     */
    fun changeVCode(newVCode: String, password: String, successCallback: Callback?, failureCallback: Callback?) {
        val params = hashMapOf<String, String>()
        params["vcode"] = newVCode
        params["username"] = DGAAppState.currUser?.username!!
        params["password"] = password

        val observer = object : Observer<BaseRes> {
            override fun onNext(value: BaseRes) {
                if (value.result == "ok")
                    successCallback?.callback(value)
                else
                    failureCallback?.callback(value.error)
            }
            override fun onError(e: Throwable) {
                handleWebResponseErrors(e)
                failureCallback?.callback(e)
            }
            override fun onComplete() {}
            override fun onSubscribe(d: Disposable) {}
        }

        api?.changeVCode(params)
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(observer)
    }

    /**
     * Posts the caller's ChangeVCodeReq as is; unlike changeVCode, it adds no username from
     * DGAAppState. Success requires a result of "ok".
     */
    fun vcodeDF(request: ChangeVCodeReq, successCallback: Callback?, failureCallback: Callback?) {
        val observer = object : Observer<BaseRes> {
            override fun onNext(value: BaseRes) {
                if (value.result == "ok")
                    successCallback?.callback(value)
                else
                    failureCallback?.callback(value.error)
            }
            override fun onError(e: Throwable) {
                handleWebResponseErrors(e)
                failureCallback?.callback(e)
            }
            override fun onComplete() {}
            override fun onSubscribe(d: Disposable) {}
        }

        api?.vcodeDF(request)
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(observer)
    }

    /**
     * Sends the username from DGAAppState, which must be present, together with the vcode. Only a
     * result of "ok" reaches successCallback; anything else sends the response's error to
     * failureCallback.
     */
    fun verifyVcode(vCode: String, successCallback: Callback?, failureCallback: Callback?) {
        val params = hashMapOf<String, String>()
        params["username"] = DGAAppState.currUser?.username!!
        params["vcode"] = vCode
        val observer = object : Observer<BaseRes> {
            override fun onNext(value: BaseRes) {
                if (value.result == "ok")
                    successCallback?.callback(value)
                else
                    failureCallback?.callback(value.error)
            }
            override fun onError(e: Throwable) {
                handleWebResponseErrors(e)
                failureCallback?.callback(e)
            }
            override fun onComplete() {}
            override fun onSubscribe(d: Disposable) {}
        }

        api?.verifyVcode(params)
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(observer)
    }

    /**
     * Both "User has been successfully created" and "User already exists" count as success, so
     * signing up an existing user still reaches successCallback with the full SignupRes. Any other
     * result sends only the error field to failureCallback. Matching is by exact string, so any
     * other wording from the server lands in failure.
     */
    fun signUp(contactString: String, vCode: String, successCallback: Callback?, failureCallback: Callback?) {
        val observer = object : Observer<SignupRes> {
            override fun onNext(value: SignupRes) {
                if (value.result == "User has been successfully created" || value.result == "User already exists")
                    successCallback?.callback(value)
                else
                    failureCallback?.callback(value.error)
            }
            override fun onError(e: Throwable) {
                handleWebResponseErrors(e)
                failureCallback?.callback(e)
            }
            override fun onComplete() {}
            override fun onSubscribe(d: Disposable) {}
        }

        api?.signUp(SignupReq(contactString, vCode))
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(observer)
    }

    /**
     * Success needs one of the two exact delivery messages, text or email. The method argument is
     * not checked against which message came back.
     */
    fun sendTempPassword(id: String, method: String, successCallback: Callback?, failureCallback: Callback?) {
        val observer = object : Observer<BaseRes> {
            override fun onNext(value: BaseRes) {
                if (value.result == "Text message has been successfully sent" || value.result == "Email has been successfully sent")
                    successCallback?.callback(value)
                else
                    failureCallback?.callback(value.error)
            }
            override fun onError(e: Throwable) {
                handleWebResponseErrors(e)
                failureCallback?.callback(e)
            }
            override fun onComplete() {}
            override fun onSubscribe(d: Disposable) {}
        }

        api?.sendTempPassword(SendTempPassReq(id, method))
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(observer)
    }

    /**
     * Uses the same success rule as sendTempPassword: either delivery message passes, and any
     * other result sends the error field to failureCallback. username, method and use travel
     * together in one AuthCodeReq.
     */
    fun requestAuthCode(username: String, method: String, use: String, successCallback: Callback?, failureCallback: Callback?) {
        val observer = object : Observer<BaseRes> {
            override fun onNext(value: BaseRes) {
                if (value.result == "Text message has been successfully sent" || value.result == "Email has been successfully sent")
                    successCallback?.callback(value)
                else
                    failureCallback?.callback(value.error)
            }
            override fun onError(e: Throwable) {
                handleWebResponseErrors(e)
                failureCallback?.callback(e)
            }
            override fun onComplete() {}
            override fun onSubscribe(d: Disposable) {}
        }

        api?.requestAuthCode(AuthCodeReq(username, method, use))
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(observer)
    }

    /**
     * Any non-null result counts as success, whatever its text. On a null result, failureCallback
     * receives that null, so a failure here can arrive with no payload, while a stream error
     * arrives as a Throwable.
     */
    fun verifyAuthenticationCode(username: String, use: String, code: String, successCallback: Callback?, failureCallback: Callback?) {
        val observer = object : Observer<VerifyAuthCodeRes> {
            override fun onNext(value: VerifyAuthCodeRes) {
                if (value.result != null)
                    successCallback?.callback(value)
                else
                    failureCallback?.callback(value.result)
            }
            override fun onError(e: Throwable) {
                handleWebResponseErrors(e)
                failureCallback?.callback(e)
            }
            override fun onComplete() {}
            override fun onSubscribe(d: Disposable) {}
        }

        api?.verifyAuthenticationCode(VerifyAuthCodeReq(username, use, code))
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(observer)
    }

    /**
     * Only the exact result "Valid password" succeeds. On failure the result text is passed, not
     * the error field.
     */
    fun verifyTempPassword(id: String, password: String, successCallback: Callback?, failureCallback: Callback?) {
        val observer = object : Observer<VerifyTempPasswordRes> {
            override fun onNext(value: VerifyTempPasswordRes) {
                if (value.result == "Valid password")
                    successCallback?.callback(value)
                else
                    failureCallback?.callback(value.result)
            }
            override fun onError(e: Throwable) {
                handleWebResponseErrors(e)
                failureCallback?.callback(e)
            }
            override fun onComplete() {}
            override fun onSubscribe(d: Disposable) {}
        }

        api?.verifyTempPassword(VerifyPassReq(id, password))
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(observer)
    }

    /**
     * Sends the temporary password, the new password twice, the id and a vcode in one
     * SetPasswordReq; nothing here compares password1 with password2. Only "Password has been set
     * successfully" counts as success.
     */
    fun setPassword(temporaryPassword: String, password1: String, password2: String, id: String, vcode: String, successCallback: Callback?, failureCallback: Callback?) {
        val observer = object : Observer<BaseRes> {
            override fun onNext(value: BaseRes) {
                if (value.result == "Password has been set successfully")
                    successCallback?.callback(value)
                else
                    failureCallback?.callback(value.error)
            }
            override fun onError(e: Throwable) {
                handleWebResponseErrors(e)
                failureCallback?.callback(e)
            }
            override fun onComplete() {}
            override fun onSubscribe(d: Disposable) {}
        }

        api?.setPassword(SetPasswordReq(temporaryPassword, password1, password2, id, vcode))
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(observer)
    }

    /**
     * Passes every parsed response straight to successCallback without inspecting it. This is the
     * only request whose error dialog depends on context being an Activity; with any other context
     * the error just reaches failureCallback. completeCallback gets null when the stream finishes
     * normally, which RxJava never does after onError.
     */
    fun accountSearch(searchTerm: String, successCallback: Callback?, failureCallback: Callback?, completeCallback: Callback? = null) {
        val observer = object : Observer<ActSearchRes> {
            override fun onNext(value: ActSearchRes) {
                successCallback?.callback(value)
            }

            override fun onError(e: Throwable) {
                if (context is Activity)
                    handleWebResponseErrors(e)
                failureCallback?.callback(e)
            }

            override fun onComplete() {
                completeCallback?.callback(null)
            }

            override fun onSubscribe(d: Disposable) {

            }
        }
        api?.accountSearch(ActSearchReq(searchTerm))?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(observer)
    }


    /**
     * Serves the account list from accountsCache while it is live. Otherwise it runs a
     * DGADataServiceAccountsWebCallback, built from this service and the three callbacks, which
     * handleCachedRetrieval invokes as the fetch function. Note the constructor's argument order:
     * failure comes before success.
     */
    fun getAccounts(successCallback: Callback?, failureCallback: Callback?, completeCallback: Callback? = null, pullToRefresh: Boolean = false) {
        handleCachedRetrieval(accountsCache, DGADataServiceAccountsWebCallback(this, failureCallback, successCallback, completeCallback), successCallback, pullToRefresh)
    }

    /**
     * Caches each csNo's detail for 30 seconds. A fresh response is stored before successCallback
     * runs, so a handler that calls getAccountDetail again for the same csNo gets the new entry.
     * An error leaves any older entry untouched.
     */
    fun getAccountDetail(csNo: String, successCallback: Callback?, failureCallback: Callback?, completeCallback: Callback? = null, pullToRefresh: Boolean = false) {
        val webCallback: () -> Unit = {
            api?.getAccountDetail(csNo)
                    ?.subscribeOn(Schedulers.newThread())
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe({ value ->
                        accountDetailCache[csNo] = DGACacheModel(value, getExpDate(CacheType.accountDetail))
                        successCallback?.callback(value)
                    }, { e ->
                        handleWebResponseErrors(e)
                        failureCallback?.callback(e)
                    }, {
                        completeCallback?.callback(null)
                    })
        }
        // pullToRefresh forces the fetch even when accountDetailCache holds a live entry for csNo.
        handleCachedRetrieval(this.accountDetailCache[csNo], webCallback, successCallback, pullToRefresh)
    }

    /**
     * Makes the next getAccountDetail for this csNo go to the network. Removing a key that is not
     * there is a no-op.
     */
    fun clearAccountDetailCacheForCSNo(csNo: String) {
        this.accountDetailCache.remove(csNo)
    }

    fun getContacts(csNo: String, successCallback: Callback?, failureCallback: Callback?, completeCallback: Callback? = null, pullToRefresh: Boolean = false) {
        // Caches and delivers the contacts as a List<AccountContactModel>, on the network path and on a cache hit alike.
        val webCallback: () -> Unit = DGADataServiceContactsWebCallback(this, csNo, successCallback, failureCallback, completeCallback)
        // The cache is keyed by csNo, so each account's contacts expire on their own, and a
        // refresh for one csNo touches no other key.
        handleCachedRetrieval(contactsCache[csNo], webCallback, successCallback, pullToRefresh)
    }

    /**
     * Returns the DisposableObserver so the caller can dispose it and stop the callbacks, unlike
     * the Unit-returning methods. A response with a contact is converted by
     * AccountContactModel.getAccountContactModelFrom, using the contact's contact_no as a string,
     * and that model goes to successCallback. A response without a contact sends null to
     * failureCallback.
     */
    fun getContact(csNo: String, contactNo: String, successCallback: Callback?, failureCallback: Callback?, completeCallback: Callback? = null): DisposableObserver<ContactModelRes> {
        return api
                ?.getContact(csNo, contactNo)
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : DisposableObserver<ContactModelRes>() {
                    override fun onNext(value: ContactModelRes) {
                        if (value.contact != null) {
                            val contact = AccountContactModel.getAccountContactModelFrom(value.contact.contact_no.toString(), value)
                            successCallback?.callback(contact)
                        } else {
                            failureCallback?.callback(null)
                        }
                    }

                    override fun onError(e: Throwable) {
                        handleWebResponseErrors(e)
                        failureCallback?.callback(e)
                    }

                    override fun onComplete() {
                        completeCallback?.callback(null)
                    }
                }) as DisposableObserver<ContactModelRes>
    }

    /**
     * Builds a CreateContactReq from the model. Only a result equal to "error" fails, passing msg;
     * any other result, including null, is treated as success. Returns the observer so the caller
     * can dispose it.
     */
    fun addContact(csNo: String, contact: AccountContactModel, successCallback: Callback?, failureCallback: Callback?, completeCallback: Callback? = null): DisposableObserver<BaseRes> {
        return api
                ?.addContact(csNo, CreateContactReq(contact))
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : DisposableObserver<BaseRes>() {
                    override fun onNext(value: BaseRes) {
                        if (value.result == "error") {
                            failureCallback?.callback(value.msg)
                        } else {
                            successCallback?.callback(value)
                        }
                    }

                    override fun onError(e: Throwable) {
                        handleWebResponseErrors(e)
                        failureCallback?.callback(e)
                    }

                    override fun onComplete() {
                        completeCallback?.callback(null)
                    }
                }) as DisposableObserver<BaseRes>
    }

    /**
     * Addresses the contact by contact.id and sends the same CreateContactReq shape as addContact.
     * Same result rule: only "error" fails.
     */
    fun editContact(csNo: String, contact: AccountContactModel, successCallback: Callback?, failureCallback: Callback?, completeCallback: Callback? = null): DisposableObserver<BaseRes> {
        Log.d("test", Gson().toJson(CreateContactReq(contact)))
        return api
                ?.editContact(csNo, contact.id, CreateContactReq(contact))
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : DisposableObserver<BaseRes>() {
                    override fun onNext(value: BaseRes) {
                        if (value.result == "error") {
                            failureCallback?.callback(value.msg)
                        } else {
                            successCallback?.callback(value)
                        }
                    }

                    override fun onError(e: Throwable) {
                        handleWebResponseErrors(e)
                        failureCallback?.callback(e)
                    }

                    override fun onComplete() {
                        completeCallback?.callback(null)
                    }
                }) as DisposableObserver<BaseRes>
    }

    /**
     * Deletes by csNo and contactNo; result handling matches addContact.
     */
    fun deleteContact(csNo: String, contactNo: String, successCallback: Callback?, failureCallback: Callback?, completeCallback: Callback? = null): DisposableObserver<BaseRes> {
        return api
                ?.deleteContact(csNo, contactNo)
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : DisposableObserver<BaseRes>() {
                    override fun onNext(value: BaseRes) {
                        if (value.result == "error") {
                            failureCallback?.callback(value.msg)
                        } else {
                            successCallback?.callback(value)
                        }
                    }

                    override fun onError(e: Throwable) {
                        handleWebResponseErrors(e)
                        failureCallback?.callback(e)
                    }

                    override fun onComplete() {
                        completeCallback?.callback(null)
                    }
                }) as DisposableObserver<BaseRes>
    }

    /**
     * Sends a UnlinkContactReq built with no arguments as the body; result handling matches
     * addContact.
     */
    fun unlinkContact(csNo: String, contactNo: String, successCallback: Callback?, failureCallback: Callback?, completeCallback: Callback? = null): DisposableObserver<BaseRes> {
        return api
                ?.unlinkContact(csNo, contactNo, UnlinkContactReq())
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : DisposableObserver<BaseRes>() {
                    override fun onNext(value: BaseRes) {
                        if (value.result == "error") {
                            failureCallback?.callback(value.msg)
                        } else {
                            successCallback?.callback(value)
                        }
                    }

                    override fun onError(e: Throwable) {
                        handleWebResponseErrors(e)
                        failureCallback?.callback(e)
                    }

                    override fun onComplete() {
                        completeCallback?.callback(null)
                    }
                }) as DisposableObserver<BaseRes>
    }


    /**
     * Every parsed response goes to successCallback, whatever its result. Only errors raised by
     * the stream reach failureCallback.
     */
    fun removeEmergencyContact(csNo : String, contactNo : String, successCallback: Callback?, failureCallback: Callback?, completeCallback: Callback? = null): DisposableObserver<BaseRes> {
        return api
                ?.removeEmergencyContact(csNo, contactNo)
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : DisposableObserver<BaseRes>() {
                    override fun onNext(value: BaseRes) {
                        successCallback?.callback(value)
                    }

                    override fun onError(e: Throwable) {
                        handleWebResponseErrors(e)
                        failureCallback?.callback(e)
                    }

                    override fun onComplete() {
                        completeCallback?.callback(null)
                    }
                }) as DisposableObserver<BaseRes>
    }

    /**
     * Same unconditional success path as removeEmergencyContact.
     */
    fun addEmergencyContact(csNo : String, contactNo : String, successCallback: Callback?, failureCallback: Callback?, completeCallback: Callback? = null): DisposableObserver<BaseRes> {
        return api
                ?.addEmergencyContact(csNo, contactNo)
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : DisposableObserver<BaseRes>() {
                    override fun onNext(value: BaseRes) {
                        successCallback?.callback(value)
                    }

                    override fun onError(e: Throwable) {
                        handleWebResponseErrors(e)
                        failureCallback?.callback(e)
                    }

                    override fun onComplete() {
                        completeCallback?.callback(null)
                    }
                }) as DisposableObserver<BaseRes>
    }

    /**
     * Not cached, unlike getContacts, so each call goes to the network.
     */
    fun getAccountContactLists(csNo : String, successCallback: Callback?, failureCallback: Callback?, completeCallback: Callback? = null): DisposableObserver<ContactListModel> {
        return api
                ?.getAccountContactLists(csNo)
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : DisposableObserver<ContactListModel>() {
                    override fun onNext(value: ContactListModel) {
                        successCallback?.callback(value)
                    }

                    override fun onError(e: Throwable) {
                        handleWebResponseErrors(e)
                        failureCallback?.callback(e)
                    }

                    override fun onComplete() {
                        completeCallback?.callback(null)
                    }
                }) as DisposableObserver<ContactListModel>
    }

    /**
     * Sends contactOrder unchanged and without validation. The ContactListModel in the response
     * goes to successCallback.
     */
    fun reorderEmergencyContact(csNo : String, contactOrder : Map<String, List<Int>>, successCallback: Callback?, failureCallback: Callback?, completeCallback: Callback? = null): DisposableObserver<ContactListModel> {
        return api
                ?.reorderEmergencyContact(csNo, contactOrder)
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeWith(object : DisposableObserver<ContactListModel>() {
                    override fun onNext(value: ContactListModel) {
                        successCallback?.callback(value)
                    }

                    override fun onError(e: Throwable) {
                        handleWebResponseErrors(e)
                        failureCallback?.callback(e)
                    }

                    override fun onComplete() {
                        completeCallback?.callback(null)
                    }
                }) as DisposableObserver<ContactListModel>
    }

    /**
     * Passes beforeDate unchanged in an ArmingHistoryReq. completeCallback has no default here, so
     * callers must pass it, even as null.
     */
    fun getArmingHistory(csNo: String, beforeDate: String, successCallback: Callback?, failureCallback: Callback?, completeCallback: Callback?) {
        val observer = object : Observer<GetArmHistoryRes> {
            override fun onNext(value: GetArmHistoryRes) {
                successCallback?.callback(value)
            }
            override fun onError(e: Throwable) {
                handleWebResponseErrors(e)
                failureCallback?.callback(e)
            }
            override fun onComplete() {
                completeCallback?.callback(null)
            }
            override fun onSubscribe(d: Disposable) {}
        }
        api?.getArmingHistory(csNo, ArmingHistoryReq(beforeDate))?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(observer)
    }

    /**
     * Sends the event types, the cut-off date and csNo together in the request body. Success
     * depends on whether arm_history is present, not on any result field.
     */
    fun getEventHistory(csNo: String, type: MutableList<String>, beforeDate: String, successCallback: Callback?, failureCallback: Callback?, completeCallback: Callback? = null) {
        val observer = object : Observer<GetIrregularArmHistoryRes> {
            override fun onNext(value: GetIrregularArmHistoryRes) {
                // The failure callback also runs when there is no success callback to take the data
                value.arm_history?.let { successCallback?.callback(value) } ?: failureCallback?.callback(null)
            }
            override fun onError(e: Throwable) {
                handleWebResponseErrors(e)
                failureCallback?.callback(e)
            }
            override fun onComplete() {
                completeCallback?.callback(null)
            }
            override fun onSubscribe(d: Disposable) {}
        }
        api?.getEventHistory(EventHistoryReq(type, beforeDate, csNo))?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(observer)
    }

    /**
     * The flag travels as the string "true" or "false". successCallback receives only
     * alarm_history, which may be null, not the whole response.
     */
    fun getEventHistoryDispatch(dispatch: Boolean, successCallback: Callback?, failureCallback: Callback?, completeCallback: Callback? = null) {
        val observer = object : Observer<GetEventHistoryDispatchRes> {
            override fun onNext(value: GetEventHistoryDispatchRes) {
                successCallback?.callback(value.alarm_history)
            }
            override fun onError(e: Throwable) {
                handleWebResponseErrors(e)
                failureCallback?.callback(e)
            }
            override fun onComplete() {
                completeCallback?.callback(null)
            }
            override fun onSubscribe(d: Disposable) {}
        }
        api?.getEventHistoryDispatch(EventHistoryDispatchReq(if (dispatch) "true" else "false"))?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(observer)
    }

    /**
     * Works like getEventHistoryDispatch but is scoped to the csNumber of
     * DGAAppState.selectedAccount. That account must be set, or the !! throws before the request.
     */
    fun getEventHistoryDispatchV2(dispatch : Boolean, successCallback: Callback?, failureCallback: Callback?, completeCallback: Callback? = null) {
        val observer = object : Observer<GetEventHistoryDispatchRes> {
            override fun onNext(value: GetEventHistoryDispatchRes) {
                successCallback?.callback(value.alarm_history)
            }
            override fun onError(e: Throwable) {
                handleWebResponseErrors(e)
                failureCallback?.callback(e)
            }
            override fun onComplete() {
                completeCallback?.callback(null)
            }
            override fun onSubscribe(d: Disposable) {}
        }
        api?.getEventHistoryDispatchV2(DGAAppState.selectedAccount?.csNumber!!, EventHistoryDispatchReq(if (dispatch) "true" else "false"))?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(observer)
    }

    /**
     * Takes no account argument. The list passes through unchanged, so an empty list still reaches
     * successCallback.
     */
    fun getRecentHistory(successCallback: Callback?, failureCallback: Callback?, completeCallback: Callback? = null) {
        val observer = object : Observer<List<RecentHistoryModel>> {
            override fun onNext(value: List<RecentHistoryModel>) {
                successCallback?.callback(value)
            }
            override fun onError(e: Throwable) {
                handleWebResponseErrors(e)
                failureCallback?.callback(e)
            }
            override fun onComplete() {
                completeCallback?.callback(null)
            }
            override fun onSubscribe(d: Disposable) {}
        }
        api?.getRecentHistory()?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(observer)
    }

    /**
     * Passes the CurrentScheduleModel through without checks. DGAAppState.currUser must be set, or
     * the method throws before any request.
     */
    fun getSchedule(csNo : String, successCallback: Callback?, failureCallback: Callback?, completeCallback: Callback? = null) {
        val params = mutableMapOf<String, String>()
        params["username"] = DGAAppState.currUser?.username!!
        val observer = object : Observer<CurrentScheduleModel> {
            override fun onNext(value: CurrentScheduleModel) {
                successCallback?.callback(value)
            }
            override fun onError(e: Throwable) {
                handleWebResponseErrors(e)
                failureCallback?.callback(e)
            }
            override fun onComplete() {
                completeCallback?.callback(null)
            }
            override fun onSubscribe(d: Disposable) {}
        }
        api?.getSchedule(csNo)
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(observer)
    }

    /**
     * Sends the username and vcode as a string map beside the schedule list. Success is measured
     * by schedulesCreated: a response with 0 created goes whole to failureCallback, even without
     * an error.
     */
    fun editSchedule(csNo : String, vCode : String, schedules : EditScheduleListReq, successCallback: Callback?, failureCallback: Callback?, completeCallback: Callback? = null) {
        val params = mutableMapOf<String, String>()
        params["username"] = DGAAppState.currUser?.username!!
        params["vcode"] = vCode
        val observer = object : Observer<EditScheduleRes> {
            override fun onNext(value: EditScheduleRes) {
                if (value.schedulesCreated > 0) {
                    successCallback?.callback(value)
                } else {
                    failureCallback?.callback(value)
                }
            }
            override fun onError(e: Throwable) {
                handleWebResponseErrors(e)
                // For an HttpException that carries an error body, failureCallback gets the body
                // text. For any other Throwable, or a missing response or body, the cast or !!
                // throws, and the catch passes that caught Throwable on instead.
                try {
                    val error = (e as HttpException).response()!!.errorBody()!!.string()
                    failureCallback?.callback(error)
                } catch (e: Throwable) {
                    failureCallback?.callback(e)
                }
            }
            override fun onComplete() {
                completeCallback?.callback(null)
            }
            override fun onSubscribe(d: Disposable) {}
        }
        api?.editSchedule(csNo, params, schedules)
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(observer)
    }

    /**
     * Sends minutes and csNo with a username/vcode map, and the current user must be set. A
     * message of "ok" sends only newClose to successCallback.
     */
    fun extendClosing(csNo : String, vCode : String, minutes : Int, successCallback: Callback?, failureCallback: Callback?, completeCallback: Callback? = null) {
        val params = mutableMapOf<String, String>()
        params["username"] = DGAAppState.currUser?.username!!
        params["vcode"] = vCode
        val observer = object : Observer<ExtendClosingRes> {
            override fun onNext(value: ExtendClosingRes) {
                if (value.message == "ok") {
                    successCallback?.callback(value.newClose)
                } else {
                    // Failures are checked in a fixed order. A computed text mentioning the
                    // missing schedule record wins, then an error text containing "Invalid vcode",
                    // and only otherwise the whole response is passed. So a response carrying both
                    // texts yields the computed one.
                    if (value.computed?.contains("Cannot find schedule Record") == true) {
                        failureCallback?.callback(value.computed)
                    } else if (value.error?.contains("Invalid vcode") == true) {
                        failureCallback?.callback(value.error)
                    } else {
                        failureCallback?.callback(value)
                    }
                }
            }

            override fun onError(e: Throwable) {
                handleWebResponseErrors(e)
                failureCallback?.callback(e)
            }

            override fun onComplete() {
                completeCallback?.callback(null)
            }

            override fun onSubscribe(d: Disposable) {}
        }
        api?.extendClosing(csNo, minutes, params)
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(observer)
    }

    /**
     * Wraps the vcode in VCodeReq. Every parsed response counts as success; failures come only
     * through onError.
     */
    fun armSystem(csNo : String, vcode : String, successCallback: Callback?, failureCallback: Callback?, completeCallback: Callback? = null) {
        val observer = object : Observer<BaseRes> {
            override fun onNext(value: BaseRes) {
                successCallback?.callback(value)
            }
            override fun onError(e: Throwable) {
                handleWebResponseErrors(e)
                failureCallback?.callback(e)
            }
            override fun onComplete() {
                completeCallback?.callback(null)
            }
            override fun onSubscribe(d: Disposable) {}
        }
        api?.armSystem(csNo, VCodeReq(vcode))
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(observer)
    }

    /**
     * Unwraps the response to ticketNo.tickets before calling successCallback, so the caller never
     * sees the outer ServiceTicketsRes.
     */
    fun getServiceTickets(csNo : String, successCallback: Callback?, failureCallback: Callback?, completeCallback: Callback? = null) {
        val observer = object : Observer<ServiceTicketsRes> {
            override fun onNext(value: ServiceTicketsRes) {
                successCallback?.callback(value.ticketNo.tickets)
            }
            override fun onError(e: Throwable) {
                handleWebResponseErrors(e)
                failureCallback?.callback(e)
            }
            override fun onComplete() {
                completeCallback?.callback(null)
            }
            override fun onSubscribe(d: Disposable) {}
        }
        api?.getServiceTickets(csNo)
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(observer)
    }

    /**
     * Takes no account argument and keeps one entry in problemsCache for a day. pullToRefresh is
     * always false here, so within that day a refetch happens only after expiry or once
     * problemsCache is replaced; clearCache does not do it.
     */
    fun getProblemCodes(successCallback: Callback?, failureCallback: Callback?, completeCallback: Callback? = null) {
        val webCallback: () -> Unit = {
            api?.getProblemCodes()
                    ?.subscribeOn(Schedulers.newThread())
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe({ value ->
                        problemsCache = DGACacheModel(value, getExpDate(CacheType.problems))
                        // The value is stored before the callback, as in getAccountDetail, and
                        // then serves every call until it expires.
                        successCallback?.callback(value)
                    }, { e ->
                        handleWebResponseErrors(e)
                        failureCallback?.callback(e)
                    }, {
                        completeCallback?.callback(null)
                    })
        }
        handleCachedRetrieval(problemsCache, webCallback, successCallback, false)
    }

    /**
     * A ticketNumber equal to the four-letter string "null" is treated as failure, and null goes
     * to failureCallback. Any other value sends the whole response to successCallback.
     */
    fun requestService(csNo: String, request: ServiceTicketReq, successCallback: Callback?, failureCallback: Callback?, completeCallback: Callback? = null) {
        val observer = object : Observer<ServiceTicketRes> {
            override fun onNext(value: ServiceTicketRes) {
                if (value.ticketNumber == "null") {
                    failureCallback?.callback(null)
                } else {
                    successCallback?.callback(value)
                }
            }
            override fun onError(e: Throwable) {
                handleWebResponseErrors(e)
                failureCallback?.callback(e)
            }
            override fun onComplete() {
                completeCallback?.callback(null)
            }
            override fun onSubscribe(d: Disposable) {}
        }

        api?.requestService(csNo, request)
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(observer)
    }

    /**
     * Delivers the nested map of TestStatusRes unchanged.
     */
    fun getTestStatus(csNo: String, successCallback: Callback?, failureCallback: Callback?, completeCallback: Callback? = null) {
        val observer = object : Observer<Map<String, Map<String, TestStatusRes>>> {
            override fun onNext(value: Map<String, Map<String, TestStatusRes>>) {
                successCallback?.callback(value)
            }
            override fun onError(e: Throwable) {
                handleWebResponseErrors(e)
                failureCallback?.callback(e)
            }
            override fun onComplete() {
                completeCallback?.callback(null)
            }
            override fun onSubscribe(d: Disposable) {}
        }

        api?.getTestStatus(csNo)
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(observer)
    }

    /**
     * Sends the PlaceTestReq body and the username/vcode map as separate arguments. Any parsed
     * response counts as success.
     */
    fun placeTest(csNo: String, vcode: String, request: PlaceTestReq, successCallback: Callback?, failureCallback: Callback?, completeCallback: Callback? = null) {
        val params = hashMapOf<String, String>()
        params["username"] = DGAAppState.currUser?.username!!
        params["vcode"] = vcode

        val observer = object : Observer<BaseRes> {
            override fun onNext(value: BaseRes) {
                successCallback?.callback(value)
            }
            override fun onError(e: Throwable) {
                handleWebResponseErrors(e)
                failureCallback?.callback(e)
            }
            override fun onComplete() {
                completeCallback?.callback(null)
            }
            override fun onSubscribe(d: Disposable) {}
        }
        api?.placeTest(csNo, request, params)
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(observer)
    }

    /**
     * The minutes go in a one-entry body map, separate from the username/vcode map; for example,
     * minutes 30 gives {"minutes": 30}.
     */
    fun extendTest(csNo: String, vcode: String, testNo: String, minutes: Int, successCallback: Callback?, failureCallback: Callback?, completeCallback: Callback? = null) {
        val params = hashMapOf<String, String>()
        params["username"] = DGAAppState.currUser?.username!!
        params["vcode"] = vcode
        val body = hashMapOf<String, Int>()
        body["minutes"] = minutes

        val observer = object : Observer<BaseRes> {
            override fun onNext(value: BaseRes) {
                successCallback?.callback(value)
            }
            override fun onError(e: Throwable) {
                handleWebResponseErrors(e)
                failureCallback?.callback(e)
            }
            override fun onComplete() {
                completeCallback?.callback(null)
            }
            override fun onSubscribe(d: Disposable) {}
        }
        api?.extendTest(csNo, testNo, body, params)
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(observer)
    }

    /**
     * Uses the same username/vcode map as placeTest, with testNo identifying the test. Any parsed
     * response counts as success.
     */
    fun clearTest(csNo: String, vcode: String, testNo: String, successCallback: Callback?, failureCallback: Callback?, completeCallback: Callback? = null) {
        val params = hashMapOf<String, String>()
        params["username"] = DGAAppState.currUser?.username!!
        params["vcode"] = vcode

        val observer = object : Observer<BaseRes> {
            override fun onNext(value: BaseRes) {
                successCallback?.callback(value)
            }
            override fun onError(e: Throwable) {
                handleWebResponseErrors(e)
                failureCallback?.callback(e)
            }
            override fun onComplete() {
                completeCallback?.callback(null)
            }
            override fun onSubscribe(d: Disposable) {}
        }
        api?.clearTest(csNo, testNo, params)
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(observer)
    }

    /**
     * The onError paths call this before their failure callback, so a dialog may already be
     * showing when that callback runs. Every error's stack trace is printed, but only
     * UnknownHostException, raised when the host name cannot be resolved, shows a warning dialog.
     * In that case context must be an Activity, because it is force-cast both for the dialog and
     * for the settings launch.
     */
    fun handleWebResponseErrors(e: Throwable) {
        e.printStackTrace()

        if (e is UnknownHostException) {
            EMDialog.EMDialogBuilder(context!! as Activity, EMDialog.ModalType.Warning)
                    .setTitle("Warning!")
                    .setMsg("Network connection unavailable, to properly sync data you should check your internet connection in settings")
                    .setupOkButton("Go To Settings", object : Callback{
                        // Opens the system Settings screen with startActivityForResult and request
                        // code 0; nothing here reads that result.
                        override fun callback(o: Any?) {
                            (context!! as Activity).startActivityForResult(Intent(Settings.ACTION_SETTINGS), 0)
                        }

                    })
                    .build().show()
        }
    }

    /**
     * Finds the system by cs_no and inspects only its earliest-dated schedule entry. The keys are
     * parsed with WebServiceScheduleDateFormatter and sorted, and the earliest is formatted back
     * to rebuild the map key. Returns true only when that entry's schedule_type is exactly
     * "Irregular"; a missing system, schedule or rebuilt key gives false. An empty schedule map
     * makes first() throw.
     */
    fun shouldShowExtendSchedule(systems: List<SystemModel>, systemCSNumber: String): Boolean {
        val systemModel = systems.firstOrNull { it.cs_no == systemCSNumber }
        if (systemModel != null) {
            val schedule = systemModel.current_schedule?.schedule
            if (schedule != null) {
                val keys = schedule.keys
                // Keys are parsed into dates so that they sort in time order rather than text
                // order.
                val sortedKeys = keys.map { DGADateUtils.WebServiceScheduleDateFormatter.get().getDate(it) }
                        .sortedBy { it }
                // Schedule keys pad with a space where the formatter writes a leading zero
                val key = DGADateUtils.WebServiceScheduleDateFormatter.get().getString(sortedKeys.first()).replace(" 0", "  ")
                // The lookup works only if formatting reproduces the stored key text; any mismatch
                // yields null and therefore false.
                val scheduleModel =  schedule[key]
                if (scheduleModel != null) {
                    val type = scheduleModel.schedule_type
                    return type == "Irregular"
                }
            }
        }

        return false
    }

    /**
     * Runs the same earliest-entry test as shouldShowExtendSchedule, but over AccountSystemModel,
     * matching on csNumber and reading its schedule map.
     */
    fun shouldShowExtendClosing(systems: List<AccountSystemModel>, systemCSNumber: String): Boolean {
        val systemModel = systems.firstOrNull { it.csNumber == systemCSNumber }
        if (systemModel != null) {
            val schedule = systemModel.schedule
            if (schedule != null) {
                val keys = schedule.keys
                val sortedKeys = keys.map { DGADateUtils.WebServiceScheduleDateFormatter.get().getDate(it) }
                        .sortedBy { it }
                // Rebuilds the key the same way as in shouldShowExtendSchedule, so it matches the
                // stored text.
                val key = DGADateUtils.WebServiceScheduleDateFormatter.get().getString(sortedKeys.first()).replace(" 0", "  ")
                val scheduleModel =  schedule[key]
                if (scheduleModel != null) {
                    val type = scheduleModel.schedule_type
                    return type == "Irregular"
                }
            }
        }
        return false
    }

    /**
     * Builds the closing label from the earliest schedule entry of the matching system. Its
     * close_time becomes an interval via DGAUtils.getTimeInterval, which is added to today's date
     * with the time removed and then formatted with the pattern "hh:mm a". Returns an empty string
     * when the system, schedule, entry or close_time is missing.
     */
    fun getExtendClosingString(systems: List<AccountSystemModel>, systemCSNumber: String): String {
        val systemModel = systems.firstOrNull { it.csNumber == systemCSNumber }
        if (systemModel != null) {
            val schedule = systemModel.schedule
            if (schedule != null) {
                val keys = schedule.keys
                val sortedKeys = keys.map { DGADateUtils.WebServiceScheduleDateFormatter.get().getDate(it) }
                        .sortedBy { it }
                val key = DGADateUtils.WebServiceScheduleDateFormatter.get().getString(sortedKeys.first()).replace(" 0", "  ")
                val scheduleModel =  schedule[key]
                if (scheduleModel != null) {
                    val closeTime = scheduleModel.schedule_times.close_time
                    if (closeTime != null) {
                        // Gives the start of today, the base to which the close-time interval is
                        // added.
                        val today = EMDateUtils.removeTimeFromDate(Date())
                        var closingTime =  addingTimeInterval(today, DGAUtils.getTimeInterval(closeTime).toInt())
                        // Only the time of day survives, because the pattern carries no date.
                        return "Closing extended to: ${EMDateUtils.formattedStringFromDate(closingTime, "hh:mm a" , false)}"
                    }
                }
            }
        }
        return ""
    }

    /**
     * Works like the list overload but for one system already in hand, so there is no csNumber
     * lookup. An empty schedule map again makes first() throw, and any missing piece returns an
     * empty string.
     */
    fun getExtendClosingString(system: AccountSystemModel): String {
        val schedule = system.schedule
        if (schedule != null) {
            val keys = schedule.keys
            val sortedKeys = keys.map { DGADateUtils.WebServiceScheduleDateFormatter.get().getDate(it) }
                    .sortedBy { it }
            val key = DGADateUtils.WebServiceScheduleDateFormatter.get().getString(sortedKeys.first()).replace(" 0", "  ")
            val scheduleModel =  schedule[key]
            if (scheduleModel != null) {
                val closeTime = scheduleModel.schedule_times.close_time
                if (closeTime != null) {
                    val today = EMDateUtils.removeTimeFromDate(Date())
                    var closingTime =  addingTimeInterval(today, DGAUtils.getTimeInterval(closeTime).toInt())
                    return "Closing extended to: ${EMDateUtils.formattedStringFromDate(closingTime, "hh:mm a" , false)}"
                }
            }
        }
        return ""
    }

}
