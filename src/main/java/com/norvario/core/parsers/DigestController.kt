/*
 * Fetches a digest feed and hands back the parsed list. The feed URL is split at its last slash
 * into a base URL for Retrofit and a final path for the API call. The request runs on the IO
 * scheduler, and the result or error message reaches the ReturnDelegate on the main thread. The
 * subscription disposes itself after either callback.
 */
package com.norvario.core.parsers

import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.models.DigestObject
import com.norvario.core.transactions.ReturnDelegate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class DigestController (mAct: CoordinatorActivity) : Controller<List<DigestObject>>(mAct) {

    // Download and Parse through to get downloaded data array
    override fun download(feed: String, onResult: ReturnDelegate<List<DigestObject>>) {
        var digestDisposable: Disposable? = null
        val uri = feed.substring(0, (feed.lastIndexOf('/', feed.length)+1) )
        val retrofit =
            getRetrofit(uri)
        val getDigest = retrofit.create(APICoordinator.API::class.java)
        val end = feed.substring((feed.lastIndexOf('/', feed.length)+1) )

        digestDisposable = getDigest.getDigestFeed(end)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ responseData ->
                onResult.receive(responseData)
                // Results arrive through the main-thread scheduler, so this callback runs after
                // subscribe has returned and digestDisposable is assigned.
                digestDisposable?.dispose()
            }, {throwable ->
                onResult.error(throwable.message)
                digestDisposable?.dispose()
            })
    }
}
