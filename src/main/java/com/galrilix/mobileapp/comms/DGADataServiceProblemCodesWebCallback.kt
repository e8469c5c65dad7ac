/*
 * Loads the problem code list from the service's API on a new thread and delivers it on the main
 * thread. The whole list replaces the service's problemsCache, with an expiry for the problems
 * cache type, before successCallback receives it. Errors go to the service's handler and then to
 * failureCallback. completeCallback fires only after a normal end.
 */
package com.galrilix.mobileapp.comms

import com.galrilix.mobileapp.models.DGACacheModel
import com.galrilix.mobileapp.models.res.ProblemCodeRes
import com.fenlavo.emoba.delegates.Callback
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

internal class DGADataServiceProblemCodesWebCallback(
    private val service: DGADataService,
    private val successCallback: Callback?,
    private val failureCallback: Callback?,
    private val completeCallback: Callback?
) : () -> Unit {

    override fun invoke() {
        // If service.api is null, nothing is requested and no callback fires.
        service.api
            ?.getProblemCodes()
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : Observer<List<ProblemCodeRes>> {
                override fun onSubscribe(d: Disposable) {}
                override fun onNext(value: List<ProblemCodeRes>) {
                    // An empty list is cached and passed on like any other reply.
                    service.problemsCache = DGACacheModel(value, service.getExpDate(DGADataService.CacheType.problems))
                    successCallback?.callback(value)
                }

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
