/*
 * Base for feed downloaders. Subclasses implement download, build a Retrofit for the feed's base
 * url with getRetrofit, and report through the ReturnDelegate.
 */
package com.norvario.core.parsers

import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.transactions.ReturnDelegate
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Downloads a feed and hands its parsed content, a T, to the delegate.
 */
abstract class Controller<T>(val mAct: CoordinatorActivity) {

    /**
     * A new Retrofit is built on each call. It uses APICoordinator's shared client, the shared
     * Moshi and RxJava2 call adapters.
     */
    fun getRetrofit(baseUrl: String): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(APICoordinator.client)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()

    abstract fun download(feed: String, onResult: ReturnDelegate<T>)

    companion object {
        // One Moshi shared by every controller; its reflective Kotlin adapter builds Kotlin
        // classes through their constructors, so constructor defaults fill absent fields.
        private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    }
}
