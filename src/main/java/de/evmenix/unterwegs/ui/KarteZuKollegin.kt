package de.evmenix.unterwegs.ui

import androidx.compose.runtime.MutableState
import de.evmenix.unterwegs.daten.Kollegin
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

private class KarteZuKollegin(
    private val p: Kollegin,
    private val gewaehlt: MutableState<String>,
    private val karte: MutableState<MapView?>,
) : () -> Unit {
    override fun invoke() {
        // The selection is set even while no map exists; the map then moves at zoom 16.0 over 400
        // ms.
        gewaehlt.value = p.name
        karte.value?.controller?.animateTo(GeoPoint(p.lat, p.lng), 16.0, 400L)
    }
}
