/*
 * Stand-in for MapLibre's Android SDK, whose renderer is native code that can't load on this JVM.
 * Nothing needs setting up here.
 */
package org.maplibre.android

import android.content.Context

class MapLibre private constructor() {
    companion object {
        private val instance = MapLibre()

        /**
         * The context is ignored. MapLibre's own getInstance uses it to set up the SDK.
         */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun getInstance(context: Context): MapLibre = instance
    }
}
