/*
 * Backs a Compose contact form. Chip rows bind a selected number or salutation to MutableState.
 * Text handlers reject input above length limits. submitAngaben hands trimmed values to a
 * caller-supplied function and drives the loading flag and result message through its callback.
 * Every read and write goes through small accessors that read or assign MutableState.value, so
 * composables reading that state recompose after each write.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp

/**
 * Limit shared by the first and third text fields; the second field uses its own inline limit of
 * 100.
 */
const val KONTAKT_TEXT_MAX = 190

internal fun headingSemantics(receiver: SemanticsPropertyReceiver) {
  with(receiver) { heading() }
}

@Composable
internal fun FlowRowScope.choiceChips(options: List<Pair<Int, String>>, state: MutableState<Int>) {
  options.forEach { (value, text) ->
    FilterChip(
        selected = selectedIndex(state) == value,
        onClick = remember(state, value) { { setSelectedIndex(state, value) } },
        label = { Text(text) },
        modifier = Modifier.heightIn(min = 48.dp),
    )
  }
}

@Composable
internal fun FlowRowScope.anredeChips(state: MutableState<String>) {
  // The labels double as the stored values, so the state holds one of these two words or the
  // cleared value.
  listOf("Frau", "Herr").forEach { wert ->
    FilterChip(
        selected = selectedAnrede(state) == wert,
        // Tapping the selected chip again clears the choice.
        onClick = remember(state, wert) {
          { setAnrede(state, if (selectedAnrede(state) == wert) "" else wert) }
        },
        label = { Text(wert) },
        modifier = Modifier.heightIn(min = 48.dp),
    )
  }
}

/**
 * Over-long input is dropped whole, not truncated: pasting 191 characters leaves the field
 * unchanged, while 190 are accepted.
 */
internal fun onFirstTextChange(state: MutableState<String>, text: String) {
  if (text.length <= KONTAKT_TEXT_MAX) setFirstText(state, text)
}

/**
 * The limit of 100 applies to the untrimmed text as typed.
 */
internal fun onSecondTextChange(state: MutableState<String>, text: String) {
  if (text.length <= 100) setSecondText(state, text)
}

internal fun onThirdTextChange(state: MutableState<String>, text: String) {
  if (text.length <= KONTAKT_TEXT_MAX) setThirdText(state, text)
}

internal fun submitAngaben(
  angaben: (Int, String, String, String, String, (String?) -> Unit) -> Unit,
  status: MutableState<String?>,
  istLaden: MutableState<Boolean>,
  amtId: MutableState<Int>,
  anrede: MutableState<String>,
  name: MutableState<String>,
  telefon: MutableState<String>,
  email: MutableState<String>,
) {
  // Loading is raised and the old message cleared before the call. If angaben invoked its callback
  // synchronously and the clearing came afterwards, it would wipe the fresh result.
  setLoading(istLaden, true)
  setMessage(status, null)
  // Trimming happens only here, at submit time, so "  Max " is sent as "Max".
  angaben(
      selectedIndex(amtId),
      selectedAnrede(anrede),
      firstText(name).trim(),
      secondText(telefon).trim(),
      thirdText(email).trim(),
  ) { meldungOderNull ->
    // The callback reports the result message (or null) and ends loading.
    setMessage(status, meldungOderNull)
    // Loading ends only when angaben invokes this callback; if it never does, the flag stays true.
    setLoading(istLaden, false)
  }
}

/**
 * Replaces the whole list reference rather than mutating it, so readers of this state see the
 * change.
 */
internal fun setKontakte(state: MutableState<List<JaKontakt>?>, list: List<JaKontakt>) {
  state.value = list
}

internal fun setAemter(state: MutableState<List<JaAmt>>, list: List<JaAmt>) {
  state.value = list
}

private fun setErsterSeitenText(state: MutableState<String>, s: String) {
  state.value = s
}

internal fun setZweiterSeitenText(state: MutableState<String>, s: String) {
  state.value = s
}

private fun setDritterSeitenText(state: MutableState<String>, s: String) {
  state.value = s
}

internal fun setKontakt(state: MutableState<JaKontakt?>, kontakt: JaKontakt) {
  state.value = kontakt
}

internal fun setAenderungen(state: MutableState<List<JaAenderung>>, list: List<JaAenderung>) {
  state.value = list
}

internal fun setErsterKontaktText(state: MutableState<String>, s: String) {
  state.value = s
}

private fun setZweiterKontaktText(state: MutableState<String>, s: String) {
  state.value = s
}

internal fun setAenderung(state: MutableState<JaAenderung?>, aenderung: JaAenderung?) {
  state.value = aenderung
}

private fun setAnrede(state: MutableState<String>, s: String) {
  state.value = s
}

private fun setFirstText(state: MutableState<String>, s: String) {
  state.value = s
}

private fun setSecondText(state: MutableState<String>, s: String) {
  state.value = s
}

private fun setThirdText(state: MutableState<String>, s: String) {
  state.value = s
}

private fun setMessage(state: MutableState<String?>, s: String?) {
  state.value = s
}

/**
 * Plain reads of the current value, evaluated when called, so onClick lambdas see the state at tap
 * time.
 */
private fun selectedIndex(state: MutableState<Int>): Int = state.value

private fun setSelectedIndex(state: MutableState<Int>, wert: Int) {
  state.value = wert
}

private fun selectedAnrede(state: MutableState<String>): String = state.value

private fun setLoading(state: MutableState<Boolean>, wert: Boolean) {
  state.value = wert
}

private fun firstText(state: MutableState<String>): String = state.value

private fun secondText(state: MutableState<String>): String = state.value

private fun thirdText(state: MutableState<String>): String = state.value
