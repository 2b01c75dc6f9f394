/*
 * Drives the real MainActivity under Robolectric through its user flows. A rule chain first grants
 * fine location and sets a GPS last-known fix at here. Only then does the compose rule launch the
 * activity, so onCreate sees both. Helpers find the MapView in the view tree, read markers as its
 * children's content descriptions, fetch the MapLibreMap through getMapAsync, and read
 * MapViewModel state through the activity's ViewModelProvider. The demo repository's nine seeded
 * pins supply the ids and messages asserted here.
 */
package com.norratra

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import com.norratra.data.model.Coordinate
import com.norratra.ui.map.MapViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The jobs through the screen as the app starts it: permission granted and a fix at [here]. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Also the location broadcastDropsAPinHere expects for the new pin, and the camera target
     * startCentresOnFix expects.
     */
    private val here = Coordinate(41.89, -87.63)
    private val locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
    /**
     * Not annotated as a rule itself; the chain below wraps it so the setup runs first.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            fix(here)
        }
    }).around(rule)

    /**
     * Passing null clears the GPS fix. With no network fix set either, currentLocation then comes
     * back empty.
     */
    private fun fix(at: Coordinate?) = shadowOf(locations).setLastKnownLocation(
        LocationManager.GPS_PROVIDER,
        at?.let { Location(LocationManager.GPS_PROVIDER).apply { latitude = it.latitude; longitude = it.longitude } },
    )

    /**
     * Depth-first search of the view tree: the view itself if it is a MapView, else the first
     * match among its children, else null.
     */
    private fun View.mapView(): MapView? = this as? MapView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.mapView() }

    private fun mapView() = rule.activity.window.decorView.mapView()!!

    /**
     * Waits for idle so recomposition and the AndroidView update have redrawn the markers. Each
     * marker is a child view of the MapView whose content description is the pin id.
     */
    private fun markers(): List<String> {
        rule.waitForIdle()
        return mapView().children.map { it.contentDescription.toString() }.toList()
    }

    /**
     * getMapAsync is called on the UI thread, and waitForIdle lets its callback run, so map is set
     * before it is returned.
     */
    private fun map(): MapLibreMap {
        lateinit var map: MapLibreMap
        rule.runOnUiThread { mapView().getMapAsync { map = it } }
        rule.waitForIdle()
        return map
    }

    /**
     * The activity's ViewModelStore already holds the view model that viewModels created, so this
     * returns that same instance.
     */
    private fun state() = ViewModelProvider(rule.activity)[MapViewModel::class.java].state.value

    @Test
    fun startShowsDemoPins() {
        rule.onNodeWithText("Demo data").assertExists()
        // Demo pin ids run from demo-0 to demo-8. Comparing sets makes the check independent of
        // order.
        assertEquals((0..8).map { "demo-$it" }.toSet(), markers().toSet())
    }

    @Test
    fun filterKeepsOneMood() {
        rule.onNodeWithText("⚠️ Sketchy").performClick()
        // Compared as lists, so the markers must appear in this child order.
        assertEquals(listOf("demo-3", "demo-8"), markers())
        rule.onNodeWithText("All").performClick()
        assertEquals(9, markers().size)
    }

    @Test
    fun markerOpensItsCard() {
        val marker = mapView().children.first { it.contentDescription == "demo-2" }
        rule.runOnUiThread { marker.performClick() }
        rule.onNodeWithText("Rooftop is PACKED. 30 min wait at the door rn.").assertExists()
        // The seeded pin's age must round down to exactly 4 whole minutes for this text to match.
        rule.onNodeWithText("4 min ago").assertExists()
        rule.onNodeWithText("✕").performClick()
        rule.onNodeWithText("Rooftop is PACKED. 30 min wait at the door rn.").assertDoesNotExist()
    }

    @Test
    fun broadcastDropsAPinHere() {
        rule.onNodeWithText("Drop a pin").performClick()
        rule.onNodeWithText("Chill").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Calm bench by the river")
        rule.onNodeWithText("Broadcast").performClick()
        rule.onNodeWithText("What's the vibe?").assertDoesNotExist()
        // single fails unless exactly one pin is the user's. So the broadcast must add one pin,
        // and every seeded pin must have isUser false.
        val mine = state().pins.single { it.isUser }
        assertEquals(here, mine.location)
        // The nine seeded pins plus the new one.
        assertEquals(10, markers().size)
    }

    @Test
    fun broadcastWithoutFixKeepsSheet() {
        // Clearing the fix before any click makes the broadcast fail for lack of a location.
        fix(null)
        rule.onNodeWithText("Drop a pin").performClick()
        rule.onNodeWithText("Hype").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("hello")
        // "hello" alone leaves Broadcast disabled. With " there" appended, the draft qualifies.
        rule.onNodeWithText("Broadcast").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput(" there")
        rule.onNodeWithText("Broadcast").assertIsEnabled().performClick()
        // The error shows while the sheet stays open.
        rule.onNodeWithText("Location unavailable. Enable location access and try again.").assertExists()
        rule.onNodeWithText("What's the vibe?").assertExists()
    }

    @Test
    fun cameraMoveSetsCenter() {
        val map = map()
        // When the animation ends, the camera-idle listener in MapScreen passes the new target to
        // moveCamera. waitForIdle lets that update reach state.
        rule.runOnUiThread { map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(41.9, -87.6), 14.0), 300) }
        rule.waitForIdle()
        assertEquals(Coordinate(41.9, -87.6), state().cameraCenter)
    }

    @Test
    fun startCentresOnFix() {
        // The LaunchedEffect on located recenters on the fix, so the target equals here exactly.
        assertEquals(LatLng(here.latitude, here.longitude), map().cameraPosition.target)
    }
}
