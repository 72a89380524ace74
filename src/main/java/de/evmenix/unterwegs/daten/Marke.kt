package de.evmenix.unterwegs.daten

/** Eine kleine Marke aus [text] und ihrem [ton]. */
data class Marke(val text: String, val ton: String)
