package de.evmenix.unterwegs

// Build placeholder, not app code: build/prepare.sh puts it in place of MainActivity.kt only while
// that file is on build/left-out.txt, because daten/Hinweise names MainActivity as the page its
// notifications open. It goes away by itself once the real MainActivity.kt compiles.
class MainActivity : androidx.fragment.app.FragmentActivity()
