/* Stand-in for MapLibre's marker annotations (see org.maplibre.android.MapLibre). */
package org.maplibre.android.annotations

import android.content.Context
import android.graphics.Bitmap
import org.maplibre.android.geometry.LatLng

class Icon internal constructor(internal val bitmap: Bitmap)

class IconFactory private constructor() {
    fun fromBitmap(bitmap: Bitmap) = Icon(bitmap)

    companion object {
        private val instance = IconFactory()

        // The context is ignored in this stub, unlike MapLibre, which keeps it to load icons.
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun getInstance(context: Context) = instance
    }
}

class MarkerOptions {
    internal var position = LatLng(0.0, 0.0)
    internal var title: String? = null
    internal var icon: Icon? = null

    fun position(position: LatLng) = apply { this.position = position }

    fun title(title: String) = apply { this.title = title }

    fun icon(icon: Icon) = apply { this.icon = icon }
}

class Marker internal constructor(internal val position: LatLng, val title: String?)
