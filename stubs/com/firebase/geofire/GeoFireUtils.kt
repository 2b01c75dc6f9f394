/*
 * Stand-in for GeoFire's geohash helpers (geofire-android-common is not served); the geohash and
 * distance work is done by ch.hsr:geohash.
 */
package com.firebase.geofire

import ch.hsr.geohash.GeoHash
import ch.hsr.geohash.WGS84Point
import ch.hsr.geohash.queries.GeoHashCircleQuery
import ch.hsr.geohash.util.VincentyGeodesy

data class GeoLocation(val latitude: Double, val longitude: Double)

/** Every geohash from [startHash] to [endHash], both inclusive. */
data class GeoQueryBounds(val startHash: String, val endHash: String)

object GeoFireUtils {
    private const val PRECISION = 10

    @JvmStatic
    fun getGeoHashForLocation(location: GeoLocation): String =
        GeoHash.geoHashStringWithCharacterPrecision(location.latitude, location.longitude, PRECISION)

    /** Ranges that together hold every geohash within [radius] metres of [center]. */
    @JvmStatic
    fun getGeoHashQueryBounds(center: GeoLocation, radius: Double): List<GeoQueryBounds> =
        GeoHashCircleQuery(center.point(), radius).searchHashes.map { hash ->
            // A hash of any bit length covers the base32 strings from its all-zero to its all-one
            // extension to whole characters.
            val bits = hash.significantBits()
            val whole = (bits + 4) / 5 * 5
            val ones = if (whole == bits) 0L else (-1L ushr bits) and (-1L shl (64 - whole))
            GeoQueryBounds(
                GeoHash.fromLongValue(hash.longValue(), whole).toBase32(),
                GeoHash.fromLongValue(hash.longValue() or ones, whole).toBase32() + "~",
            )
        }

    /** Distance in metres. */
    @JvmStatic
    fun getDistanceBetween(a: GeoLocation, b: GeoLocation): Double =
        VincentyGeodesy.distanceInMeters(a.point(), b.point())

    private fun GeoLocation.point() = WGS84Point(latitude, longitude)
}
