/*
 * Builds the content of a sheet for dropping a mood pin: a header with two dismiss targets, a
 * two-by-two mood grid, a message field, an optional error line and a broadcast button.
 * DropPinOverlayContent holds one MapUiState and five callbacks. It reads selectedMood, draft,
 * errorMessage, canBroadcast and broadcasting from that state. It changes nothing itself and
 * reports every tap or edit through a callback, so the view updates only when the caller composes
 * it with a new state.
 */
package com.norratra.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norratra.data.model.Mood
import com.norratra.ui.theme.danger
import com.norratra.ui.theme.hype
import com.norratra.ui.theme.stroke
import com.norratra.ui.theme.surfaceInput
import com.norratra.ui.theme.textPrimary
import com.norratra.ui.theme.textSecondary
import com.norratra.ui.theme.textTertiary

internal class DropPinOverlayContent(
    private val state: MapUiState,
    private val onDraft: (String) -> Unit,
    private val onBroadcast: () -> Unit,
    private val onDismiss: () -> Unit,
    private val onMood: (Mood) -> Unit,
) {
    /**
     * Declared as operator invoke, so a holder renders the sheet by calling the instance itself,
     * as in content().
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .navigationBarsPadding()
                .padding(start = 22.dp, end = 22.dp, bottom = 18.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // The fixed 51dp height fits the close button, which is pushed down 15dp and is 30dp
            // tall (45dp), and leaves a small gap above the title.
            Box(Modifier.fillMaxWidth().height(51.dp), contentAlignment = Alignment.TopStart) {
                // Drag handle; tapping it also dismisses the sheet
                Box(
                    Modifier.align(Alignment.TopCenter).padding(top = 16.dp).size(42.dp, 5.dp).background(Color(0xFF3A3A42), CircleShape)
                        .clickable(onClick = onDismiss),
                )
                // A 30dp circle at the top end. It is wired to the same onDismiss as the handle,
                // so the two taps behave identically.
                Box(
                    Modifier.align(Alignment.TopEnd).padding(top = 15.dp).size(30.dp).background(Color(0xFF2A2A30), CircleShape).clickable(onClick = onDismiss),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("✕", color = textSecondary, fontSize = 14.sp)
                }
            }
            Text("What's the vibe?", color = textPrimary, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Text("Pick a mood, drop it where you are. Lasts 2 hours.", modifier = Modifier.padding(top = 3.dp, bottom = 16.dp), color = textSecondary, fontSize = 13.sp)

            // Each cell takes weight(1f), so the two in a row split the width left after the 10dp
            // gap. A cell counts as selected only when it equals state.selectedMood, so a null
            // selection leaves all four unselected. A tap only reports the mood through onMood.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    MoodCell(Mood.HYPE, state.selectedMood == Mood.HYPE, Modifier.weight(1f), onMood)
                    MoodCell(Mood.CHILL, state.selectedMood == Mood.CHILL, Modifier.weight(1f), onMood)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    MoodCell(Mood.SKETCHY, state.selectedMood == Mood.SKETCHY, Modifier.weight(1f), onMood)
                    MoodCell(Mood.CROWDED, state.selectedMood == Mood.CROWDED, Modifier.weight(1f), onMood)
                }
            }

            // The field shows state.draft and passes each edit to onDraft. Typed text appears only
            // once the caller feeds the new draft back through state.
            MessageBox(state.draft, onDraft, Modifier.padding(top = 16.dp))

            // Copied to a local so the null check smart-casts it to String. When there is no
            // error, nothing is drawn and no space is reserved.
            val error = state.errorMessage
            if (error != null) {
                Text(error, color = danger, fontSize = 11.sp, modifier = Modifier.padding(top = 7.dp))
            }

            // Whether the button can be pressed depends only on state.canBroadcast. The four
            // positional colours are the enabled container and content, then the disabled
            // container and content, so a disabled button shows dark grey with muted text.
            Button(
                onClick = onBroadcast,
                enabled = state.canBroadcast,
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp).height(52.dp),
                shape = RoundedCornerShape(15.dp),
                colors = ButtonDefaults.buttonColors(hype, Color.White, Color(0xFF26262C), Color(0xFF52525B)),
            ) {
                DropPinBroadcastLabel(state = state)
            }
        }
    }
}

/** One mood to pick: emoji, label and sub-label, outlined in the mood's colour when [selected]. */
@Composable
internal fun MoodCell(mood: Mood, selected: Boolean, modifier: Modifier, onMood: (Mood) -> Unit) {
    val shape = RoundedCornerShape(15.dp)
    // Padding comes after clickable, so the whole cell, including its 12dp inset, takes taps.
    // Background and border are drawn on the outer bounds.
    Column(
        modifier
            .background(if (selected) mood.color.copy(alpha = 0.18f) else surfaceInput, shape)
            .border(1.5.dp, if (selected) mood.color else stroke, shape)
            .clickable { onMood(mood) }
            .padding(12.dp),
    ) {
        Text(mood.emoji, fontSize = 22.sp)
        Text(mood.label, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(mood.subLabel, color = textSecondary, fontSize = 12.sp)
    }
}

/** The draft's text field, with a count of the 140 characters it may hold. */
@Composable
internal fun MessageBox(draft: String, onDraft: (String) -> Unit, modifier: Modifier) {
    Box(
        modifier
            .fillMaxWidth()
            .background(surfaceInput, RoundedCornerShape(15.dp))
            .border(1.dp, stroke, RoundedCornerShape(15.dp))
            .padding(14.dp),
    ) {
        // Edits go to onDraft unchanged. The field has a fixed height of 64dp whatever the length
        // of the draft.
        BasicTextField(
            value = draft,
            onValueChange = onDraft,
            modifier = Modifier.fillMaxWidth().height(64.dp),
            textStyle = TextStyle(color = textPrimary, fontSize = 15.sp),
            cursorBrush = SolidColor(hype),
        )
        // Uses String.length, which counts UTF-16 units, so an emoji usually adds 2. For example,
        // "hi 👋" shows 5/140. The count sits at the bottom end of the same Box, over the field.
        Text("${draft.length}/140", Modifier.align(Alignment.BottomEnd), color = textTertiary, fontSize = 11.sp)
    }
}

/**
 * Only the label follows state.broadcasting. Whether the button is enabled is read separately from
 * canBroadcast.
 */
@Composable
internal fun DropPinBroadcastLabel(state: MapUiState) {
    Text(if (state.broadcasting) "Broadcasting…" else "Broadcast", fontSize = 16.sp, fontWeight = FontWeight.Bold)
}
