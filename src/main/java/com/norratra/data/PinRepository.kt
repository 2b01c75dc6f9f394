package com.norratra.data

import com.norratra.data.model.Coordinate
import com.norratra.data.model.Mood
import com.norratra.data.model.Pin

import kotlinx.coroutines.flow.Flow

/**
 * 2 × 60 × 60 × 1000 = 7,200,000 ms, the two-hour lifetime of every pin.
 */
internal const val TWO_HOURS = 2L * 60L * 60L * 1000L

interface PinRepository {
    /** Streams pins around [center]. */
    fun observePins(center: Coordinate, radiusMeters: Double = 5_000.0): Flow<List<Pin>>

    /** Publishes a new pin. */
    suspend fun createPin(mood: Mood, message: String, location: Coordinate)
}
