package com.norratra.data.model

import androidx.compose.ui.graphics.Color
import com.norratra.ui.theme.chill
import com.norratra.ui.theme.crowded
import com.norratra.ui.theme.hype
import com.norratra.ui.theme.sketchy

/**
 * The four vibes a pin can carry.
 *
 * [wireName] is the lowercase token used on the wire; see [fromWire].
 */
enum class Mood(
    val wireName: String,
    val label: String,
    val emoji: String,
    /** Short phrase shown beneath the label. */
    val subLabel: String,
    /** Theme colour used for this mood. */
    val color: Color,
) {
    /**
     * Declaration order fixes each mood's ordinal and the order of entries.
     */
    HYPE(
        wireName = "hype",
        label = "Hype",
        emoji = "🔥",
        subLabel = "It's poppin'",
        color = hype,
    ),
    CHILL(
        wireName = "chill",
        label = "Chill",
        emoji = "☕",
        subLabel = "Easy energy",
        color = chill,
    ),
    SKETCHY(
        wireName = "sketchy",
        label = "Sketchy",
        emoji = "⚠️",
        subLabel = "Heads up",
        color = sketchy,
    ),
    CROWDED(
        wireName = "crowded",
        label = "Crowded",
        emoji = "👥",
        subLabel = "Packed out",
        color = crowded,
    );

    companion object {
        /**
         * Exact, case-sensitive match on wireName, so "Hype" or an unknown token yields null
         * instead of throwing as valueOf would.
         */
        fun fromWire(value: String?): Mood? = entries.firstOrNull { it.wireName == value }
    }
}
