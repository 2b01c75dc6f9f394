/* Stand-in for MapLibre's LatLng (see org.maplibre.android.MapLibre). */
package org.maplibre.android.geometry

/**
 * Plain coordinate pair.
 */
data class LatLng(val latitude: Double, val longitude: Double)
