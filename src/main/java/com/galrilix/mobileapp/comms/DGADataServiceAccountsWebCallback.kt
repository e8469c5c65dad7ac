/*
 * Loads the account list from the service's API on a new thread and handles it on the main thread.
 * A usable reply replaces the service's accountsCache, with an expiry from getExpDate, before
 * successCallback gets the list. A request error goes to the service's error handler and then to
 * failureCallback. Running the request only takes calling the object.
 */
package com.galrilix.mobileapp.comms

import com.galrilix.mobileapp.models.DGACacheModel
import com.galrilix.mobileapp.models.res.AccountListRes
import com.fenlavo.emoba.delegates.Callback
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Unlike the sibling callbacks, failureCallback comes before successCallback here, so positional
 * arguments must follow this order.
 */
internal class DGADataServiceAccountsWebCallback(
    private val service: DGADataService,
    private val failureCallback: Callback?,
    private val successCallback: Callback?,
    private val completeCallback: Callback?
) : () -> Unit {

    override fun invoke() {
        service.api
            ?.getAccounts()
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : Observer<AccountListRes> {
                override fun onSubscribe(d: Disposable) {}
                override fun onNext(value: AccountListRes) {
                    // A reply without an accounts list counts as a failure with a null argument.
                    // The old accountsCache is kept, and onComplete still fires afterwards.
                    if (value.accounts == null) {
                        failureCallback?.callback(null)
                    } else {
                        service.accountsCache =
                            DGACacheModel(value.accounts, service.getExpDate(DGADataService.CacheType.accounts))
                        successCallback?.callback(value.accounts)
                    }
                }

                // handleWebResponseErrors runs on every error here, with no Activity check.
                override fun onError(e: Throwable) {
                    service.handleWebResponseErrors(e)
                    failureCallback?.callback(e)
                }

                override fun onComplete() {
                    completeCallback?.callback(null)
                }
            })
    }
}
