/*
 * Wraps a MapLibre map handle so it can recenter the camera and draw pins as round markers colored
 * by mood. render keeps the latest pin list even before a map is attached. It redraws only when
 * the joined id and mood signature of the pins changes. Tapping a pin goes through onPinTap, which
 * does nothing until a caller replaces it.
 */
package com.norratra.ui.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.ui.graphics.toArgb

import com.norratra.data.model.Coordinate
import com.norratra.data.model.Pin

import org.maplibre.android.annotations.IconFactory
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

internal class NativeMapController {
    var map: MapLibreMap? = null
    var lastRecenter: Coordinate? = null
    var lastPinSignature = ""
    var currentPins: List<Pin> = emptyList()
    var onPinTap: (Pin) -> Unit = {}

    fun recenter(coordinate: Coordinate) {
        // Stored even while map is null, so the coordinate is still recorded before the map is
        // attached.
        lastRecenter = coordinate
        // Animates to zoom 14 over 700 ms.
        map?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(coordinate.latitude, coordinate.longitude), 14.0), 700)
    }

    fun render(mapView: MapView, pins: List<Pin>) {
        currentPins = pins
        val currentMap = map ?: return
        // Skip redrawing markers when the pin set hasn't changed.
        val signature = pins.joinToString { "${it.id}:${it.mood}" }
        // Two pins give a signature like "a:X, b:Y". A pin that only changes location keeps the
        // same signature and is not redrawn.
        if (signature == lastPinSignature) return
        lastPinSignature = signature
        // Clears every annotation, then re-adds all pins, with the pin id as the marker title.
        currentMap.clear()
        val icons = IconFactory.getInstance(mapView.context)
        pins.forEach { pin ->
            currentMap.addMarker(
                MarkerOptions()
                    .position(LatLng(pin.location.latitude, pin.location.longitude))
                    .title(pin.id)
                    .icon(icons.fromBitmap(markerBitmap(pin.mood.color.toArgb())))
            )
        }
    }
}

/** A small round marker icon in [argb]. */
internal fun markerBitmap(argb: Int): Bitmap {
    // A radius-18 circle centered at (18, 18) exactly fills the 36×36 bitmap.
    val bitmap = Bitmap.createBitmap(36, 36, Bitmap.Config.ARGB_8888)
    Canvas(bitmap).drawCircle(18f, 18f, 18f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = argb })
    return bitmap
}
