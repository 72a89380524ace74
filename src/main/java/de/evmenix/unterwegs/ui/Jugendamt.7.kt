package de.evmenix.unterwegs.ui

import android.util.Patterns
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import de.evmenix.unterwegs.ui.theme.grund
import kotlin.Pair

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AngabenBlatt(
    titel: String,
    aemter: List<Pair<Int, String>>,
    anfang: JaKontakt?,
    hinweisEmail: String? = null,
    onAbbrechen: () -> Unit,
    onSpeichern: (amtId: Int, anrede: String, name: String, telefon: String, email: String, fertig: (String?) -> Unit) -> Unit,
) {
    // With exactly one office its id is preselected; with none or several, singleOrNull yields
    // null and the id falls back to 0.
    val amtId = rememberSaveable {
        mutableStateOf(aemter.singleOrNull()?.first ?: 0)
    }
    val anrede = rememberSaveable { mutableStateOf("") }
    val name = rememberSaveable { mutableStateOf(anfang?.name ?: "") }
    val telefon = rememberSaveable { mutableStateOf(anfang?.telefon ?: "") }
    val email = rememberSaveable { mutableStateOf(anfang?.email ?: "") }
    // Plain remember, unlike the saveable fields: the sending flag and error reset after
    // recreation while typed input survives.
    val sendet = remember { mutableStateOf(false) }
    val fehler = remember { mutableStateOf<String?>(null) }
    // A blank address counts as valid, so email stays optional; only the trimmed text is checked.
    val mailKaputt = (email.value.isNotBlank() &&
            !Patterns.EMAIL_ADDRESS.matcher(email.value.trim()).matches())
    // Bei einem bestehenden Kontakt: weicht die eingegebene E-Mail von der gespeicherten ab?
    val mailGeaendert = anfang != null && email.value.trim() != (anfang.email ?: "")

    // The sheet opens fully, never half-expanded.
    val blattZustand = rememberModalBottomSheetState(
        skipPartiallyExpanded = true
    )

    ModalBottomSheet(onDismissRequest = onAbbrechen, sheetState = blattZustand, containerColor = grund) {
        angabenBlattSheet(
            title = titel, kontakt = anfang, nameState = name, phoneState = telefon,
            emailError = mailKaputt, showNote = mailGeaendert, note = hinweisEmail,
            emailState = email, anredeState = anrede, amtOptions = aemter, amtState = amtId, fehlerState = fehler,
            saveBlockedState = sendet, onDismiss = onAbbrechen, onSave = onSpeichern,
        )
    }
}
