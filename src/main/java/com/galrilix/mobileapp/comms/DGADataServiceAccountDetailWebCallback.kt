/*
 * Fetches one account's detail by csNo from the service's API on a new thread and delivers it on
 * the main thread. It stores the result in the service's per-account cache with an expiry from
 * getExpDate, then reports to whichever optional callbacks were given. The object is a no-argument
 * function, so the service starts the request just by calling it.
 */
package com.galrilix.mobileapp.comms

import android.app.Activity
import com.galrilix.mobileapp.models.AccountModel
import com.galrilix.mobileapp.models.DGACacheModel
import com.fenlavo.emoba.delegates.Callback
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

internal class DGADataServiceAccountDetailWebCallback  (
    private val service: DGADataService,
    private val csNo: String,
    private val successCallback: Callback?,
    private val failureCallback: Callback?,
    private val completeCallback: Callback?
): () -> Unit {

    override fun invoke() {
        // If service.api is null, the safe-call chain stops here and no callback fires at all.
        service.api
            ?.getAccountDetail(csNo)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : Observer<AccountModel> {
                override fun onSubscribe(d: Disposable) {}
                override fun onNext(value: AccountModel) {
                    // The cache is written before successCallback runs, so the callback already
                    // finds the fresh entry for csNo.
                    service.accountDetailCache.put(
                        csNo, DGACacheModel(value, service.getExpDate(DGADataService.CacheType.accounts))
                    )
                    successCallback?.callback(value)
                }
                override fun onError(e: Throwable) {
                    // handleWebResponseErrors runs only when the service's context is an Activity,
                    // but failureCallback fires either way. completeCallback does not follow an
                    // error.
                    if (service.context is Activity) {
                        service.handleWebResponseErrors(e)
                    }
                    failureCallback?.callback(e)
                }
                override fun onComplete() {
                    completeCallback?.callback(null)
                }
            })
    }
}
