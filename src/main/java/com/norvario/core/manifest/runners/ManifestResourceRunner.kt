package com.norvario.core.manifest.runners

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/**
 * Finds the icons bundled with the app by the names manifests give them.
 */
class ManifestResourceRunner private constructor(private val context: Context) {

    fun getMenuIcon(name: String?): Drawable? {
        if (name.isNullOrEmpty()) return null
        val id = context.resources.getIdentifier(name, "drawable", context.packageName)
        return if (id == 0) null else ContextCompat.getDrawable(context, id)?.mutate()
    }

    companion object {
        fun getInstance(context: Context?): ManifestResourceRunner? = context?.let { ManifestResourceRunner(it) }
    }
}
