/*
 * A Compose pin toggle that reads the pinned state of a (type, ref) pair from the auth store and
 * flips it through toggleShortcut inside a coroutine. While the toggle runs, a busy flag swaps the
 * icon for a spinner and turns further clicks into no-ops. When it finishes, an optional snackbar
 * reports the new state or the store's error text, and onResult receives the new value only on
 * success.
 */
package com.renmefen.mobile.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

import kotlinx.coroutines.launch

/** Icône pleine si épinglé, contour sinon. */
fun pinIcon(pinned: Boolean): ImageVector =
    if (pinned) Icons.Filled.PushPin else Icons.Outlined.PushPin

/**
 * Bouton d'épinglage. Porte SES données (type + ref) — aucun
 * callback de sélection à câbler dans les écrans : le composant lit l'état
 * via LocalAuthStore.isPinned et pousse via toggleShortcut.
 *
 * - États : dormant / busy / épinglé.
 * - Feedback : snack (succès ou erreur) sur le snackbarHost si fourni.
 */
@Composable
fun KrmPinButton(
    type: String,
    ref: String,
    modifier: Modifier = Modifier,
    tint: Color = KrmTheme.Gray.g600,
    iconSize: Dp = 22.dp,
    snackbar: SnackbarHostState? = null,
    onResult: ((Boolean) -> Unit)? = null,
) {
    val store = LocalAuthStore.current
    val primary = krmPrimary
    val scope = rememberCoroutineScope()
    // Pinned is read from the store on every recomposition rather than kept locally, so the icon
    // shows whatever the store reports.
    val pinned = store.isPinned(type, ref)
    var busy by remember { mutableStateOf(false) }
    // Busy is not a key, but it is read through its state holder when the click happens, so the
    // guard sees the current value.
    val onClick = remember(scope, store, type, ref, snackbar, onResult) {
        {
            if (!busy) scope.launch {
                busy = true
                try {
                    val now = store.toggleShortcut(type, ref)
                    // showSnackbar suspends until the snack is dismissed, so onResult runs
                    // afterwards and the spinner stays up meanwhile.
                    snackbar?.showSnackbar(
                        if (now) "Épinglé sur l'accueil" else "Retiré de l'accueil")
                    onResult?.invoke(now)
                } catch (e: Exception) {
                    // On failure onResult is skipped, and the icon keeps the store's pinned state.
                    snackbar?.showSnackbar(store.errorText(e))
                }
                busy = false
            }
        }
    }
    IconButton(onClick = onClick, modifier = modifier) {
        // The spinner is drawn 4 dp smaller than the icon, for example 18 dp for the default 22
        // dp.
        if (busy) CircularProgressIndicator(
            modifier = Modifier.size(iconSize - 4.dp),
            color = primary,
            strokeWidth = 2.dp,
        ) else Icon(
            imageVector = pinIcon(pinned),
            contentDescription =
                if (pinned) "Retirer de l'accueil" else "Épingler sur l'accueil",
            modifier = Modifier.size(iconSize),
            tint = if (pinned) primary else tint,
        )
    }
}
