/*
 * Unit-tests MapViewModel with a StandardTestDispatcher installed as Main, so its coroutines run
 * only when the test advances virtual time. Two fakes feed it. One is a repository that records
 * each centre it is asked to observe and refuses every write. The other is a location provider
 * whose answer the test sets through fix. The tests cover filtering with selection, the draft and
 * broadcast rules, and the wait on camera moves before a new query.
 */
package com.norratra.ui.map

import com.norratra.data.DemoPinRepository
import com.norratra.data.PinRepository
import com.norratra.data.model.Coordinate
import com.norratra.data.model.Mood
import com.norratra.data.model.Pin
import com.norratra.location.LocationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class MapViewModelTest {
    /**
     * Shared by setMain and runTest, so the view model's Main work and the test body run on one
     * virtual clock.
     */
    private val dispatcher = StandardTestDispatcher()
    /**
     * Each observePins call appends its centre, so the list shows when and where queries happened.
     */
    private val centers = mutableListOf<Coordinate>()
    /**
     * Null makes broadcast fail for lack of a location. The test sets it before the last
     * broadcast.
     */
    private var fix: Coordinate? = null

    /** Records where pins are observed; every write fails as a server refusal would. */
    private val refusing = object : PinRepository {
        override fun observePins(center: Coordinate, radiusMeters: Double): Flow<List<Pin>> {
            centers += center
            return flowOf(emptyList())
        }

        // Fails on every call. The exception message is what the view model is expected to show as
        // errorMessage.
        override suspend fun createPin(mood: Mood, message: String, location: Coordinate) =
            throw IllegalStateException("PERMISSION_DENIED")
    }

    private val location = object : LocationProvider {
        override suspend fun currentLocation() = fix
    }

    @Before
    fun setMain() = Dispatchers.setMain(dispatcher)

    @After
    fun resetMain() = Dispatchers.resetMain()

    @Test
    fun filterKeepsOneMoodAndClearsSelection() = runTest(dispatcher) {
        val vm = MapViewModel(DemoPinRepository(), location)
        // Lets the view model's startup work finish, so state holds the demo pins.
        advanceUntilIdle()
        // Selects a pin first, so the next step shows that setFilter clears the selection.
        vm.selectPin(vm.state.value.pins.first())
        vm.setFilter(Mood.CHILL)
        // The demo data has exactly two chill pins.
        assertEquals(listOf(Mood.CHILL, Mood.CHILL), vm.state.value.visiblePins.map { it.mood })
        assertNull(vm.state.value.selectedPin)
        vm.setFilter(null)
        assertEquals(9, vm.state.value.visiblePins.size)
    }

    @Test
    fun broadcastRules() = runTest(dispatcher) {
        val vm = MapViewModel(refusing, location)
        vm.updateDraft("x".repeat(200))
        // A 200-character draft is cut to 140.
        assertEquals(140, vm.state.value.draft.length)

        vm.selectMood(Mood.HYPE)
        vm.updateDraft("  hello ")
        // "  hello " does not qualify. Broadcast is then a no-op that leaves errorMessage null.
        assertFalse(vm.state.value.canBroadcast)
        vm.broadcast()
        advanceUntilIdle()
        assertNull(vm.state.value.errorMessage)

        vm.updateDraft("hello there")
        vm.broadcast()
        advanceUntilIdle()
        // With a qualifying draft but no fix, the location error is what shows.
        assertTrue(vm.state.value.errorMessage!!.startsWith("Location unavailable"))

        fix = chicago
        vm.broadcast()
        advanceUntilIdle()
        // With a fix the write is attempted, and the exception message becomes errorMessage. The
        // draft is kept and broadcasting is back to false.
        assertEquals("PERMISSION_DENIED", vm.state.value.errorMessage)
        assertEquals("hello there" to false, vm.state.value.draft to vm.state.value.broadcasting)
    }

    @Test
    fun cameraRequeriesAfterQuiet() = runTest(dispatcher) {
        val vm = MapViewModel(refusing, location)
        val east = Coordinate(41.9, -87.6)
        // Moves within the wait restart it. The second move at 200 ms pushes the query to 500 ms.
        vm.moveCamera(Coordinate(41.89, -87.62))
        advanceTimeBy(200)
        vm.moveCamera(east)
        advanceTimeBy(299)
        // Only the query around the starting centre so far. At 499 ms, only 299 ms have passed
        // since the second move.
        assertEquals(listOf(chicago), centers)
        advanceTimeBy(2)
        // At 501 ms the wait after the move at 200 ms is over. The first move's centre was never
        // queried.
        assertEquals(listOf(chicago, east), centers)
        assertEquals(east, vm.state.value.cameraCenter)
    }
}
