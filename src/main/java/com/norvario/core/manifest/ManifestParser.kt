package com.norvario.core.manifest

import android.util.Log
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.error.OCVLog
import com.norvario.core.models.MainManifestFeed
import com.norvario.core.transactions.Delegate
import com.norvario.core.transactions.ReturnDelegate
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Loads manifests by key from the app's server and keeps the current one.
 */
class ManifestParser private constructor() {
    var activity: ManifestActivity? = null
    var appManifest: MainManifestFeed? = null
        private set

    /**
     * Loads the app's own manifest; onParsed runs on the UI thread once it is current. The manifest
     * is kept, and when the server cannot be reached the kept copy is made current instead. Any
     * other failure is logged and shown to the user.
     */
    fun parse(act: ManifestActivity, onParsed: Delegate) {
        // This is kept for deliver. Only once an activity is set do results reach the UI thread.
        activity = act
        parseManifestByKey(act.manifestKey, object : ReturnDelegate<String> {
            override fun receive(value: String) {
                // appManifest is already the new manifest here, because deliver sets it just
                // before calling receive.
                act.transactionCoordinator.cache("manifest", "appManifest", appManifest)
                onParsed.execute()
            }

            override fun error(error: String) {
                // Only the UNREACHABLE text, compared by value, falls back to the cache. An HTTP
                // error or unreadable JSON means the server answered, so it never does.
                val kept = if (error == UNREACHABLE) act.transactionCoordinator.load("manifest", "appManifest") as MainManifestFeed? else null
                if (kept != null) {
                    setAndConfigureManifest(kept, false)
                    onParsed.execute()
                    return
                }
                // stopLoading is called only on this failing path; after success, the loading
                // state is left to onParsed.
                act.stopLoading()
                OCVLog.e("ManifestParser", error)
                OCVDialog.createAlertDialog(act, error)
            }
        })
    }

    /**
     * Loads the manifest stored under key and makes it current; the delegate gets the JSON text,
     * or a message for the user, on the UI thread.
     */
    fun parseManifestByKey(key: String, onResult: ReturnDelegate<String>) {
        // The key is appended to the URL unencoded.
        val request = Request.Builder().url(MANIFEST_URL + key).build()
        APICoordinator.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Every IOException becomes the UNREACHABLE text, which parse relies on to try the
                // cached manifest.
                deliver { onResult.error(UNREACHABLE) }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read before the status check, so it is consumed either way. A
                // missing body reads as empty text.
                val text = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    deliver { onResult.error(if (response.code == 404) "No content was found for \"$key\"." else "Unable to load content (HTTP ${response.code}).") }
                    return
                }
                // Malformed JSON, or a JSON null, leaves manifest null, which is reported to the
                // user rather than thrown.
                val manifest = try {
                    adapter.fromJson(text)
                } catch (e: Exception) {
                    null
                }
                // Parsing stays on the network thread; only setting the manifest and calling the
                // delegate go through deliver.
                deliver {
                    if (manifest == null) {
                        onResult.error("The content for \"$key\" could not be read.")
                    } else {
                        setAndConfigureManifest(manifest, true)
                        onResult.receive(text)
                    }
                }
            }
        })
    }

    /**
     * A department ID is used directly as a manifest key.
     */
    fun parseAllInOneLogin(deptID: String, onResult: ReturnDelegate<String>) = parseManifestByKey(deptID, onResult)

    /**
     * Makes the manifest current; fromNetwork is false for a copy from the cache. A missing copy
     * (null from Java) throws and leaves the current manifest in place.
     */
    fun setAndConfigureManifest(manifest: MainManifestFeed, fromNetwork: Boolean) {
        appManifest = manifest
        Log.i("ManifestParser", if (fromNetwork) "manifest loaded" else "cached manifest in use")
    }

    private fun deliver(action: () -> Unit) {
        val act = activity
        // With no activity set, the action runs on the network callback's thread.
        if (act != null) act.runOnUiThread(action) else action()
    }

    companion object {
        const val MANIFEST_URL = "https://api.appmaker.example/apps/manifest/"
        const val UNREACHABLE = "Unable to load content. Please check your internet connection."
        private val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(MainManifestFeed::class.java)
        /**
         * This is the single instance; the private constructor prevents any other.
         */
        private val instance = ManifestParser()

        fun getInstance(): ManifestParser = instance
    }
}
