/*
 * Shows floating notification cards from the store's NotifCenter in a top-anchored dialog window
 * that does not take focus. Touches outside the cards still reach the app underneath.
 * NotificationBubbleHost splits the center's bubbles into drawn cards and a hidden count, and
 * BubbleWindowSetup reshapes the dialog window after composition. Each BubbleCard slides in and
 * expires after its seconds unless it is sticky. Closing calls beginDismiss, then remove runs once
 * b.dismissing has held for 260 ms, while a swipe calls remove at once. Tapping a card goes
 * through openBubble, which picks an in-app route, the browser or the notifications screen.
 */
package com.renmefen.mobile.ui.shell

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.renmefen.mobile.R
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.data.NotifBubble
import com.renmefen.mobile.data.NotifCenter
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.delay

/** Hôte global des bulles de notification, affiché dans un [androidx.compose.ui.window.Dialog]
 *  au‑dessus du contenu de l'appli : rien n'est rendu quand aucune bulle
 *  n'est active. La fenêtre laisse passer les touches hors des cartes ;
 *  la carte cliquable encaisse elle-même les siennes. Écoute le
 *  [NotifCenter] du store. */
@Composable
fun NotificationBubbleHost() {
    val store = LocalAuthStore.current
    val center = store.notif
    // With no bubbles no Dialog is composed at all, so no extra window sits over the app while the
    // stack is empty.
    if (center.bubbles.isEmpty()) return
    // stack() returns the bubbles to draw plus a count of the ones left out; that count only feeds
    // the "+N" chip below.
    val (visible, hidden) = center.stack()
    val ctx = LocalContext.current
    // An empty onDismissRequest and both dismiss flags set to false mean back presses and outside
    // taps never close the host. Bubbles leave only through their own callbacks.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            // Bord à bord
            decorFitsSystemWindows = false,
        ),
    ) {
        BubbleWindowSetup()
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
        ) {
            // key(b.key) ties each card's remembered state (shown flag, swipe state, timers) to
            // its bubble rather than its slot, so removing one card doesn't pass its state to the
            // next.
            for (b in visible) key(b.key) {
                val label = center.levels.of(b.levelKey).label
                // There are two exit paths. Close and expiry call beginDismiss, and the card then
                // waits on b.dismissing before onGone calls remove. Swipe and open call remove
                // directly.
                BubbleCard(
                    b = b, label = label,
                    onOpen = { openBubble(center, store, ctx, b) },
                    onClose = { center.beginDismiss(b.key) },
                    onSwiped = { center.remove(b.key) },
                    onExpired = { center.beginDismiss(b.key) },
                    onGone = { center.remove(b.key) },
                )
            }
            if (hidden > 0) {
                // The plural suffix follows the count: hidden = 1 gives "+1 autre", hidden = 3
                // gives "+3 autres".
                Text(
                    text = "+$hidden autre${if (hidden > 1) "s" else ""}",
                    style = KrmTheme.font(12, FontWeight.SemiBold),
                    color = KrmTheme.Gray.g700,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .shadow(4.dp, CircleShape)
                        .clip(CircleShape)
                        .background(KrmTheme.cardBackground)
                        .border(1.dp, KrmTheme.border, CircleShape)
                        .clickable(onClickLabel = "Ouvrir les notifications") {
                            // The chip only requests navigation; it doesn't remove or mark any
                            // bubble.
                            store.pendingRoute = "notifications"
                        }
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                )
            }
        }
    }
}

// Ouvre la cible d'une bulle : route interne si le lien en est une,
// navigateur pour un lien web, sinon l'écran des notifications.
private fun openBubble(center: NotifCenter, store: AuthStore, ctx: Context, b: NotifBubble) {
    // The bubble is removed before any branch runs, so it disappears even when the browser launch
    // below fails.
    center.remove(b.key)
    // Only ungrouped bubbles send their ids to be marked read; grouped ones are left unread here.
    if (!b.grouped) store.markNotificationsReadAsync(b.ids)
    val target = b.target?.trim().orEmpty()
    when {
        // The branch order matters: a target that deepLinkRoute accepts is routed in-app even if
        // it also starts with http. A blank target falls through to the else branch.
        target.isNotEmpty() && deepLinkRoute(target) != null -> store.pendingRoute = target

        target.startsWith("http://", true) || target.startsWith("https://", true) ->
            runCatching {
                // FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context. Any throw,
                // such as no app handling the intent, falls back to the notifications screen.
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }.onFailure { store.pendingRoute = "notifications" }

        else -> store.pendingRoute = "notifications"
    }
}

/** Règle la fenêtre hôte du Dialog : pleine largeur, hauteur = contenu,
 *  gravité haute, sans assombrissement, `FLAG_NOT_FOCUSABLE` (focus préservé) +
 *  `FLAG_NOT_TOUCH_MODAL` (touches hors fenêtre transmises derrière),
 *  sans animation d'affichage. */
@Composable
private fun BubbleWindowSetup() {
    val view = LocalView.current
    // SideEffect runs after every successful composition, so the window settings are reapplied on
    // each recomposition. If the view's parent is not a DialogWindowProvider, nothing is changed.
    SideEffect {
        (view.parent as? DialogWindowProvider)?.window?.apply {
            setGravity(Gravity.TOP)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            addFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
            // With the window's own animation off, the card's AnimatedVisibility slide is the only
            // visible entry motion.
            setWindowAnimations(0)
        }
    }
}

/**
 * Draws one bubble and runs its lifecycle: entry animation, auto-expiry, delayed removal after
 * dismissal, swipe removal and tap-to-open. Each stage is reported back through the caller's
 * callbacks.
 */
@Composable
private fun BubbleCard(
    b: NotifBubble,
    label: String,
    onOpen: () -> Unit,
    onClose: () -> Unit,
    onSwiped: () -> Unit,
    onExpired: () -> Unit,
    onGone: () -> Unit,
) {
    // One color serves both the 1.5 dp border and the level glyph.
    val color = levelColor(b.color, KrmTheme.info)
    var shown by remember { mutableStateOf(false) }
    // shown starts false and flips to true after the first composition, so AnimatedVisibility sees
    // a false-to-true change and plays the enter slide. Starting at true would show the card
    // without animating it.
    LaunchedEffect(Unit) { shown = true }
    // expiration automatique, sauf bulle persistante
    LaunchedEffect(b.key, b.sticky, b.seconds) {
        if (b.sticky) return@LaunchedEffect
        // The delay is floored at one second, so seconds = 0 or below still waits 1000 ms, and
        // seconds = 5 waits 5000 ms. A change to key, sticky or seconds restarts the timer from
        // zero.
        delay(b.seconds.coerceAtLeast(1) * 1000L)
        onExpired()
    }
    // retire la bulle une fois l'animation de sortie passée
    LaunchedEffect(b.dismissing) {
        if (b.dismissing) {
            // The 260 ms wait has to cover the exit slide and fade; a shorter wait would remove
            // the card before its exit finishes.
            delay(260)
            onGone()
        }
    }

    val dismiss = rememberSwipeToDismissBoxState()
    // glissé volontaire : retire la bulle de la pile
    val sv = dismiss.currentValue
    // This is keyed on currentValue, so it reruns each time the swipe settles in a new position.
    // Any non-Settled value, in either direction, counts as a swipe, and the first run at Settled
    // does nothing.
    LaunchedEffect(sv) {
        if (dismiss.currentValue != SwipeToDismissBoxValue.Settled) onSwiped()
    }

    val shape = RoundedCornerShape(KrmTheme.radiusCard)
    // For example, label "Info", title "Panne" and a null body give "Info : Panne"; a non-blank
    // body adds ". " and the body.
    val a11y = buildString {
        append(label).append(" : ").append(b.title)
        if (!b.body.isNullOrBlank()) append(". ").append(b.body)
    }
    AnimatedVisibility(
        visible = shown && !b.dismissing,
        enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
        exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut(),
    ) {
        SwipeToDismissBox(
            state = dismiss,
            backgroundContent = {}, // rien derrière : la bulle flotte
            content = {
                // carte arrondie clippée, liseré 1,5 dp à la couleur du niveau, ombre
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(8.dp, shape)
                        .clip(shape)
                        .background(KrmTheme.cardBackground)
                        .border(1.5.dp, color, shape)
                        // libellé "<niveau> : <titre>. <corps>" + l'action « fermer »
                        // pour les technos d'assistance.
                        .semantics(mergeDescendants = true) {
                            contentDescription = a11y
                            role = Role.Button
                            // assertive = annonce immédiate (critical), polite sinon.
                            liveRegion = if (b.levelKey == "critical") LiveRegionMode.Assertive
                            else LiveRegionMode.Polite
                            // This gives assistive technology the same close path as the X button,
                            // going through onClose so the exit animation still plays. Returning
                            // true reports the action as handled.
                            customActions = listOf(
                                CustomAccessibilityAction("Fermer") { onClose(); true })
                        }
                        .clickable(onClickLabel = "Ouvrir", onClick = onOpen)
                        .padding(start = 12.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // glyphe du niveau, teinté à sa couleur
                    Box(Modifier.padding(top = 2.dp)) {
                        LevelMark(b.levelKey, color, null, size = 22.dp)
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // The label is shown in uppercase, while the spoken description keeps its
                        // original case.
                        Text(
                            text = label.uppercase(),
                            style = KrmTheme.font(10.5, FontWeight.Bold),
                            color = KrmTheme.Gray.g500,
                        )
                        Text(
                            text = b.title,
                            style = KrmTheme.font(14, FontWeight.Bold),
                            color = KrmTheme.Gray.g900,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The body is drawn only when it is non-blank, which is the same test the
                        // accessibility string uses.
                        if (!b.body.isNullOrBlank()) Text(
                            text = b.body,
                            style = KrmTheme.captionFont,
                            color = KrmTheme.Gray.g600,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // bouton de fermeture
                    IconButton(onClick = onClose, modifier = Modifier.size(40.dp)) {
                        Image(
                            painter = painterResource(R.drawable.ic_dissmis),
                            contentDescription = "Fermer",
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.size(18.dp),
                        )
                    }
                }
            },
        )
    }
}
