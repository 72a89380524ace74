package de.evmenix.unterwegs.ui

import de.evmenix.unterwegs.daten.Sitzung

/// Holt alle Glückwünsche und öffnet das Glückwunschfenster nur,
/// wenn die Liste nicht leer ist. Fehler werden übergangen.
suspend fun glueckwuenscheLaden(sitzung: Sitzung) {
    // A failure is dropped silently. An empty list leaves the window state untouched.
    sitzung.alleGlueckwuensche()
        .onSuccess { liste ->
            if (liste.isNotEmpty()) {
                sitzung.glueckwunschFenster = liste
            }
        }
}
