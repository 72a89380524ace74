package de.evmenix.unterwegs.daten

/** Eine Person mit Name, Kürzel, Standort und Minuten; [ich] markiert mich selbst. */
data class Kollegin(
    val name: String,
    val kuerzel: String,
    val ich: Boolean,
    val lat: Double,
    val lng: Double,
    val minuten: Int,
)
