/*
 * Checks both pin repositories the application can build. The demo test uses the application as
 * Robolectric created it, with no FirebaseApp, and expects the demo repository: nine seeded pins
 * with two-hour lives and distinct creation times, and new pins shared with observers at any
 * centre. The Firestore test sets up a FirebaseApp, reruns the application's onCreate so it picks
 * the Firestore repository, and writes raw documents. It then expects the listener to see only the
 * new pin, not the far, expired or unknown-mood ones. Firebase instances are cleared after each
 * test.
 */
package com.norratra.data

import androidx.test.core.app.ApplicationProvider
import com.firebase.geofire.GeoFireUtils
import com.firebase.geofire.GeoLocation
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.norratra.NorraTraApp
import com.norratra.data.model.Coordinate
import com.norratra.data.model.Mood
import com.norratra.ui.map.chicago
import java.util.Date
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinRepositoryTest {
    /**
     * The application Robolectric built for this run; its onCreate has already run once.
     */
    private val app = ApplicationProvider.getApplicationContext<NorraTraApp>()

    @After
    fun clearFirebase() = FirebaseApp.clearInstancesForTest()

    @Test
    fun demoDataSeedsNinePinsAndSharesNewOnes() = runBlocking {
        assertTrue(app.usingDemoData)
        val repository = app.pinRepository as DemoPinRepository
        val seeded = repository.observePins(chicago).first()
        assertEquals(9, seeded.size)
        // 7,200,000 ms is two hours.
        assertTrue(seeded.all { it.expiresAt - it.createdAt == 7_200_000L && !it.isUser })
        // Nine distinct values means no two seeded pins share a creation time.
        assertEquals(9, seeded.map { it.createdAt }.toSet().size)

        // Observed at a far-off centre before the write. The new pin must still reach it as the
        // last item of the next list.
        val other = repository.observePins(Coordinate(0.0, 0.0))
        repository.createPin(Mood.CHILL, "Quiet park", chicago)
        val mine = other.first().last()
        assertEquals("Quiet park" to true, mine.message to mine.isUser)
    }

    @Test
    fun firestoreKeepsNearLiveKnownPins() = runBlocking {
        // Only an application id and a project id are given.
        val firebase = FirebaseApp.initializeApp(
            app,
            FirebaseOptions.Builder().setApplicationId("1:1:android:1").setProjectId("norratra").build(),
        )
        // Robolectric has run onCreate without Firebase; run it again now that Firebase is set up.
        app.onCreate()
        assertFalse(app.usingDemoData)
        assertNotNull(app.firebaseAuth)
        val repository = app.pinRepository as FirestorePinRepository

        val pins = FirebaseFirestore.getInstance(firebase).collection("pins")
        // Writes documents in the app's own shape: mood and message strings, coordinates, a
        // geohash for range queries, and expireAt as a Timestamp.
        fun write(mood: String, at: Coordinate, expireAt: Long) = pins.add(
            mapOf(
                "mood" to mood,
                "message" to mood,
                "lat" to at.latitude,
                "lng" to at.longitude,
                "geohash" to GeoFireUtils.getGeoHashForLocation(GeoLocation(at.latitude, at.longitude)),
                "expireAt" to Timestamp(Date(expireAt)),
            ),
        )
        val later = System.currentTimeMillis() + 60_000L
        write("hype", Coordinate(41.95, -87.6298), later) // about 7 km north
        // Expired a millisecond ago, so it must be left out.
        write("chill", chicago, System.currentTimeMillis() - 1)
        // Live and at the centre. The test expects it left out anyway, so "angry" must not map to
        // a Mood.
        write("angry", chicago, later)

        // Started first and suspended at yield, so the listener is registered before the new pin
        // is written. It completes on the first non-empty list.
        val seen = async { repository.observePins(chicago).first { it.isNotEmpty() } }
        yield()
        repository.createPin(Mood.SKETCHY, "Heads up here", Coordinate(41.9, -87.63))
        // single also requires that none of the three raw documents appear alongside the new pin.
        val pin = seen.await().single()
        assertEquals("Heads up here" to Mood.SKETCHY, pin.message to pin.mood)
        // Two hours between creation and expiry, allowing up to a second of difference.
        assertEquals(7_200_000.0, (pin.expiresAt - pin.createdAt).toDouble(), 1_000.0)
    }
}
