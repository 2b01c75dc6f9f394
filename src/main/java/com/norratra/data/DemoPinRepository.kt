/*
 * Keeps pins in a MutableStateFlow, so every collector of observePins receives each new list that
 * createPin assigns. Nine sample pins are seeded at construction. Their creation times are set
 * back from one shared timestamp, so they have different ages and expire at different times.
 * Nothing is ever removed, and expiry is not checked here.
 */
package com.norratra.data

import com.norratra.data.model.Coordinate
import com.norratra.data.model.Mood
import com.norratra.data.model.Pin

import java.util.UUID

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * In-memory repository used when Firebase is unavailable. Seeds a handful of
 * sample pins.
 */
class DemoPinRepository : PinRepository {

    /**
     * Captured once at construction, so seed ages are measured from when the repository was built,
     * not from when pins are first observed.
     */
    private val now = System.currentTimeMillis()

    private val pins = MutableStateFlow(seedPins(now))

    /**
     * Ignores center and radiusMeters and emits the whole list, including pins the user created.
     */
    override fun observePins(center: Coordinate, radiusMeters: Double): Flow<List<Pin>> =
        pins

    override suspend fun createPin(mood: Mood, message: String, location: Coordinate) {
        val now = System.currentTimeMillis()
        // Assigning a new list (old plus one) is what makes the StateFlow emit; changing the old
        // list in place would not notify collectors.
        pins.value = pins.value + Pin(
            id = UUID.randomUUID().toString(),
            mood = mood,
            message = message,
            location = location,
            createdAt = now,
            // Pins live for two hours.
            expiresAt = now + TWO_HOURS,
            isUser = true,
        )
    }

    private fun seedPins(now: Long): List<Pin> {
        val seeds = listOf(
            Triple(Mood.HYPE, Coordinate(41.8925, -87.6240),
                "Live jazz just kicked off, place is electric \uD83C\uDFB7"),
            Triple(Mood.CHILL, Coordinate(41.8860, -87.6360),
                "Quiet corner cafe, great for reading. Plenty of seats."),
            Triple(Mood.CROWDED, Coordinate(41.8845, -87.6200),
                "Rooftop is PACKED. 30 min wait at the door rn."),
            Triple(Mood.SKETCHY, Coordinate(41.8960, -87.6330),
                "Dark alley off the main strip, take the long way."),
            Triple(Mood.HYPE, Coordinate(41.8810, -87.6280),
                "Block party went off, free tacos by the corner!"),
            Triple(Mood.CHILL, Coordinate(41.8905, -87.6175),
                "Lakefront breeze, sunset hitting just right."),
            Triple(Mood.CROWDED, Coordinate(41.8790, -87.6340),
                "Farmers market mobbed but worth it. Go early."),
            Triple(Mood.HYPE, Coordinate(41.8950, -87.6285),
                "DJ set just started, line moving fast \uD83D\uDD0A"),
            Triple(Mood.SKETCHY, Coordinate(41.8830, -87.6420),
                "Sketchy parking situation, lots full + tow signs."),
        )
        // Stagger creation times.
        val agoMinutes = listOf(8, 23, 4, 41, 16, 35, 52, 2, 28)
        // Example: index 3 is 41 minutes old, so createdAt = now − 2,460,000 ms and it expires 79
        // minutes after now. agoMinutes must have at least as many entries as seeds.
        return seeds.mapIndexed { i, (mood, loc, msg) ->
            val created = now - agoMinutes[i] * 60_000L
            Pin(
                id = "demo-$i",
                mood = mood,
                message = msg,
                location = loc,
                createdAt = created,
                // Pins live for two hours.
                expiresAt = created + TWO_HOURS,
            )
        }
    }
}
