/* Stand-in for MapLibre's camera classes (see org.maplibre.android.MapLibre). */
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

/**
 * Holds only target and zoom. MapLibre's CameraPosition also carries bearing and tilt.
 */
data class CameraPosition(val target: LatLng, val zoom: Double)

class CameraUpdate internal constructor(internal val position: CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double) = CameraUpdate(CameraPosition(latLng, zoom))
}
