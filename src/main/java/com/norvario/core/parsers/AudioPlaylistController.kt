/*
 * Fetches a playlist feed through Retrofit on the io scheduler and hands the parsed list, or the
 * error's message, to the delegate on the main thread.
 */
package com.norvario.core.parsers

import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.models.AudioVideoFileData
import com.norvario.core.transactions.ReturnDelegate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Downloads a playlist feed: a JSON array of audio or video items.
 */
class AudioPlaylistController(mAct: CoordinatorActivity) : Controller<List<AudioVideoFileData>?>(mAct) {

    override fun download(feed: String, onResult: ReturnDelegate<List<AudioVideoFileData>?>) {
        // The index just past the last slash splits the url. For example, a/b/feed.json gives base
        // a/b/ and path feed.json, and the base keeps the trailing slash that Retrofit needs.
        val split = feed.lastIndexOf('/') + 1
        getRetrofit(feed.substring(0, split)).create(APICoordinator.API::class.java)
            .getPlaylistFeed(feed.substring(split))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onResult.receive(it) }, { onResult.error(it.message) })
    }
}
