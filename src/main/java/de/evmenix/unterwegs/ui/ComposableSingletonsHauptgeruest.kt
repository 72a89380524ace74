/*
 * Three fixed composable lambdas fill a RowScope content slot, such as a Material button's content
 * parameter. Each one is built from string or drawable resources tinted with famBlauGedrueckt.
 * They keep no state of their own, and resources are resolved each time the lambda composes, so a
 * configuration change shows up on recomposition.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import de.evmenix.unterwegs.R
import de.evmenix.unterwegs.ui.theme.famBlauGedrueckt

// Button contents used by the Hauptgeruest screens.
object ComposableSingletonsHauptgeruestKt {
    internal val `lambda$1667728675`: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.zurueck), color = famBlauGedrueckt) }

    /**
     * The icon is fixed at 18 dp and has no content description, so screen readers announce only
     * the text. The leading space in the label separates it from the icon, because no Spacer sits
     * between them.
     */
    internal val `lambda$1120478089`: @Composable RowScope.() -> Unit = { Icon(painter = painterResource(id = R.drawable.ic_haken), contentDescription = null, modifier = Modifier.size(18.dp), tint = famBlauGedrueckt)
                                                        Text(text = " " + stringResource(id = R.string.kk_erledigt), color = famBlauGedrueckt)
    }

    internal val `lambda$1719714821`: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.wo_einstellungen), color = famBlauGedrueckt) }
}
