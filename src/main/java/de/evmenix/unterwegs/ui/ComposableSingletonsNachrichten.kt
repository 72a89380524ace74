/*
 * Keeps fixed composable content blocks as properties of one object, so each block is built once
 * and every caller gets the same instance. Most blocks take a LazyItemScope receiver, so they are
 * meant as lazy list item content, showing empty-state text, a notice or a section heading from
 * string resources. Some entries repeat the same content under different names as separate
 * instances.
 */
package de.evmenix.unterwegs.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.evmenix.unterwegs.R

@Suppress("unused", "RedundantSuspendModifier", "UNUSED_PARAMETER")
internal object ComposableSingletonsNachrichtenKt {
    /**
     * Empty content for a slot that must be filled but should draw nothing.
     */
    public val `lambda-1`: @Composable () -> Unit = @Composable {}

    public val `lambda-2`: @Composable LazyItemScope.() -> Unit = @Composable {
        // stringResource is read during composition, so the text follows the current locale; the
        // 16 dp padding applies to all four sides.
        Leerzustand(stringResource(id = R.string.team_kein_netz), modifier = Modifier.padding(16.dp))
    }

    public val `lambda-3`: @Composable LazyItemScope.() -> Unit = @Composable {
        Leerzustand(stringResource(id = R.string.nachrichten_noch_nichts), modifier = Modifier.padding(16.dp))
    }

    public val `lambda-4`: @Composable LazyItemScope.() -> Unit = @Composable {
        Leerzustand(stringResource(id = R.string.team_leer), modifier = Modifier.padding(16.dp))
    }

    public val `lambda-5`: @Composable LazyItemScope.() -> Unit = @Composable {
        // Unlike the empty-state entries, the padding here is horizontal only: 16 dp left and
        // right, none above or below.
        Meldung(
            text = stringResource(id = R.string.team_kein_netz),
            modifier = Modifier.padding(horizontal = 16.dp),
        )
    }

    public val `lambda-6`: @Composable LazyItemScope.() -> Unit = @Composable {
        Abschnitt(stringResource(id = R.string.zuletzt_geschrieben))
    }

    public val `lambda-7`: @Composable LazyItemScope.() -> Unit = @Composable {
        Abschnitt(stringResource(id = R.string.alle_im_team))
    }

    public val `lambda-8`: @Composable () -> Unit = @Composable {
        // The null content description marks the icon as decorative for accessibility services.
        Icon(
            painter = painterResource(id = R.drawable.ic_neue_nachricht),
            contentDescription = null,
        )
    }

    public val `lambda-9`: @Composable () -> Unit = @Composable {}

    public val `lambda-10`: @Composable LazyItemScope.() -> Unit = @Composable {
        Leerzustand(stringResource(id = R.string.team_kein_netz), modifier = Modifier.padding(16.dp))
    }

    public val `lambda-11`: @Composable LazyItemScope.() -> Unit = @Composable {
        Leerzustand(stringResource(id = R.string.nachrichten_noch_nichts), modifier = Modifier.padding(16.dp))
    }

    public val `lambda-12`: @Composable LazyItemScope.() -> Unit = @Composable {
        Abschnitt(stringResource(id = R.string.alle_im_team))
    }
}
