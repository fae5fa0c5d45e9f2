/*
 * Draws a modal panel pinned to the right edge over a dimming scrim, sized as a fraction of the
 * available width that the user can change by dragging a handle on the panel's left side. One
 * MutableTransitionState drives both the scrim fade and the panel slide, so the UI stays composed
 * until the exit animations end. The fraction is read from SharedPreferences once per prefsKey,
 * updated live while dragging, kept between 0.5 and 0.95, and written back only when a drag stops.
 * A header holds the title, an optional subtitle, the caller's actions and a close button, and the
 * caller's content fills the rest.
 */
package com.renmefen.mobile.ui.components

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Navigator modal latéral : panneau ancré à
 * **droite** de l'écran, qui occupe ~75 % de la largeur par défaut et se **redimensionne à la main**
 * par sa poignée (gauche). La hauteur est pleine ; un voile léger (fade) grise l'arrière-plan,
 * dont le tap ferme le panneau.
 *
 * La largeur choisie est mémorisée par [prefsKey] (SharedPreferences) et restaurée à la réouverture.
 */
@Composable
fun KrmSidePanel(
    open: Boolean,
    onDismiss: () -> Unit,
    title: String,
    subtitle: String? = null,
    prefsKey: String = "default",
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable BoxScope.() -> Unit,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // The key is built from prefsKey, so prefsKey "orders" gives "sidepanel.orders.fraction".
    // Panels that pass the same prefsKey share one stored width.
    val key = "sidepanel.$prefsKey.fraction"
    // Largeur en fraction de la largeur de l'écran, restaurée depuis la dernière session.
    val fraction = remember(prefsKey) {
        // The stored value is clamped on read, so a stored 0.3 comes back as 0.5, and a missing
        // entry gives 0.75. Because remember is keyed on prefsKey, a new key reads preferences
        // again.
        mutableFloatStateOf(sidePanelPrefs(context).getFloat(key, DEFAULT_FRACTION).coerceIn(MIN_FRACTION, MAX_FRACTION))
    }

    // [state] suit [open] (via targetState) mais reste vrai pendant tout le fondu de sortie :
    // « open » pilote le contenu composé sans le démonter instantanément.
    val state = remember { MutableTransitionState(false) }
    // The target is reassigned on every recomposition, so the transition follows the latest value
    // of open.
    state.targetState = open
    // The function returns early only when the panel is fully closed and not animating. No scrim,
    // BackHandler or panel is composed then.
    if (!state.currentState && !state.targetState) return

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The floor of 1 px keeps the drag handler's division by totalPx away from zero when the
        // box measures zero width.
        val totalPx = constraints.maxWidth.toFloat().coerceAtLeast(1f)
        // Back is intercepted only while open is true, so it is not consumed during the exit
        // animation.
        BackHandler(enabled = open, onBack = onDismiss)

        // Voile léger sur l'arrière-plan + tap pour fermer.
        AnimatedVisibility(visibleState = state, enter = fadeIn(), exit = fadeOut()) {
            // With indication set to null, tapping the scrim closes the panel without a ripple.
            val interaction = remember { MutableInteractionSource() }
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.35f))
                    .clickable(interactionSource = interaction, indication = null, onClick = onDismiss)
                    .semantics { contentDescription = "Fermer le panneau" },
            )
        }

        // Panneau collé à droite, hauteur pleine, glisse depuis la droite.
        AnimatedVisibility(
            visibleState = state,
            modifier = Modifier.align(Alignment.CenterEnd),
            enter = slideInHorizontally { it },
            exit = slideOutHorizontally { it },
        ) {
            // The width is recomputed from the fraction state on each recomposition. For example,
            // 1080 px at 0.75 gives 810 px, which is converted to dp.
            val panelWidth = with(density) { (totalPx * fraction.floatValue).toDp() }

            // Poignée (gauche) : tirer vers la gauche agrandit le panneau, vers la droite le réduit.
            val dragState = rememberDraggableState { deltaPx ->
                fraction.floatValue = (fraction.floatValue - deltaPx / totalPx).coerceIn(MIN_FRACTION, MAX_FRACTION)
            }
            // The Row's width includes the 18 dp handle, so the visible sheet is panelWidth minus
            // the handle.
            Row(modifier = Modifier.fillMaxHeight().width(panelWidth), verticalAlignment = Alignment.CenterVertically) {
                // A drag to the left gives a negative delta, which raises the fraction. A drag of
                // -108 px on a 1080 px screen moves 0.75 to 0.85, clamped to the allowed range.
                // Only onDragStopped saves the value, so intermediate widths are never written.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(18.dp)
                        .draggable(
                            state = dragState,
                            orientation = Orientation.Horizontal,
                            onDragStopped = {
                                sidePanelPrefs(context).edit().putFloat(key, fraction.floatValue).apply()
                            },
                        )
                        .semantics { contentDescription = "Redimensionner le panneau" },
                    contentAlignment = Alignment.Center,
                ) {
                    // Repère visuel de la poignée (pastille centrée).
                    Box(
                        Modifier
                            .width(5.dp)
                            .height(44.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(Color.White.copy(alpha = 0.9f)),
                    )
                }

                // The sheet takes the width left beside the handle. The shadow comes before the
                // clip so it is drawn outside the rounded shape. Only the left corners are rounded
                // because the right side meets the screen edge. statusBarsPadding comes after the
                // background, so the background runs under the status bar while the contents are
                // pushed below it.
                Column(
                    modifier = Modifier
                        .fillMaxHeight()
                        .weight(1f)
                        .shadow(18.dp, RoundedCornerShape(topStart = 16.dp, bottomStart = 16.dp), spotColor = Color.Black.copy(alpha = 0.35f))
                        .clip(RoundedCornerShape(topStart = 16.dp, bottomStart = 16.dp))
                        .background(KrmTheme.pageBackground)
                        .border(1.dp, KrmTheme.border, RoundedCornerShape(topStart = 16.dp, bottomStart = 16.dp))
                        .statusBarsPadding(),
                ) {
                    // En-tête (titre / sous-titre empilés, à gauche) + actions groupées à droite
                    // + fermer (dernier).
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(KrmTheme.cardBackground)
                            .padding(start = 16.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The weighted column pushes the actions and close button to the right
                        // edge. Long titles are cut with an ellipsis instead of wrapping.
                        Column(Modifier.weight(1f)) {
                            Text(title, style = KrmTheme.headingFont, color = KrmTheme.Gray.g900, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // A null or blank subtitle leaves out the second line entirely.
                            if (!subtitle.isNullOrBlank()) {
                                Text(subtitle, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                        actions()
                        // The close button calls the same onDismiss as the scrim tap and the back
                        // gesture.
                        IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = "Fermer") }
                    }
                    KrmDivider()

                    // The content box fills the height left under the header and divider, and its
                    // padding keeps it clear of the navigation bar.
                    Box(Modifier.fillMaxWidth().weight(1f).navigationBarsPadding(), contentAlignment = Alignment.TopStart) {
                        content()
                    }
                }
            }
        }
    }
}

/**
 * All side panels store their widths in this one preferences file, told apart by their keys.
 */
private const val PREFS = "krm_ui"

/**
 * The default is used when no width has been stored for the key.
 */
private const val DEFAULT_FRACTION = 0.75f

/**
 * The lower and upper bounds are applied both when reading the stored value and on every drag
 * step.
 */
private const val MIN_FRACTION = 0.5f

private const val MAX_FRACTION = 0.95f

/**
 * MODE_PRIVATE limits the file to this app.
 */
private fun sidePanelPrefs(context: Context): SharedPreferences =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
