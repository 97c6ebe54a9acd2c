package com.norvario.core.manifest.runners

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.norvario.core.R

/**
 * Finds the icons bundled with the app by the names manifests give them; a name the app does not
 * bundle gets a plain placeholder.
 */
class ManifestResourceRunner private constructor(private val context: Context) {

    fun getMenuIcon(name: String?): Drawable? {
        // A null or empty name gives no icon at all, unlike an unknown name.
        if (name.isNullOrEmpty()) return null
        // getIdentifier returns 0 when no drawable has this name.
        val id = context.resources.getIdentifier(name, "drawable", context.packageName)
        // mutate keeps tint or alpha set by callers off other uses of the same drawable.
        return ContextCompat.getDrawable(context, if (id == 0) R.drawable.placeholder_icon else id)?.mutate()
    }

    companion object {
        /**
         * This makes a new runner on each call; it is null only for a null context.
         */
        fun getInstance(context: Context?): ManifestResourceRunner? = context?.let { ManifestResourceRunner(it) }
    }
}
