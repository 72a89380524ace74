package de.evmenix.unterwegs

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Every resource the code names must be in the built table, so no screen crashes on a missing
 * text or picture. The names come from the source text; the files of four stay-out
 * pieces (not in the build) are skipped.
 */
@RunWith(RobolectricTestRunner::class)
class RessourcenTest {

    private val draussen = setOf("Jugendamt.2.kt", "MeVerbinden.6.kt", "Menue.8.kt", "Abrechnung.10.kt", "R.java")

    /** The ids the sources use of the given types, as "type/name". */
    private fun genannt(vararg typen: String): Set<String> {
        val muster = Regex("""(?<![\w.])R\.(${typen.joinToString("|")})\.(\w+)""")
        return File("src/main/java").walk()
            .filter { it.isFile && (it.extension == "kt" || it.extension == "java") && it.name !in draussen }
            .flatMap { f -> muster.findAll(f.readText()).map { "${it.groupValues[1]}/${it.groupValues[2]}" } }
            .toSortedSet()
    }

    /** The names that R lacks or that the resource table does not resolve to the same name. */
    private fun fehlend(namen: Set<String>): List<String> {
        val res = RuntimeEnvironment.getApplication().resources
        return namen.filter { n ->
            val (typ, name) = n.split("/")
            val id = runCatching { Class.forName("de.evmenix.unterwegs.R\$$typ").getField(name).getInt(null) }
                .getOrNull() ?: return@filter true
            runCatching { res.getResourceName(id) }.getOrNull() != "de.evmenix.unterwegs:$n"
        }
    }

    @Test
    fun jedesBildDasDerCodeNenntIstImPaket() {
        val namen = genannt("drawable")
        assertEquals(true, namen.size > 20)
        assertEquals(emptyList<String>(), fehlend(namen))
    }

    @Test
    fun jederTextDenDerCodeNenntIstImPaket() {
        val namen = genannt("string", "plurals", "array")
        assertEquals(true, namen.size > 700)
        assertEquals(emptyList<String>(), fehlend(namen))
    }
}
