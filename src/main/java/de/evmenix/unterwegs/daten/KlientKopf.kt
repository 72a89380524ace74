package de.evmenix.unterwegs.daten

/** Was daneben steht, wenn ein Gespräch offen ist. */
data class KlientKopf(
    val zeile: KlientGespraech,
    val rolle: String,
    val fallName: String,
    val grund: String,
    val darf: Boolean,
    val emailOk: Boolean,
    val erledigen: Boolean,
    val kommentarPflicht: Boolean,
    val weiche: Boolean,
    val kontakte: List<Pair<String, String>>,
)
