/*
 * Stores pins as documents in a "pins" collection with a geohash field, and streams nearby ones
 * through one snapshot listener per geohash range. GeoFire turns the center and radius into query
 * bounds. Each listener parses its documents, drops malformed, too-distant or expired ones, and
 * stores the rest in its own slot. It then emits the deduplicated union of all slots. Closing the
 * flow removes every listener.
 */
package com.norratra.data

import com.firebase.geofire.GeoFireUtils
import com.firebase.geofire.GeoLocation
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.norratra.data.model.Coordinate
import com.norratra.data.model.Mood
import com.norratra.data.model.Pin

import java.util.Date

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

/** Production repository backed by Firestore + GeoFire geohash bounds. */
class FirestorePinRepository(
    private val db: FirebaseFirestore,
) : PinRepository {

    override fun observePins(center: Coordinate, radiusMeters: Double): Flow<List<Pin>> =
        callbackFlow {
            val geoCenter = GeoLocation(center.latitude, center.longitude)
            val bounds = GeoFireUtils.getGeoHashQueryBounds(geoCenter, radiusMeters)

            // Aggregate each bounding box's results into one combined list.
            val partials = MutableList(bounds.size) { emptyList<Pin>() }
            // Listeners are registered while building this list, so awaitClose can remove all of
            // them when the collector cancels.
            val registrations = buildList {
                bounds.forEachIndexed { index, bound ->
                    val reg = db.collection("pins")
                        .orderBy("geohash")
                        .startAt(bound.startHash)
                        .endAt(bound.endHash)
                        .addSnapshotListener { snapshot, error ->
                            if (error != null) return@addSnapshotListener
                            // Expiry is judged against the device clock only when a snapshot
                            // arrives, so an expired pin disappears only when its range's listener
                            // fires again.
                            val now = System.currentTimeMillis()
                            // Documents whose mood fromWire does not map, or that lack lat, lng or
                            // expireAt, are skipped without failing the rest of the snapshot.
                            val pins = snapshot?.documents.orEmpty().mapNotNull { doc ->
                                val mood = Mood.fromWire(doc.getString("mood")) ?: return@mapNotNull null
                                val lat = doc.getDouble("lat") ?: return@mapNotNull null
                                val lng = doc.getDouble("lng") ?: return@mapNotNull null
                                val expireAt = doc.getTimestamp("expireAt")?.toDate()?.time
                                    ?: return@mapNotNull null

                                // geohash is a coarse prefix filter — re-check true radius.
                                val dist = GeoFireUtils.getDistanceBetween(
                                    GeoLocation(lat, lng), geoCenter
                                )
                                // Example: with the default 5,000 m radius, a pin 5,200 m away can
                                // fall inside a geohash range but is dropped here.
                                if (dist > radiusMeters || expireAt <= now) return@mapNotNull null

                                Pin(
                                    id = doc.id,
                                    mood = mood,
                                    message = doc.getString("message").orEmpty(),
                                    location = Coordinate(lat, lng),
                                    createdAt = doc.getTimestamp("createdAt")?.toDate()?.time ?: now,
                                    expiresAt = expireAt,
                                )
                            }
                            // Each listener writes only its own index, so a later snapshot
                            // replaces just that range's pins. Slots not yet filled add nothing,
                            // so early emissions can be partial.
                            partials[index] = pins
                            // Dedupe across overlapping bounding boxes by pin id.
                            val merged = partials.flatten().associateBy { it.id }.values.toList()
                            trySend(merged)
                        }
                    add(reg)
                }
            }
            awaitClose { registrations.forEach { it.remove() } }
        }

    /**
     * Writes a document in the shape observePins reads. createdAt comes from the server clock
     * while expireAt comes from the device clock. The call suspends until the add task completes.
     */
    override suspend fun createPin(mood: Mood, message: String, location: Coordinate) {
        val now = System.currentTimeMillis()
        val geohash = GeoFireUtils.getGeoHashForLocation(
            GeoLocation(location.latitude, location.longitude)
        )
        db.collection("pins").add(
            mapOf(
                "mood" to mood.wireName,
                "message" to message,
                "lat" to location.latitude,
                "lng" to location.longitude,
                "geohash" to geohash,
                "createdAt" to FieldValue.serverTimestamp(),
                // Pins live for two hours.
                "expireAt" to Timestamp(Date(now + TWO_HOURS)),
            )
        ).await()
    }
}
