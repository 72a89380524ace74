package de.evmenix.unterwegs.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue
import de.evmenix.unterwegs.daten.FamilienFaden
import de.evmenix.unterwegs.daten.FamilienPerson
import de.evmenix.unterwegs.daten.KlientEintrag

// Small helper functions that apply lambda results to state, find a family member's marker,
// and read a flag.

private fun findMarkeByVorname(list: List<FamilienPerson>, vorname: String): Marke? = list.firstOrNull { it.vorname == vorname }?.let { markeVon(list, it.person) }

/**
 * Always passes true; invokeFalse is the counterpart with false.
 */
private fun invokeTrue(function: (Boolean) -> Unit) { function(true) }

private fun invokeFalse(function: (Boolean) -> Unit) { function(false) }

private fun setFaden(state: MutableState<FamilienFaden>, faden: FamilienFaden) { state.value = faden }

private fun setSearchText(state: MutableState<String>, s: String) { state.value = s }

/**
 * Replaces the whole TextFieldValue, so selection and composition range come from the passed
 * value, not the previous one.
 */
private fun setTextField(state: MutableState<TextFieldValue>, value: TextFieldValue) { state.value = value }

private fun setNote(state: MutableState<String>, s: String) { state.value = s }

internal fun setTitle(state: MutableState<String>, s: String) { state.value = s }

/**
 * Writes intValue to avoid boxing. The index is not range-checked here, so callers must keep it
 * within the list it addresses.
 */
internal fun setSelectedIndex(state: MutableIntState, i: Int) { state.intValue = i }

private fun setFilter(state: MutableState<String>, s: String) { state.value = s }

private fun setQuery(state: MutableState<String>, s: String) { state.value = s }

private fun setComment(state: MutableState<String>, s: String) { state.value = s }

private fun setLabel(state: MutableState<String>, s: String) { state.value = s }

private fun setHint(state: MutableState<String>, s: String) { state.value = s }

internal fun setBlatt(state: MutableState<FamBlatt>, blatt: FamBlatt) { state.value = blatt }

internal fun setRueckmeldung(state: MutableState<KlientEintrag.Rueckmeldung>, rueckmeldung: KlientEintrag.Rueckmeldung) { state.value = rueckmeldung }

/**
 * Like setSelectedIndex, the page index gets no range check.
 */
private fun setPageIndex(state: MutableIntState, i: Int) { state.intValue = i }

// Unregisters the handler again when the effect leaves the composition.
private fun disposeEffect(function: ((() -> Unit)?) -> Unit, scope: DisposableEffectScope): DisposableEffectResult = scope.onDispose { function(null) }

private fun setStatus(state: MutableState<String>, s: String) { state.value = s }

private fun setDraft(state: MutableState<String>, s: String) { state.value = s }

/**
 * Reading value during composition subscribes the caller, so a later change to this flag triggers
 * its recomposition.
 */
private fun readFlag(state: State<Boolean>): Boolean = state.value
