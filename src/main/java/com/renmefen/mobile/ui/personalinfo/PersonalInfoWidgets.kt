/*
 * Small Compose building blocks for the personal-information screens: tone-coloured chips and
 * alert cards, a page header, section titles, field cards, pending-request cards and a
 * pull-to-refresh list frame. KrmAlertContext is turned into one colour by a single mapping, and
 * both StatusChip and AlertCard use it, so a given tone always looks the same. KrmScrollScreen
 * hosts the other widgets as LazyColumn items. buildReveal can be chained onto any of them to fade
 * it in. PendingRequestCard relies on PersonalInfoLogic for its label, badge key, status text,
 * proposed values and whether cancelling is allowed.
 */
package com.renmefen.mobile.ui.personalinfo

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

/** Ton d'un encadré ou d'une pastille. */
enum class KrmAlertContext { INFO, SUCCESS, WARNING }

/**
 * Each of the three tones maps to exactly one theme colour, so a new enum value needs a branch
 * here or the `when` stops compiling.
 */
@Composable
private fun KrmAlertContext.color(): Color = when (this) {
    KrmAlertContext.INFO -> krmPrimary
    KrmAlertContext.SUCCESS -> KrmTheme.success
    KrmAlertContext.WARNING -> KrmTheme.warning
}

/** Pastille de statut (texte + ton) affichée par un en-tête ou une carte. */
data class StatusChipView(val text: String, val context: KrmAlertContext = KrmAlertContext.INFO)

@Composable
private fun StatusChip(chip: StatusChipView) {
    /**
     * The text is drawn in the tone colour over KrmTheme.soft of that same colour, so chip text
     * and background always come from one tone.
     */
    val c = chip.context.color()
    Text(chip.text, style = KrmTheme.captionFont, fontWeight = FontWeight.SemiBold, color = c,
        modifier = Modifier.background(KrmTheme.soft(c), RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 2.dp))
}

/** Apparition en fondu, décalée de [delayMs]. */
@Composable
fun Modifier.buildReveal(delayMs: Int): Modifier {
    // The state starts false and the effect runs only after the first frame has been composed, so
    // the target switches from 0 to 1 once and the animation plays. With delayMs = 100 the element
    // stays invisible for 100 ms and is fully opaque at 400 ms. Recomposition keeps the remembered
    // flag and does not replay the fade.
    var shown by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { shown = true }
    val a by animateFloatAsState(if (shown) 1f else 0f, tween(300, delayMillis = delayMs), label = "reveal")
    return alpha(a)
}

/** Écran défilant rafraîchissable : [content] remplit une LazyColumn. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KrmScrollScreen(
    padding: PaddingValues,
    bottomPad: Dp,
    refreshing: Boolean,
    onRefresh: () -> Unit,
    content: LazyListScope.() -> Unit,
) {
    // The outer padding, usually the scaffold insets, shrinks the refresh box itself. bottomPad is
    // only content padding, so the last item can scroll clear of whatever covers the bottom edge
    // while the list still draws behind it.
    PullToRefreshBox(isRefreshing = refreshing, onRefresh = onRefresh, modifier = Modifier.fillMaxSize().padding(padding)) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = KrmTheme.spacing, end = KrmTheme.spacing, top = 8.dp, bottom = bottomPad),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content,
        )
    }
}

/** Encadré teinté selon [context], titre optionnel ; [xp] l'agrandit. */
@Composable
fun AlertCard(text: String, context: KrmAlertContext, title: String? = null, xp: Boolean = false) {
    val c = context.color()
    // xp raises the inner padding from 12 dp to 16 dp. The border uses the tone colour at 30 %
    // alpha, and the fill is the soft variant of that colour.
    KrmCard(padding = if (xp) 16.dp else 12.dp, containerColor = KrmTheme.soft(c), borderColor = c.copy(alpha = 0.3f)) {
        title?.let { Text(it, style = KrmTheme.font(14, FontWeight.Bold), color = c) }
        Text(text, style = KrmTheme.bodyFont, color = KrmTheme.Gray.g700)
    }
}

/** En-tête de page : surtitre, titre, sous-titre et pastille de statut. */
@Composable
fun PageHero(eyebrow: String, title: String, subtitle: String, status: StatusChipView? = null, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(eyebrow.uppercase(), style = KrmTheme.captionFont, fontWeight = FontWeight.Bold, color = krmPrimary)
        Text(title, style = KrmTheme.font(22, FontWeight.ExtraBold), color = KrmTheme.Gray.g900)
        // A blank subtitle, such as "" or "  ", leaves no empty line in the column.
        if (subtitle.isNotBlank()) Text(subtitle, style = KrmTheme.bodyFont, color = KrmTheme.Gray.g500)
        status?.let { StatusChip(it) }
    }
}

/** Titre de section, avec action texte optionnelle. */
@Composable
fun SectionTitle(title: String, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, style = KrmTheme.font(16, FontWeight.Bold), color = KrmTheme.Gray.g900, modifier = Modifier.weight(1f))
        // A label given without a callback is shown as a grey caption rather than a button, so it
        // cannot be tapped. A callback given without a label shows nothing.
        if (actionLabel != null) {
            if (onAction != null) TextButton(onClick = onAction) { Text(actionLabel, color = krmPrimary) }
            else Text(actionLabel, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
        }
    }
}

/** Carte d'une rubrique (titre, valeur) ; toucher ouvre la demande de correction. */
@Composable
fun FieldCardKrm(
    title: String,
    value: String?,
    trailing: StatusChipView? = null,
    xp: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    KrmCard(modifier = modifier, padding = if (xp) 16.dp else 12.dp, onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, style = KrmTheme.font(13, FontWeight.SemiBold), color = KrmTheme.Gray.g500, modifier = Modifier.weight(1f))
            trailing?.let { StatusChip(it) }
        }
        // Only null gets the "Non renseigné" placeholder in lighter grey. An empty string is shown
        // as is, in the normal dark colour.
        Text(value ?: "Non renseigné", style = KrmTheme.bodyFont, color = if (value != null) KrmTheme.Gray.g900 else KrmTheme.Gray.g400)
    }
}

/** Demande en attente : rubrique, statut, valeurs proposées ; annulable si permis. */
@Composable
fun PendingRequestCard(request: PiRequest, xp: Boolean = false, modifier: Modifier = Modifier, onCancel: () -> Unit) {
    KrmCard(modifier = modifier, padding = if (xp) 16.dp else 12.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(PersonalInfoLogic.kindLabel(request), style = KrmTheme.font(14, FontWeight.SemiBold),
                color = KrmTheme.Gray.g900, modifier = Modifier.weight(1f))
            // The raw request status is the badge's first argument, while its key and visible text
            // come from PersonalInfoLogic.
            KrmBadge(request.status, PersonalInfoLogic.statusText(request), key = PersonalInfoLogic.badgeKey(request.status))
        }
        PersonalInfoLogic.proposedLine(request)?.let { Text(it, style = KrmTheme.bodyFont, color = KrmTheme.Gray.g700) }
        // The cancel button exists only when PersonalInfoLogic.canCancel returns true for this
        // request. Otherwise the card is read-only.
        if (PersonalInfoLogic.canCancel(request)) {
            TextButton(onClick = onCancel) { Text("Annuler la demande", color = KrmTheme.danger) }
        }
    }
}
