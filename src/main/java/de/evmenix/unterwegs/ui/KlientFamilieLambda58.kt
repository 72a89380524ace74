package de.evmenix.unterwegs.ui
