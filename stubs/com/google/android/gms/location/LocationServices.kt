/*
 * Stand-in for Google Play services' fused location provider, which needs Play services on a
 * device: it answers with Android's LocationManager last known fix, GPS first, then network.
 */
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class FusedLocationProviderClient internal constructor(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @get:SuppressLint("MissingPermission")
    val lastLocation: Task<Location?>
        get() = Tasks.forResult(
            manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER),
        )

    /**
     * Ignores priority and token and returns only the cached fix. Play services works out a
     * current fix instead.
     */
    fun getCurrentLocation(priority: Int, token: CancellationToken): Task<Location?> = lastLocation
}
