/*
 * Draws the map screen from the view model's state. A MapLibre MapView is hosted in Compose, with
 * its pins drawn through NativeMapController, and over it sit mood filter chips, the selected
 * pin's card, a drop-a-pin button and, when open, a modal sheet. The MapView and controller are
 * created once and kept across recompositions. Because the map arrives asynchronously, the
 * controller's current pins and last recenter are applied once it is ready. Marker taps, camera
 * rests, chips and buttons all call back into the view model, whose new state recomposes the
 * screen and redraws the pins.
 */
package com.norratra.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.norratra.data.model.Coordinate
import com.norratra.data.model.Mood
import com.norratra.location.LocationProvider
import com.norratra.ui.theme.hype
import com.norratra.ui.theme.stroke
import com.norratra.ui.theme.surface
import com.norratra.ui.theme.textPrimary
import com.norratra.ui.theme.textSecondary
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapView

/**
 * Applied with setStyle once the map is ready.
 */
private const val STYLE_URL = "https://demotiles.maplibre.org/style.json"

/** The map with its pins, mood filters, the selected pin's card and the drop-a-pin sheet. */
@Composable
fun MapScreen(viewModel: MapViewModel, usingDemoData: Boolean, locationProvider: LocationProvider, located: Boolean) {
    // collectAsState recomposes this function on each new state. It returns the same State object
    // every time, so the map callbacks below read its value when they run.
    val state by viewModel.state.collectAsState()
    // Remembered, so one controller serves every recomposition. A marker tap goes through onPinTap
    // to selectPin, which puts that pin on the card below.
    val controller = remember { NativeMapController().apply { onPinTap = viewModel::selectPin } }
    val context = LocalContext.current
    // Remembered, so the same MapView and its single getMapAsync callback outlive recompositions.
    // AndroidView below only hands this view back.
    val mapView = remember {
        MapView(context).apply {
            getMapAsync { map ->
                map.setStyle(STYLE_URL)
                // Read when the map becomes ready, so it is the camera centre held in state at
                // that moment, not at first composition.
                val center = state.cameraCenter
                // Zoom 14 is fixed here. Later centring goes through controller.recenter.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(center.latitude, center.longitude), 14.0))
                // Markers are matched to pins by title, which is compared with the pin id.
                // Returning true consumes the tap, and a title with no matching pin selects
                // nothing.
                map.setOnMarkerClickListener { marker ->
                    controller.currentPins.firstOrNull { it.id == marker.title }?.let(controller.onPinTap)
                    true
                }
                // Fires each time the camera comes to rest. Every pan or zoom therefore reports
                // only its final centre to moveCamera, which re-queries pins around it after a
                // quiet spell.
                map.addOnCameraIdleListener {
                    val target = map.cameraPosition.target
                    viewModel.moveCamera(Coordinate(target.latitude, target.longitude))
                }
                controller.map = map
                // Pins that came before the map: draw them now.
                controller.render(this, controller.currentPins)
                // A recenter asked for before the map was ready is applied now that it exists.
                controller.lastRecenter?.let(controller::recenter)
            }
        }
    }
    // Keyed on located, so it runs at first composition and again when permission is granted
    // later. A null fix leaves the camera where it is.
    LaunchedEffect(located) {
        if (located) locationProvider.currentLocation()?.let(controller::recenter)
    }
    Box(Modifier.fillMaxSize()) {
        // The update block runs again whenever a state read inside it changes, redrawing markers
        // from visiblePins. The filter chips change what those pins are.
        AndroidView({ mapView }, Modifier.fillMaxSize()) { controller.render(it, state.visiblePins) }
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Clears the filter. This chip shows as selected only while activeFilter is null.
                FilterChip("All", state.activeFilter == null, hype) { viewModel.setFilter(null) }
                // One chip per Mood entry, in declaration order. Tapping a chip makes that mood
                // the only visible one.
                Mood.entries.forEach { mood ->
                    FilterChip("${mood.emoji} ${mood.label}", state.activeFilter == mood, mood.color) { viewModel.setFilter(mood) }
                }
            }
            if (usingDemoData) {
                Text("Demo data", Modifier.background(stroke, RoundedCornerShape(8.dp)).padding(8.dp, 3.dp), textSecondary, 11.sp)
            }
        }
        Column(Modifier.align(Alignment.BottomCenter).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The card exists only while a pin is selected. ✕ clears the selection and so removes
            // the card.
            state.selectedPin?.let { pin ->
                Column(Modifier.fillMaxWidth().background(surface, RoundedCornerShape(16.dp)).padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${pin.mood.emoji} ${pin.mood.label}", Modifier.weight(1f), pin.mood.color, 15.sp, fontWeight = FontWeight.Bold)
                        Text("✕", Modifier.clickable { viewModel.selectPin(null) }.padding(4.dp), textSecondary, 16.sp)
                    }
                    Text(pin.message, Modifier.padding(vertical = 6.dp), textPrimary, 14.sp)
                    // Counts whole minutes by integer division: a pin made 270,000 ms ago shows "4
                    // min ago". The value is computed at recomposition, so it does not tick
                    // forward on its own.
                    Text("${(System.currentTimeMillis() - pin.createdAt) / 60_000} min ago", color = textSecondary, fontSize = 12.sp)
                }
            }
            // Opens the sheet through the view model. The sheet is drawn last in the Box, so it
            // lies over this card and button.
            Button(
                onClick = viewModel::openSheet,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(15.dp),
                colors = ButtonDefaults.buttonColors(hype, Color.White),
            ) {
                Text("Drop a pin", fontWeight = FontWeight.Bold)
            }
        }
        if (state.sheetOpen) {
            // A dimmed scrim over everything; tapping outside the sheet closes it.
            Box(Modifier.fillMaxSize().background(Color(0x99000000)).clickable(onClick = viewModel::closeSheet))
            val sheetShape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
            // pointerInput keeps taps on the sheet from reaching the scrim below it.
            Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(surface, sheetShape).pointerInput(Unit) {}) {
                // DropPinOverlayContent returns a composable lambda that is invoked at once. Draft
                // edits, mood choice, broadcast and close all go to the view model.
                DropPinOverlayContent(state, viewModel::updateDraft, viewModel::broadcast, viewModel::closeSheet, viewModel::selectMood)()
            }
        }
    }
}

/**
 * A selected chip gets a 30% tint of its colour and a border in that colour. The others use the
 * surface fill and the neutral stroke.
 */
@Composable
private fun FilterChip(text: String, selected: Boolean, color: Color, onClick: () -> Unit) {
    Text(
        text,
        Modifier
            .background(if (selected) color.copy(alpha = 0.3f) else surface, RoundedCornerShape(18.dp))
            .border(1.dp, if (selected) color else stroke, RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .padding(12.dp, 7.dp),
        textPrimary,
        13.sp,
    )
}
