package de.evmenix.unterwegs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.ui.theme.famBlauGedrueckt
import de.evmenix.unterwegs.ui.theme.famBlauHell
import de.evmenix.unterwegs.ui.theme.tinteLeise

// Pieces of the family conversation screen: the brief icon toggle and a few small helpers
// for semantics and state. Used here, declared elsewhere in this file:
//   private fun readFlag(state: MutableState<Boolean>): Boolean
//   private fun setFlag(state: MutableState<Boolean>, value: Boolean)
//   private fun setBlatt(state: MutableState<FamBlatt>, blatt: FamBlatt?)
//   private fun setText(state: MutableState<String>, s: String?)
private fun readTextState(state: MutableState<String>): String = state.value

private fun readBoolState(state: MutableState<Boolean>): Boolean = state.value

private fun setBoolState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun zeigeTermin(state: MutableState<FamBlatt>) {
    setBlatt(state, FamBlatt.Termin)
}

private fun schliesseBlatt(state: MutableState<FamBlatt>) {
    setBlatt(state, null)
}

private fun Modifier.beschriftet(label: String): Modifier = semantics { contentDescription = label }

/**
 * Unlike beschriftet, this drops child semantics, leaving only the label.
 */
private fun Modifier.nurBeschriftet(label: String): Modifier = clearAndSetSemantics { contentDescription = label }

private fun Modifier.hoeflichAngesagt(): Modifier = semantics { liveRegion = LiveRegionMode.Polite }

@Composable
private fun briefIconButton(
    entwurf: String?,
    flagState: MutableState<Boolean>,
    textState: MutableState<String>,
    label: String,
    stateDescription: String,
) {
    // Highlighted only while the flag is on and no draft text is given
    val aktiv = readFlag(flagState) && entwurf == null
    // The 48dp outer box is the touch target, which is larger than the 36dp highlight circle.
    Box(
        modifier = Modifier
            .size(48.dp)
            .clickable(role = Role.Switch) {
                // A draft locks the flag, so clicking with a draft never toggles it, and the
                // highlight stays off since aktiv also requires entwurf == null.
                if (entwurf == null) {
                    setFlag(flagState, !readFlag(flagState))
                }
                // Runs on every click, after any toggle, so the text state receives the draft, or
                // null when there is none.
                setText(textState, entwurf)
            }
            .clearAndSetSemantics {
                contentDescription = label
                // With a draft, TalkBack reads the draft text instead of the passed state
                // description.
                this.stateDescription = entwurf ?: stateDescription
            },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .then(if (aktiv) Modifier.background(famBlauHell, CircleShape) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            // The outer clearAndSetSemantics already replaces this subtree's semantics, so the
            // icon gets no description of its own.
            Icon(
                painter = painterResource(R.drawable.ic_brief),
                contentDescription = null,
                tint = if (aktiv) famBlauGedrueckt else tinteLeise,
                modifier = Modifier.size(22.dp),
            )
        }
    }
}
