/*
 * Loads the contacts for one csNo from the service's API on a new thread and handles the reply on
 * the main thread. The reply is converted with AccountContactModel.getList, cached under csNo with
 * an expiry from getExpDate, and then handed to successCallback. Errors go to the service's
 * handler and then to failureCallback.
 */
package com.galrilix.mobileapp.comms

import com.galrilix.mobileapp.models.AccountContactModel
import com.galrilix.mobileapp.models.DGACacheModel
import com.galrilix.mobileapp.models.res.ContactsListRes
import com.fenlavo.emoba.delegates.Callback
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

internal class DGADataServiceContactsWebCallback(
    private val service: DGADataService,
    private val csNo: String,
    private val successCallback: Callback?,
    private val failureCallback: Callback?,
    private val completeCallback: Callback?
): () -> Unit {

    override fun invoke() {
        service.api
            ?.getContacts(csNo)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeWith(object : DisposableObserver<ContactsListRes>() {
                override fun onNext(value: ContactsListRes) {
                    // getList is called twice, once for the cache entry and once for the value
                    // passed to successCallback.
                    service.contactsCache.put(csNo, DGACacheModel(AccountContactModel.getList(value.contacts), service.getExpDate(DGADataService.CacheType.contacts)))
                    successCallback?.callback(AccountContactModel.getList(value.contacts))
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
