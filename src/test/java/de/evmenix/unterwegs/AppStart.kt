package de.evmenix.unterwegs

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start, not part of the normal test run (its name does not end in Test):
 * `mvn -B test -Dtest=AppStart [-Dstart.email=…] [-Dstart.seite=abwesenheit]`. Starts the stand-in
 * server from stubs/, signs in to it (Jonas unless `start.email` names another seed e-mail; `none`:
 * signed out), starts MainActivity under Robolectric (with the extra `seite` if given) and writes the
 * texts the screen shows, top to bottom, to the console and to target/start.txt.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule(order = 0) val an = Angemeldet(System.getProperty("start.email", Angemeldet.JONAS).takeIf { it != "none" })
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun starten() {
        val start = Intent(an.app, MainActivity::class.java).putExtra(MainActivity.EXTRA_SEITE, System.getProperty("start.seite"))
        ActivityScenario.launch<MainActivity>(start)
        // Past the splash; then give the stand-in's answers time to arrive.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Anmelden") or hasText("Arbeitsplatz")).fetchSemanticsNodes().isNotEmpty() }
        Thread.sleep(3_000)
        compose.waitForIdle()
        val sichtbar = SemanticsMatcher("Text") { SemanticsProperties.Text in it.config || SemanticsProperties.ContentDescription in it.config }
        val zeilen = compose.onAllNodes(sichtbar, useUnmergedTree = true).fetchSemanticsNodes().map { k ->
            (k.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() } +
                k.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text }).joinToString(" · ")
        }
        val text = "Server: ${an.adresse}\n" + zeilen.joinToString("\n")
        println(text)
        File("target/start.txt").writeText(text + "\n")
    }
}
