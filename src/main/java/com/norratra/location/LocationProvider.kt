package com.norratra.location

import com.norratra.data.model.Coordinate

/**
 * Source of the device's current location, or null when it is unavailable.
 */
interface LocationProvider {
    /**
     * Returns null rather than a fix when unavailable; callers must handle that case.
     */
    suspend fun currentLocation(): Coordinate?
}
