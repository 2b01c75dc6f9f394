/*
 * Gets the device's current coordinate from the fused location client, and returns null when no
 * location permission is granted. It first asks for a fresh high-accuracy fix and gives up after
 * eight seconds. It then falls back to the last cached fix, and a failure in either request counts
 * as no fix.
 */
package com.norratra.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.norratra.data.model.Coordinate
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await

class DeviceLocationProvider(context: Context) : LocationProvider {

    /**
     * Only the application context is stored, so the caller's context is not kept by this
     * provider.
     */
    private val appContext = context.applicationContext
    private val client: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(appContext)

    @SuppressLint("MissingPermission") // guarded by hasLocationPermission() below
    override suspend fun currentLocation(): Coordinate? {
        if (!hasLocationPermission()) return null
        // A fix arriving after 8,000 ms is treated the same as a missing one.
        val fresh: Location? = withTimeoutOrNull(8_000L) {
            runCatching {
                client.getCurrentLocation(
                    Priority.PRIORITY_HIGH_ACCURACY,
                    CancellationTokenSource().token,
                ).await()
            }.getOrNull()
        }
        // Fall back to the last known fix when no fresh one arrives in time.
        val location: Location? = fresh ?: runCatching { client.lastLocation.await() }.getOrNull()
        // Returns null when both the fresh and the cached attempt yield nothing.
        return location?.let { Coordinate(it.latitude, it.longitude) }
    }

    /**
     * Fine or coarse permission alone is enough to return true.
     */
    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
}
