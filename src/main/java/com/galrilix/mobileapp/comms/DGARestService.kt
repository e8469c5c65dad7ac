/*
 * Builds the app's Retrofit client for the DgaApp and SignUp REST routes and exposes it through
 * api. Every call passes through a session interceptor, then a retry interceptor, then the logging
 * interceptors. The session interceptor adds the stored access token to outgoing requests and
 * saves any token the server returns. It also calls the return-to-login callback when a token is
 * missing or a protected call gets a 401. A second, plainer client is built only to call the
 * refresh-token route, and TokenAuthenticator uses it to get a token when none is stored.
 */
package com.galrilix.mobileapp.comms

import android.content.Context
import android.util.Log

import com.galrilix.mobileapp.models.AccountModel
import com.galrilix.mobileapp.models.ContactListModel
import com.galrilix.mobileapp.models.CurrentScheduleModel
import com.galrilix.mobileapp.models.RecentHistoryModel
import com.galrilix.mobileapp.models.WebSession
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
import com.galrilix.mobileapp.models.req.RefreshTokenReq
import com.galrilix.mobileapp.models.req.SendTempPassReq
import com.galrilix.mobileapp.models.req.ServiceTicketReq
import com.galrilix.mobileapp.models.req.SetPasswordReq
import com.galrilix.mobileapp.models.req.SignupReq
import com.galrilix.mobileapp.models.req.UnlinkContactReq
import com.galrilix.mobileapp.models.req.VCodeReq
import com.galrilix.mobileapp.models.req.VerifyAuthCodeReq
import com.galrilix.mobileapp.models.req.VerifyPassReq
import com.galrilix.mobileapp.models.res.AccountListRes
import com.galrilix.mobileapp.models.res.ActSearchRes
import com.galrilix.mobileapp.models.res.ContactMethods
import com.galrilix.mobileapp.models.res.ContactModelRes
import com.galrilix.mobileapp.models.res.ContactsListRes
import com.galrilix.mobileapp.models.res.EditScheduleRes
import com.galrilix.mobileapp.models.res.ExtendClosingRes
import com.galrilix.mobileapp.models.res.ForgotPasswordRes
import com.galrilix.mobileapp.models.res.GetArmHistoryRes
import com.galrilix.mobileapp.models.res.GetEventHistoryDispatchRes
import com.galrilix.mobileapp.models.res.GetIrregularArmHistoryRes
import com.galrilix.mobileapp.models.res.LoginRes
import com.galrilix.mobileapp.models.res.ProblemCodeRes
import com.galrilix.mobileapp.models.res.ServiceTicketRes
import com.galrilix.mobileapp.models.res.ServiceTicketsRes
import com.galrilix.mobileapp.models.res.SignupRes
import com.galrilix.mobileapp.models.res.TestStatusRes
import com.galrilix.mobileapp.models.res.VerifyAuthCodeRes
import com.galrilix.mobileapp.models.res.VerifyTempPasswordRes
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.models.enums.ApplicationEnv
import com.fenlavo.emoba.models.reponse.BaseRes
import com.fenlavo.emoba.services.EMNetworkConnectivityMonitor
import com.github.simonpercic.oklog3.OkLogInterceptor
import com.google.gson.GsonBuilder

import io.reactivex.Observable

import java.net.ProtocolException
import java.util.concurrent.TimeUnit

import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.Route
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * The network client is fully assembled in init, so options such as loggingLevel must be set
 * before construction to take effect.
 */
class DGARestService(context: Context) {
    private val TAG: String = DGARestService::class.java.getSimpleName()

    /**
     * Header name used both for the token sent on requests and for the token read back from
     * responses.
     */
    private val AUTHORIZATION: String = "token"

    /**
     * Decided once from the app environment; it controls whether the HttpLoggingInterceptor is
     * added to either client.
     */
    private val loggingEnabled: Boolean = DGAAppState.AppEnv == ApplicationEnv.Development
    /**
     * Always replaced with https in init before any URL is built.
     */
    private var serviceProtocol: String = "http"
    /**
     * Total attempts including the first, not extra retries.
     */
    private val MAX_TRY_COUNT: Int = 3
    /**
     * Base delay in milliseconds, multiplied by the attempt number: 3000 ms after the first
     * failure and 6000 ms after the second.
     */
    private val RETRY_BACKOFF_DELAY: Int = 3000
    /**
     * Read only once, in init, so changing it later does not alter the built client.
     */
    var loggingLevel: HttpLoggingInterceptor.Level = HttpLoggingInterceptor.Level.BODY
    /**
     * Substrings matched case-insensitively against the full URL; matching requests go out once
     * with no retries. For example ".../acct/12/arm/" and ".../verifyVcode/" both match, but
     * ".../history/arm" does not.
     */
    private val ignoreRetryRequestList = listOf("arm/",
            "test/",
            "vcode/",
            "schedule/delay/",
            "signup/",
            "sendTemporaryPassword/",
            "schedule/")
    /**
     * Null until setReturnToLoginAction is called; every use goes through a null check, so early
     * login failures are silently ignored.
     */
    private var returnToLoginAction: Callback? = null
    /**
     * Kept nullable, but saveSession and TokenAuthenticator dereference it with !!.
     */
    private var context: Context? = context
    private var serviceURL: String
    private var dgaRestApi: DGARestApi

    val api: DGARestApi
        get() {
            return dgaRestApi
        }

    /**
     * Install this before making calls that may hit a missing token or a 401, otherwise no
     * return-to-login happens.
     */
    fun setReturnToLoginAction(returnToLoginAction: Callback) {
        this.returnToLoginAction = returnToLoginAction
    }

    object DGARoutes {
        const val DGAAPP: String = "DgaApp/"
        const val LOGIN: String = "DgaApp/login/"
        /**
         * Shared by forgotPassword (GET) and recoverPassword (POST).
         */
        const val FORGOT_PASSWORD: String = "DgaApp/forgotPassword/{username}"
        const val ARM_SYSTEM: String = "DgaApp/acct/{csNo}/arm/"
        const val TEST_SYSTEM: String = "DgaApp/acct/{csNo}/test/"
        const val MODIFY_TEST: String = "DgaApp/acct/{csNo}/test/{testNo}/"
        /**
         * Posted to by two API methods with different request and response types.
         */
        const val GET_EVENT_HISTORY: String = "DgaApp/history/"
        const val GET_EVENT_HISTORY_V2: String = "DgaApp/acct/{csNo}/history/"
        const val GET_RECENT_HISTORY: String = "DgaApp/accthistory/"
        const val GET_ARMING_HISTORY: String = "DgaApp/acct/{csNo}/history/arm"
        const val EDIT_SCHEDULE: String = "DgaApp/acct/{csNo}/schedule/"
        const val SCHEDULE_EXTEND_CLOSING: String = "DgaApp/acct/{csNo}/schedule/delay/{minutes}/"
        const val ACCOUNTS: String = "DgaApp/acct"
        const val ACCOUNT_API: String = "DgaApp/acct/{csNo}/"
        const val ACCOUNT_SEARCH: String = "DgaApp/acct/search"
        const val CONTACT_API: String = "DgaApp/acct/{csNo}/contact/"
        const val EDIT_CONTACT: String = "DgaApp/acct/{csNo}/contact/{contactNo}/"
        const val EDIT_EM_CONTACT: String = "DgaApp/acct/{csNo}/contact/{contactNo}/emergency/"
        const val REORDER_EM_CONTACT: String = "DgaApp/acct/{csNo}/contact/reorder/"
        const val SERVICE_PROBLEM_CODES: String = "DgaApp/acct/service/problems/"
        const val SERVICE_TICKETS: String = "DgaApp/acct/{csNo}/service/"
        const val CHANGE_V_CODE: String = "DgaApp/vcode/"
        const val VERIFY_V_CODE: String = "DgaApp/verifyVcode/"
        const val VERIFY_AUTH_CODE: String = "DgaApp/verifyAuthenticationCode/"
        const val REQUEST_AUTH_CODE: String = "DgaApp/requestAuthenticationCode/"
        const val V_CODE_DF: String = "DgaApp/vcodeDF/"
        const val REFRESH_TOKEN: String = "DgaApp/refreshToken/"


        /**
         * Under the SignUp prefix, so these URLs contain "signup" and get no token header and no
         * return-to-login on 401 from the session interceptor.
         */
        const val SIGN_UP_API: String = "SignUp/"
        const val SIGN_UP: String = "SignUp/signUp/dga/"
        const val SEND_TEMP_PASS: String = "SignUp/sendTemporaryPassword/"
        const val VERIFY_TEMP_PASS: String = "SignUp/verifyPassword/"
        const val SET_PASS: String = "SignUp/setPassword/"
    }

    /**
     * Retrofit builds the implementation in init; each method returns an RxJava2 Observable that
     * makes the HTTP call when subscribed.
     */
    interface DGARestApi {
        /**
         * Credentials travel in the supplied header map rather than a body; URLs containing
         * "login" skip token injection.
         */
        @POST(DGARoutes.LOGIN)
        fun login(@HeaderMap headers: Map<String, String>): Observable<LoginRes>


        @POST(DGARoutes.CHANGE_V_CODE)
        fun changeVCode(@HeaderMap headerMap: Map<String, String>): Observable<BaseRes>

        @POST(DGARoutes.REQUEST_AUTH_CODE)
        fun requestAuthCode(@Body request: AuthCodeReq): Observable<BaseRes>

        @POST(DGARoutes.VERIFY_AUTH_CODE)
        fun verifyAuthenticationCode(@Body request: VerifyAuthCodeReq): Observable<VerifyAuthCodeRes>

        @POST(DGARoutes.VERIFY_V_CODE)
        fun verifyVcode(@HeaderMap headerMap: Map<String, String>): Observable<BaseRes>

        @POST(DGARoutes.V_CODE_DF)
        fun vcodeDF(@Body request: ChangeVCodeReq): Observable<BaseRes>

        //-****** PASSWORD RECOVERY ******
        @GET(DGARoutes.FORGOT_PASSWORD)
        fun forgotPassword(@Path(value = "username", encoded = true) username: String): Observable<ContactMethods>

        /**
         * encoded = true inserts the username into the path as given, without Retrofit's URL
         * encoding.
         */
        @POST(DGARoutes.FORGOT_PASSWORD)
        fun recoverPassword(@Path(value = "username", encoded = true) username: String, @Body request: RecoverPasswordReq): Observable<ForgotPasswordRes>

        //-****** SIGN UP ******
        @POST(DGARoutes.SIGN_UP)
        fun signUp(@Body request: SignupReq): Observable<SignupRes>

        @POST(DGARoutes.SEND_TEMP_PASS)
        fun sendTempPassword(@Body request: SendTempPassReq): Observable<BaseRes>

        @POST(DGARoutes.VERIFY_TEMP_PASS)
        fun verifyTempPassword(@Body request: VerifyPassReq): Observable<VerifyTempPasswordRes>

        @POST(DGARoutes.SET_PASS)
        fun setPassword(@Body request: SetPasswordReq): Observable<BaseRes>

        @GET(DGARoutes.ACCOUNTS)
        fun getAccounts(): Observable<AccountListRes>

        @GET(DGARoutes.ACCOUNT_API)
        fun getAccountDetail(@Path(value = "csNo") csNo: String): Observable<AccountModel>

        @GET(DGARoutes.EDIT_SCHEDULE)
        fun getSchedule(@Path(value = "csNo") csNo: String): Observable<CurrentScheduleModel>

        @PUT(DGARoutes.EDIT_SCHEDULE)
        fun editSchedule(@Path(value = "csNo") csNo: String, @HeaderMap headers: Map<String, String>,
                         @Body scheduleModel: EditScheduleListReq): Observable<EditScheduleRes>

        @POST(DGARoutes.ARM_SYSTEM)
        fun armSystem(@Path(value = "csNo") csNo: String, @Body request: VCodeReq): Observable<BaseRes>

        /**
         * Body is decoded as a map of maps keyed by strings down to TestStatusRes values.
         */
        @GET(DGARoutes.TEST_SYSTEM)
        fun getTestStatus(@Path(value = "csNo") csNo: String): Observable<Map<String, Map<String, TestStatusRes>>>

        /**
         * URL contains "test/", so this and the other test calls are never retried.
         */
        @PUT(DGARoutes.TEST_SYSTEM)
        fun placeTest(@Path(value = "csNo") csNo: String, @Body request: PlaceTestReq, @HeaderMap headers: Map<String, String>): Observable<BaseRes>

        @POST(DGARoutes.MODIFY_TEST)
        fun extendTest(@Path(value = "csNo") csNo: String, @Path(value = "testNo") testNo: String,
                       @Body extendBy: Map<String, Int>, @HeaderMap headers: Map<String, String>): Observable<BaseRes>

        @DELETE(DGARoutes.MODIFY_TEST)
        fun clearTest(@Path(value = "csNo") csNo: String, @Path(value = "testNo") testNo: String,
                      @HeaderMap headers: Map<String, String>): Observable<BaseRes>

        @POST(DGARoutes.GET_EVENT_HISTORY)
        fun getEventHistory(@Body request: EventHistoryReq): Observable<GetIrregularArmHistoryRes>

        /**
         * Same route as getEventHistory; only the request and response types differ.
         */
        @POST(DGARoutes.GET_EVENT_HISTORY)
        fun getEventHistoryDispatch(@Body request: EventHistoryDispatchReq): Observable<GetEventHistoryDispatchRes>

        @POST(DGARoutes.GET_EVENT_HISTORY_V2)
        fun getEventHistoryDispatchV2(@Path(value = "csNo") csNo: String, @Body request: EventHistoryDispatchReq): Observable<GetEventHistoryDispatchRes>

        @POST(DGARoutes.GET_RECENT_HISTORY)
        fun getRecentHistory(): Observable<List<RecentHistoryModel>>

        @POST(DGARoutes.ACCOUNT_SEARCH)
        fun accountSearch(@Body request: ActSearchReq): Observable<ActSearchRes>

        @POST(DGARoutes.GET_ARMING_HISTORY)
        fun getArmingHistory(@Path(value = "csNo") csNo: String, @Body request: ArmingHistoryReq): Observable<GetArmHistoryRes>

        //  Contacts
        @GET(DGARoutes.CONTACT_API)
        fun getContacts(@Path(value = "csNo") csNo: String): Observable<ContactsListRes>

        @GET(DGARoutes.EDIT_CONTACT)
        fun getContact(@Path(value = "csNo") csNo: String, @Path(value = "contactNo") contactNo: String): Observable<ContactModelRes>

        @PUT(DGARoutes.CONTACT_API)
        fun addContact(@Path(value = "csNo") csNo: String, @Body request: CreateContactReq): Observable<BaseRes>

        @PUT(DGARoutes.EDIT_EM_CONTACT)
        fun addEmergencyContact(@Path(value = "csNo") csNo: String, @Path(value = "contactNo") contactNo: String): Observable<BaseRes>

        @DELETE(DGARoutes.EDIT_EM_CONTACT)
        fun removeEmergencyContact(@Path(value = "csNo") csNo: String, @Path(value = "contactNo") contactNo: String): Observable<BaseRes>

        @POST(DGARoutes.EDIT_CONTACT)
        fun editContact(@Path(value = "csNo") csNo: String, @Path(value = "contactNo") contactNo: String, @Body request: CreateContactReq): Observable<BaseRes>

        @POST(DGARoutes.REORDER_EM_CONTACT)
        fun reorderEmergencyContact(@Path(value = "csNo") csNo: String, @Body request: Map<String, @JvmSuppressWildcards List<Int>>): Observable<ContactListModel>

        @HTTP(method = "DELETE", hasBody = true, path = DGARoutes.EDIT_CONTACT)
        fun unlinkContact(@Path(value = "csNo") csNo: String, @Path(value = "contactNo") contactNo: String, @Body request: UnlinkContactReq): Observable<BaseRes>

        @DELETE(DGARoutes.EDIT_CONTACT)
        fun deleteContact(@Path(value = "csNo") csNo: String, @Path(value = "contactNo") contactNo: String): Observable<BaseRes>

        @GET(DGARoutes.REORDER_EM_CONTACT)
        fun getAccountContactLists(@Path(value = "csNo") csNo: String): Observable<ContactListModel>

        @POST(DGARoutes.SCHEDULE_EXTEND_CLOSING)
        fun extendClosing(@Path(value = "csNo") csNo: String, @Path(value = "minutes") minutes: Int,
                          @HeaderMap headers: Map<String, String>): Observable<ExtendClosingRes>

        //- ***** SERVICE HISTORY
        @GET(DGARoutes.SERVICE_TICKETS)
        fun getServiceTickets(@Path(value = "csNo") csNo: String): Observable<ServiceTicketsRes>

        @PUT(DGARoutes.SERVICE_TICKETS)
        fun requestService(@Path(value = "csNo") csNo: String, @Body request: ServiceTicketReq): Observable<ServiceTicketRes>

        @GET(DGARoutes.SERVICE_PROBLEM_CODES)
        fun getProblemCodes(): Observable<List<ProblemCodeRes>>

    }

    /**
     * The protocol must be set before getServiceUrl is used below, since both clients read it for
     * their base URL.
     */
    init {
        this.serviceProtocol = "https"

        // Any environment other than Development uses the production host.
        this.serviceURL = if (DGAAppState.AppEnv == ApplicationEnv.Development) {
            DGAAppState.serviceURLDev
        } else {
            DGAAppState.serviceURLProd
        }

        // One logging interceptor instance is shared by the main client and the token client.
        val loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.level = this.loggingLevel

        //  Authorized Session middleware for requests to eM server
        val sessionInterceptor = object : Interceptor {
            // Runs first among the interceptors, so it adds the token once and only sees the final
            // response after the retry interceptor's attempts.
            override fun intercept(chain: Interceptor.Chain): Response {
                var response: Response? = null
                // Session is read on every request, so a token saved by an earlier response is
                // picked up immediately.
                val session = DGAAppState[context].getWebSession()
                val accessToken = session?.AccessToken

                var request = chain.request()
                // Lowercased so the route checks below match regardless of the case used in
                // DGARoutes, for example "forgotPassword".
                val requestUrl = request.url().toString().toLowerCase()

                if (!requestUrl.contains("login") && !requestUrl.contains("forgotpassword") && !requestUrl.contains("signup")) {
                    Log.d("DGARestService: ", "token present: " + (accessToken != null))
                    // With no token the callback fires, but the request still proceeds without the
                    // header.
                    if (accessToken == null) {
                        returnToLoginAction?.callback(null)
                    } else {
                        request = chain.request().newBuilder().addHeader(AUTHORIZATION, accessToken).build()
                    }
                }

                try {
                    // Any "token" response header replaces the stored session, with the same value
                    // used for both WebSession arguments.
                    response = chain.proceed(request)
                    //---- Save response token -------
                    val newToken = response.header("token")
                    if (newToken != null) {
                        saveSession(WebSession(newToken, newToken))
                    }
                    Log.d(TAG, "TOKENS: [token present: ${accessToken != null}, newToken present: ${newToken != null}]")
                    //--------------------------------

                } catch (e: ProtocolException) {
                    e.printStackTrace()
                    Log.d(TAG, "ERROR!!")
                    throw e
                }
                // The body is read fully into a string because it can be consumed only once, and
                // it is needed both for the vcode check and for the caller.
                val responseString: String = response!!.body()!!.string()
                if (response.code() == 401) {
                    // verifyvcode is excluded in addition to the routes skipped above, so a wrong
                    // vcode there does not end the session.
                    if (!requestUrl.contains("login") && !requestUrl.contains("forgotpassword") && !requestUrl.contains("signup") && !requestUrl.contains("verifyvcode")) {
                        if (!responseString.contains("Invalid vcode")) {//Should not return to login when incorrect V code
                            returnToLoginAction?.callback(null)
                        }
                    }
                }
                // A new body is built from the buffered string with the original content type, so
                // downstream code can still read it.
                response = response.newBuilder().body(ResponseBody.create(response.body()!!.contentType(), responseString)).build()
                return response

            }

        }


        // Authorized Session for getting new token
        val tokenServiceHolder: TokenServiceHolder = TokenServiceHolder()
        // Must be set before TokenAuthenticator calls get(), which throws if no service is held.
        tokenServiceHolder.set(getTokenService(loggingInterceptor))


        val tokenAuthenticator: TokenAuthenticator = TokenAuthenticator(tokenServiceHolder)

        //---- Retry requests middleware-----------------------
        val retryInterceptor: Interceptor = object : Interceptor {
            // Sits after the session interceptor, so every attempt resends the same request with
            // the same token header.
            override fun intercept(chain: Interceptor.Chain): Response? {
                var request = chain.request()
                var response: Response? = null

                //Do not retry for certain requests
                for (requestUrl in ignoreRetryRequestList) {
                    // First matching entry sends the request once; exceptions and error responses
                    // go straight back to the caller.
                    if (request.url().toString().contains(requestUrl, true)) {
                        return chain.proceed(request)
                    }
                }

                //Retrying requests up to MAX_TRY_COUNT times
                for (i in 1..MAX_TRY_COUNT) {
                    try {
                        // A non-successful HTTP status does not throw; the loop just tries again
                        // with no delay.
                        response = chain.proceed(request)
                        if (response!!.isSuccessful) {
                            return response
                        }
                    } catch (e: Exception) {
                        //Check if internet connection is available
                        if(!EMNetworkConnectivityMonitor.isNetworkAvailable(context)){
                            Log.d(TAG,"retryInterceptor: No Internet Available: DOnt bother retrying")
                            throw e
                        }
                        //If it was canceled by user
                        if ("Canceled".equals(e.message, true)) {
                            Log.d(TAG, "retryInterceptor: Request canceled, do not retry")
                            throw e
                        } else if (i.equals(MAX_TRY_COUNT)) {
                            Log.d(TAG, "retryInterceptor: max retry count reached, giving up")
                            throw e
                        }
                        try {
                            // Blocks the calling thread: 3000 ms after attempt 1 and 6000 ms after
                            // attempt 2, with attempt 3 rethrowing instead.
                            Thread.sleep((RETRY_BACKOFF_DELAY * i).toLong())
                        } catch (e: InterruptedException) {
                            // Interruption during the backoff is turned into an unchecked
                            // exception, ending the call.
                            throw RuntimeException(e)
                        }

                    }
                }
                // Reached only when every attempt returned an unsuccessful status; the last such
                // response is returned as is.
                return response
            }
        }

        //--------------OKLOG---------------------------------
        val okLogInterceptor: OkLogInterceptor = OkLogInterceptor.builder()
                .build()

        //-----------------------------------------------------
        //Build okHttpClient
        var builder: OkHttpClient.Builder = OkHttpClient.Builder()
                .connectTimeout(300, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .addInterceptor(sessionInterceptor)
                .addInterceptor(retryInterceptor)
                .addInterceptor(okLogInterceptor)

        // HttpLoggingInterceptor is added last, so it logs only requests that already carry the
        // token header.
        if (loggingEnabled)
            builder.addInterceptor(loggingInterceptor)

        val httpClient = builder.build()

        // serializeNulls writes null fields as JSON null instead of omitting them; the token
        // client uses default Gson and omits them.
        val gson = GsonBuilder()
                .serializeNulls()
                .create()

        val retrofit = Retrofit.Builder()
                .client(httpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl(getServiceUrl(""))
                .build()

        dgaRestApi = retrofit.create(DGARestApi::class.java)
    }

    /**
     * Joins protocol, "://", host, "/" and route; the route should not start with a slash or the
     * result will contain two.
     */
    fun getServiceUrl(route: String): String = serviceProtocol + "://" + serviceURL + "/" + route

    /**
     * This client has neither the session nor the retry interceptor, so refresh calls carry no
     * token header, are tried once, and never trigger return-to-login.
     */
    private fun getTokenService(loggingInterceptor: HttpLoggingInterceptor): TokenService {
        var builder: OkHttpClient.Builder = OkHttpClient.Builder()
        if (loggingEnabled)
            builder.addInterceptor(loggingInterceptor)

        val httpClient = builder.build()
        val retrofit = Retrofit.Builder()
                .client(httpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(getServiceUrl(""))
                .build()
        return retrofit.create(TokenService::class.java)
    }

    /**
     * A session with an empty access token is logged and not stored, so the previous session stays
     * in place.
     */
    private fun saveSession(session: WebSession) {
        if (session.AccessToken != "") {
            DGAAppState[context!!].saveWebSession(session)
        } else {
            Log.d("MCWebService saveToken", "Token has no value - error in previous call?")
        }
    }

    /**
     * Returns a Call rather than an Observable, so TokenAuthenticator can run it synchronously
     * with execute().
     */
    interface TokenService {
        @POST(DGARoutes.REFRESH_TOKEN)
        fun refreshToken(@Body request: RefreshTokenReq): Call<WebSession>
    }


    /**
     * Lets the authenticator be built with a holder whose service is supplied separately through
     * set().
     */
    inner class TokenServiceHolder {
        internal var tokenService: TokenService? = null
        fun get(): TokenService = tokenService!!
        fun set(tokenService: TokenService) {
            this.tokenService = tokenService
        }
    }

    inner class TokenAuthenticator
    (internal var tokenServiceHolder: TokenServiceHolder) : Authenticator {

        // Under OkHttp's Authenticator contract, returning a request retries it and returning null
        // gives up and passes on the original response.
        override fun authenticate(route: Route?, response: Response): Request? {
            val refreshTokenService = tokenServiceHolder.get()
            val session = DGAAppState[context!!].getWebSession()

            // A stored token is reused as is: the request is retried with it, and no refresh is
            // made.
            var newToken = session?.AccessToken
            if (newToken == null) {
                // Refresh runs only when no token is stored; a null request from
                // RefreshTokenReq.get fails the !! with an exception.
                val req = RefreshTokenReq.get(context!!)
                // A synchronous call on the thread OkHttp uses for authentication; a non-2xx
                // response gives a null body and so a null token.
                val tokenResponse = refreshTokenService.refreshToken(req!!).execute()
                val newSession = tokenResponse.body()
                newToken = tokenResponse.body()?.AccessToken
                if (newSession != null) {
                    Log.d(TAG, "authenticate: new token received")
                    saveSession(newSession)
                }
                Log.d(TAG, "authenticate: " + route?.address())
            }

            // Still no token after the refresh attempt, so the user is sent back to login and the
            // request is abandoned.
            if (newToken == null) {
                if (returnToLoginAction != null)
                    returnToLoginAction!!.callback(null)
                return null
            }
            // header() replaces any existing token header rather than adding a second one.
            return response.request().newBuilder()
                    .header(AUTHORIZATION, newToken)
                    .build()
        }
    }


}
