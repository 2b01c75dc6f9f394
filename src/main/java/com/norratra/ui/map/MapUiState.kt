/*
 * Immutable map screen state, whose derived properties filter pins by the active mood and allow
 * broadcasting only with a chosen mood, enough text and no send in progress.
 */
package com.norratra.ui.map

import com.norratra.data.model.Coordinate
import com.norratra.data.model.Mood
import com.norratra.data.model.Pin

data class MapUiState(
    val activeFilter: Mood? = null,
    val pins: List<Pin> = emptyList(),
    val sheetOpen: Boolean = false,
    val selectedMood: Mood? = null,
    val draft: String = "",
    val cameraCenter: Coordinate = chicago,
    val selectedPin: Pin? = null,
    val broadcasting: Boolean = false,
    val errorMessage: String? = null,
) {
    // All pins when no filter is set, otherwise only those with the filtered mood.
    val visiblePins: List<Pin>
        get() = pins.filter { activeFilter == null || it.mood == activeFilter }

    /**
     * The trimmed draft must be longer than five characters, so "  hello " (five) fails while
     * "hello!" (six) passes.
     */
    val canBroadcast: Boolean
        get() = selectedMood != null && draft.trim().length > 5 && !broadcasting
}
