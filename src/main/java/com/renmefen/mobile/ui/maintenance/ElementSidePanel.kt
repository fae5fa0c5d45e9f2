/*
 * Shows an element's detail screen in a panel anchored to the right edge, which slides in from
 * off-screen when first composed and can be resized by dragging a handle on its left side. The
 * width is kept as a fraction of the available width. It is read once from private shared
 * preferences and clamped to a fixed range. Drags update it in memory, and it is written back only
 * when a drag ends or is cancelled. Each drag step converts the pixel delta against the container
 * width measured by BoxWithConstraints, so the panel edge follows the finger.
 */
package com.renmefen.mobile.ui.maintenance

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.slideInHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

/**
 * These are the preferences file and key under which the width fraction persists across launches.
 */
private const val PREFS = "krm_plan_panel"
private const val KEY_FRACTION = "width_fraction"
private const val DEFAULT_FRACTION = 0.8f   // panneau = 80 % de la largeur
/**
 * These bounds apply both to the stored value when it is read and to every drag update, so the
 * panel always stays between 40 % and 96 % of the available width.
 */
private const val MIN_FRACTION = 0.40f
private const val MAX_FRACTION = 0.96f

/**
 * Panneau latéral des détails élément.
 *
 * - Largeur réglable par glissement de la poignée de gauche.
 * - La fraction est sauvegardée dans [KEY_FRACTION].
 * - Animation slide-in à l'ouverture (AnimatedVisibility).
 */
@Composable
fun ElementSidePanel(
    nav: NavController,
    uuid: String,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    // The lookup is keyed on the context, so the preferences handle is fetched again only if the
    // context changes.
    val prefs = remember(context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }
    // Clamping on read means an out-of-range stored value cannot make the panel narrower or wider
    // than the drag bounds allow.
    val fraction = remember {
        mutableFloatStateOf(
            prefs.getFloat(KEY_FRACTION, DEFAULT_FRACTION).coerceIn(MIN_FRACTION, MAX_FRACTION)
        )
    }
    // true dès la composition → déclenche la slide-in.
    val appear = remember { MutableTransitionState(false).apply { targetState = true } }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // The container width in pixels is needed because drag deltas arrive in pixels while the
        // width is stored as a fraction.
        val totalPx = with(LocalDensity.current) { maxWidth.toPx() }

        // End alignment keeps the panel against the right edge, so changing its width moves only
        // its left edge.
        AnimatedVisibility(
            visibleState = appear,
            modifier = Modifier.align(Alignment.CenterEnd),
            enter = slideInHorizontally(initialOffsetX = { it }) // hors-écran droite → 0
        ) {
            // The panel width is the container width times the fraction; for example, 400 dp at
            // 0.8 gives 320 dp.
            Surface(
                modifier = Modifier
                    .width(maxWidth * fraction.floatValue)
                    .fillMaxHeight(),
                color = com.renmefen.mobile.ui.theme.KrmTheme.cardBackground,
                shadowElevation = 12.dp
            ) {
                Row(modifier = Modifier.fillMaxSize()) {
                    // Poignée de gauche : zone tactile large.
                    Box(
                        modifier = Modifier
                            .width(22.dp)
                            .fillMaxHeight()
                            .background(com.renmefen.mobile.ui.theme.KrmTheme.Gray.g100)
                            .pointerInput(totalPx) {
                                // The gesture block is keyed on totalPx, so it restarts with the
                                // current width when the container resizes. Persisting on both end
                                // and cancel saves the last width either way. Subtracting
                                // dragAmount / totalPx means a leftward drag, which has a negative
                                // delta, widens the panel: with totalPx 1000, a -50 px step turns
                                // 0.80 into 0.85.
                                detectHorizontalDragGestures(
                                    onDragEnd = {
                                        prefs.edit().putFloat(KEY_FRACTION, fraction.floatValue).apply()
                                    },
                                    onDragCancel = {
                                        prefs.edit().putFloat(KEY_FRACTION, fraction.floatValue).apply()
                                    },
                                    onHorizontalDrag = { change, dragAmount ->
                                        change.consume()
                                        // Drag à gauche agrandit le panneau → fraction augmente.
                                        fraction.floatValue = (fraction.floatValue - dragAmount / totalPx)
                                            .coerceIn(MIN_FRACTION, MAX_FRACTION)
                                    }
                                )
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // Indicateur « poignée » vertical discret.
                        Box(
                            modifier = Modifier
                                .size(4.dp, 44.dp)
                                .clip(RoundedCornerShape(2.dp))
                                .background(com.renmefen.mobile.ui.theme.KrmTheme.Gray.g400)
                        )
                    }

                    // This box takes all the width left after the 22 dp handle, so the detail
                    // content shrinks and grows with the panel.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // key(uuid) : l'état mémorisé de l'écran détail est
                        // recréé à chaque changement d'élément.
                        key(uuid) {
                            ElementDetailScreen(nav, uuid, onClose)
                        }
                    }
                }
            }
        }
    }
}
