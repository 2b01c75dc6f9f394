/*
 * Stand-in for MapLibre's MapView and MapLibreMap (see org.maplibre.android.MapLibre): a plain
 * view that keeps markers and camera in memory. Each marker is a clickable child view whose
 * content description is its title, placed by its offset from the camera's target.
 */
package org.maplibre.android.maps

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import kotlin.math.pow

/**
 * Map setup finishes on this view's next post, and each camera move synchronously repositions
 * every marker view before idle listeners run.
 */
class MapView(context: Context) : FrameLayout(context) {
    private val map = MapLibreMap(this)

    fun getMapAsync(callback: OnMapReadyCallback) {
        post { callback.onMapReady(map) }
    }
}

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapLibreMap internal constructor(private val view: MapView) {
    private val markers = linkedMapOf<Marker, ImageView>()
    private val idleListeners = mutableListOf<OnCameraIdleListener>()
    private var markerClickListener: OnMarkerClickListener? = null

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0)
        private set

    /** No tiles are drawn here, so the style is not loaded. */
    @Suppress("UNUSED_PARAMETER")
    fun setStyle(url: String) = Unit

    fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker(options.position, options.title)
        val child = ImageView(view.context).apply {
            setImageBitmap(options.icon?.bitmap)
            contentDescription = options.title
            // The listener's return value is ignored here, whereas MapLibre selects the marker and
            // shows its info window when it returns false.
            setOnClickListener { markerClickListener?.onMarkerClick(marker) }
        }
        markers[marker] = child
        view.addView(child, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        place(marker, child)
        return marker
    }

    fun clear() {
        markers.values.forEach(view::removeView)
        markers.clear()
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener) {
        markerClickListener = listener
    }

    fun addOnCameraIdleListener(listener: OnCameraIdleListener) {
        idleListeners += listener
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.position
        markers.forEach(::place)
        idleListeners.toList().forEach { it.onCameraIdle() }
    }

    /** Moves at once; the camera is idle again right after. */
    @Suppress("UNUSED_PARAMETER")
    fun animateCamera(update: CameraUpdate, durationMs: Int) = moveCamera(update)

    private fun place(marker: Marker, child: ImageView) {
        // Web Mercator's scale at this zoom, 256 px tiles, without the latitude stretch.
        val pxPerDegree = 256 * 2.0.pow(cameraPosition.zoom) / 360
        child.translationX = ((marker.position.longitude - cameraPosition.target.longitude) * pxPerDegree).toFloat()
        child.translationY = ((cameraPosition.target.latitude - marker.position.latitude) * pxPerDegree).toFloat()
    }

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }
}
