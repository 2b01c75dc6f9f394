/*
 * Holds the map screen's UI state in one StateFlow that every public method changes through atomic
 * update calls. On creation it starts collecting repository pins around a fixed starting
 * coordinate. Camera moves update the stored center at once but restart pin collection only after
 * a 300 ms pause. Broadcasting checks the selected mood and the draft, fetches the device
 * location, and asks the repository to create a pin. observeJob and cameraJob keep at most one pin
 * collection and one pending camera re-query alive at a time.
 */
package com.norratra.ui.map

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.norratra.data.PinRepository
import com.norratra.data.model.Coordinate
import com.norratra.data.model.Mood
import com.norratra.data.model.Pin
import com.norratra.location.LocationProvider

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Starting center whose pins are observed until the first debounced camera move.
 */
val chicago = Coordinate(41.8881, -87.6298)

class MapViewModel(
    private val repository: PinRepository,
    private val locationProvider: LocationProvider,
) : ViewModel() {
    private val _state = MutableStateFlow(MapUiState())
    val state: StateFlow<MapUiState> = _state.asStateFlow()
    private var observeJob: Job? = null
    private var cameraJob: Job? = null

    init {
        observe(chicago)
    }

    // Changing the filter also clears the selected pin.
    fun setFilter(mood: Mood?) = _state.update { it.copy(activeFilter = mood, selectedPin = null) }

    fun openSheet() = _state.update { it.copy(sheetOpen = true, selectedPin = null) }

    fun closeSheet() = _state.update { it.copy(sheetOpen = false) }

    fun selectMood(mood: Mood) = _state.update { it.copy(selectedMood = mood) }

    // Input is cut to its first 140 characters, so a 200-character paste keeps only characters 0
    // to 139.
    fun updateDraft(value: String) = _state.update { it.copy(draft = value.take(140)) }

    fun selectPin(pin: Pin?) = _state.update { it.copy(selectedPin = pin) }

    fun moveCamera(center: Coordinate) {
        _state.update { it.copy(cameraCenter = center) }
        // Moves at 0 ms and 200 ms cancel the first pending job, so only the second center is
        // observed, at about 500 ms.
        cameraJob?.cancel()
        // Debounce camera moves before re-querying pins for the new center.
        cameraJob = viewModelScope.launch {
            delay(300)
            observe(center)
        }
    }

    // Returns silently unless a mood is selected and the trimmed draft is longer than 5
    // characters, so "hello" is rejected and "hello!" is accepted.
    fun broadcast() {
        val current = _state.value
        val mood = current.selectedMood ?: return
        val text = current.draft.trim()
        if (text.length <= 5) return
        viewModelScope.launch {
            _state.update { it.copy(broadcasting = true, errorMessage = null) }
            val location = locationProvider.currentLocation()
            if (location == null) {
                _state.update { it.copy(broadcasting = false, errorMessage = "Location unavailable. Enable location access and try again.") }
                return@launch
            }
            // On success the sheet closes and the draft resets; on failure the draft and mood stay
            // and the exception message, or a fallback, is shown.
            val result = runCatching { repository.createPin(mood, text, location) }
            if (result.isSuccess) _state.update { it.copy(sheetOpen = false, selectedMood = null, draft = "", broadcasting = false) }
            result.exceptionOrNull()?.let { error -> _state.update { it.copy(broadcasting = false, errorMessage = error.message ?: "Could not broadcast") } }
        }
    }

    private fun observe(center: Coordinate) {
        // Cancelling the previous collection stops pins from an old center overwriting those for
        // the new one.
        observeJob?.cancel()
        observeJob = viewModelScope.launch {
            repository.observePins(center).collect { pins ->
                _state.update { it.copy(pins = pins) }
            }
        }
    }

    class Factory(
        private val repository: PinRepository,
        private val locationProvider: LocationProvider,
    ) : ViewModelProvider.Factory {
        /**
         * Builds a MapViewModel whatever modelClass is requested, hence the unchecked cast.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = MapViewModel(repository, locationProvider) as T
    }
}
