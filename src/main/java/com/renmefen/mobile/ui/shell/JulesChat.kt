/*
 * Renders one chat message: a right-aligned bubble for role "user", a grey caption for role
 * "system", and for any other role a left-aligned assistant bubble. The assistant bubble can hold
 * markdown text, progress steps or a status line, link chips, one card per pending action and a
 * mail-draft button. ChatBubble receives handlers that take an action index and binds each index
 * into parameterless handlers for JulesActionCard. That card picks exactly one footer, checking
 * the action status first, then the token, then expiry. openJulesLink and openJulesWebUrl open
 * links in an outside viewer, and julesExpiryLabel formats the validity time shown on confirmable
 * actions.
 */
package com.renmefen.mobile.ui.shell

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Reply
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicLong

/**
 * Footer text for an action whose confirmation delay has passed. JulesActionCard shows it when
 * isExpired() is true, but only if no final status or missing token was matched first.
 */
const val JULES_EXPIRED_TEXT =
    "Délai de confirmation dépassé : retrouvez la demande dans « À valider » pour la reprendre."

const val VOICE_CONFIRM_FORBIDDEN = "AI_VOICE_CONFIRM_FORBIDDEN"

/**
 * Shared counter that starts at 1. Because it is an AtomicLong, concurrent callers of
 * incrementAndGet each get a distinct value without locking.
 */
internal val localIds = AtomicLong(1)

/**
 * Builds the 24-hour hour:minute time in the given zone, which defaults to the device zone. For
 * example, millis 0 with zone UTC gives "Valable jusqu'à 00:00". A new SimpleDateFormat is made on
 * each call, so no formatter instance is shared between threads.
 */
fun julesExpiryLabel(millis: Long, zone: TimeZone = TimeZone.getDefault()): String {
    val format = SimpleDateFormat("HH:mm", Locale.FRANCE)
    // The zone must be set before format is called; otherwise the formatter's own default zone is
    // used.
    format.timeZone = zone
    return "Valable jusqu'à ${format.format(Date(millis))}"
}

/**
 * With a repository, the link URL is passed through absoluteUrl first. If repo is null, or
 * absoluteUrl returns null, the raw link URL is used as is.
 */
fun openJulesLink(context: Context, repo: AssistantRepository?, link: JulesLink) {
    openJulesWebUrl(context, repo?.absoluteUrl(link.url) ?: link.url)
}

fun openJulesWebUrl(context: Context, url: String) {
    // A URL that fails to parse makes the function return silently, with nothing launched and no
    // error shown.
    val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return
    // A URI with no scheme, such as a relative path, gives null, which is not in the set, so it is
    // dropped. The scheme is lowercased, so "HTTPS" still passes.
    if (uri.scheme?.lowercase() !in setOf("http", "https")) return
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the view. runCatching swallows
        // the exception raised when no app can handle the intent.
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * Every handler is optional. A null handler leaves its control drawn but inert, or hides it in the
 * case of the mail button.
 */
@Composable
fun ChatBubble(
    m: AssistantMessage,
    onConfirm: ((Int) -> Unit)? = null,
    onCancel: ((Int) -> Unit)? = null,
    onOpenLink: ((JulesLink) -> Unit)? = null,
    // Brouillon de réponse à un mail (message IA) : bouton « Mettre dans la
    // réponse du mail ».
    onPutInMail: (() -> Unit)? = null,
    // Annulation d'une action exécutée (identifiant du journal).
    onUndo: ((id: Long) -> Unit)? = null,
) {
    val primary = krmPrimary
    // Role is matched by exact string. Any value other than "user" or "system" falls through to
    // the assistant branch.
    if (m.role == "user") {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // The user bubble is at most 300dp wide. Its smaller bottom-end corner makes it point
            // toward the right edge.
            Text(
                m.content,
                color = Color.White,
                style = KrmTheme.bodyFont,
                modifier = Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp, bottomStart = 14.dp, bottomEnd = 4.dp)).background(primary).padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
    } else if (m.role == "system") {
        Text(m.content, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp))
    } else {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The same rounded shape is passed to clip and to border, so the outline follows the
            // corners. The small bottom-start corner points the bubble to the left.
            Column(Modifier.widthIn(max = 320.dp).clip(RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp, bottomStart = 4.dp, bottomEnd = 14.dp)).background(KrmTheme.cardBackground).border(1.dp, KrmTheme.border, RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp, bottomStart = 4.dp, bottomEnd = 14.dp)).padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Markdown is drawn only for non-blank text. Link taps inside it reach onOpenLink,
                // or do nothing when that handler is null.
                if (m.content.isNotBlank()) JulesMarkdownText(m.content, KrmTheme.bodyFont, KrmTheme.Gray.g900, primary, { onOpenLink?.invoke(it) })
                // The step list appears only while streaming with no text yet. As soon as content
                // arrives, the steps disappear.
                if (m.streaming && m.content.isBlank() && m.steps.isNotEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        m.steps.forEach { step ->
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                if (step.done) Icon(Icons.Filled.Check, null, tint = KrmTheme.success, modifier = Modifier.size(14.dp))
                                else CircularProgressIndicator(modifier = Modifier.size(14.dp), color = primary, strokeWidth = 2.dp)
                                Text(step.label, color = if (step.done) KrmTheme.Gray.g500 else KrmTheme.Gray.g800, style = KrmTheme.captionFont)
                            }
                        }
                    }
                } else if (m.streaming && (m.content.isBlank() || m.status != null)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        CircularProgressIndicator(modifier = Modifier.size(14.dp), color = primary, strokeWidth = 2.dp)
                        Text(m.status ?: "Jules réfléchit…", color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                    }
                }
                // Link chips are always drawn. Their click is disabled when onOpenLink is null.
                m.links.forEach { link ->
                    Row(
                        Modifier
                            .clip(RoundedCornerShape(KrmTheme.radiusControl))
                            .background(primary.copy(alpha = 0.08f))
                            .clickable(enabled = onOpenLink != null) { onOpenLink?.invoke(link) }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Icon(Icons.Filled.OpenInBrowser, contentDescription = null, tint = primary, modifier = Modifier.size(15.dp))
                        Text(link.label, color = primary, style = KrmTheme.font(13, FontWeight.SemiBold))
                    }
                }
                // The index i is captured in each closure, so a card reports its own position in
                // m.actions. A null handler stays null, which disables the matching button on the
                // card.
                m.actions.forEachIndexed { i, a ->
                    JulesActionCard(
                        a,
                        onConfirm?.let { f -> { f(i) } },
                        onCancel?.let { f -> { f(i) } },
                        onOpenLink,
                        onUndo,
                    )
                }
                // The button needs both a handler and approval from JulesMailLogic.offersDraft,
                // which receives the mail uuid, the content and the streaming flag.
                if (onPutInMail != null && JulesMailLogic.offersDraft(m.mailUuid, m.content, m.streaming)) {
                    // Once the draft is delivered, the chip switches to the success colour, a
                    // check icon and a past-tense label. It stays clickable either way.
                    val placed = m.mailDraftDelivered
                    val accent = if (placed) KrmTheme.success else primary
                    Row(
                        Modifier
                            .clip(RoundedCornerShape(KrmTheme.radiusControl))
                            .background(accent.copy(alpha = 0.1f))
                            .clickable { onPutInMail() }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Icon(
                            if (placed) Icons.Filled.Check else Icons.Filled.Reply,
                            contentDescription = null,
                            tint = accent,
                            modifier = Modifier.size(15.dp),
                        )
                        Text(
                            if (placed) "Placé dans la réponse du mail" else "Mettre dans la réponse du mail",
                            color = accent,
                            style = KrmTheme.font(13, FontWeight.SemiBold),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws a warning-tinted card with a header, the action label, preview warnings and item details,
 * followed by exactly one footer chosen by the if/else chain below.
 */
@Composable
private fun JulesActionCard(
    a: JulesPendingAction,
    onConfirm: (() -> Unit)?,
    onCancel: (() -> Unit)?,
    onOpenLink: ((JulesLink) -> Unit)?,
    onUndo: ((id: Long) -> Unit)?,
) {
    val primary = krmPrimary
    // Null items become an empty list, so the counts and the take(20) below see zero elements.
    val items = a.dto.items ?: emptyList()
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(KrmTheme.warning.copy(alpha = 0.08f))
            .border(1.dp, KrmTheme.warning.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Icon(Icons.Filled.WarningAmber, null, tint = KrmTheme.warning, modifier = Modifier.size(16.dp))
            Text("À confirmer", color = KrmTheme.warningText, style = KrmTheme.font(12.5, FontWeight.Bold))
        }
        // The title falls back from a non-blank label to the action name, then to "Action".
        Text(a.dto.label?.takeIf { it.isNotBlank() } ?: a.dto.action ?: "Action", color = KrmTheme.Gray.g900, style = KrmTheme.font(14, FontWeight.SemiBold))
        // Avertissements de l'aperçu, issus des éléments de l'action.
        PreviewWarnings(PreviewLinesLogic.warnings(items.map { it.warning }))
        // Détail de chaque élément, limité aux 20 premiers ; l'expiration
        // n'est affichée que si l'action peut être confirmée.
        items.take(20).forEach { it ->
            Column(verticalArrangement = Arrangement.Top) {
                // Each bullet shows a non-blank label, otherwise the id as text, otherwise a dash.
                Text("• ${it.label?.takeIf { l -> l.isNotBlank() } ?: it.id?.toString() ?: "—"}", color = KrmTheme.Gray.g800, style = KrmTheme.font(13))
                it.detail?.takeIf { d -> d.isNotBlank() }?.let { detail -> JulesActionDetail(detail) }
                // A non-blank problem adds an indented danger line saying this item will be
                // skipped.
                it.problem?.takeIf { p -> p.isNotBlank() }?.let { problem ->
                    Text(
                        "Ne sera pas traité : $problem",
                        color = KrmTheme.dangerText,
                        style = KrmTheme.captionFont,
                        modifier = Modifier.padding(start = 10.dp),
                    )
                }
            }
        }
        // For example, 25 items show the first 20 plus "… et 5 autre(s)". With exactly 20 items,
        // no line is added.
        if (items.size > 20) Text("… et ${items.size - 20} autre(s)", color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
        // This line needs a non-null executable and at least one item. For example, exec 3 with 5
        // items gives "3 élément(s) sur 5 seront traités."
        a.dto.executable?.let { exec ->
            if (items.isNotEmpty()) {
                Text("$exec élément(s) sur ${items.size} seront traités.", color = KrmTheme.Gray.g600, style = KrmTheme.captionFont)
            }
        }
        // The validity time appears only when canConfirm is true and expiryLabel() returns a
        // value.
        if (a.canConfirm) a.expiryLabel()?.let { Text(it, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont) }
        // Footer order is CONFIRMING, DONE, FAILED, CANCELLED, then a missing token, then expiry,
        // and finally the buttons. Because status is checked first, a finished action shows its
        // result even without a token.
        if (a.status == JulesActionStatus.CONFIRMING) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CircularProgressIndicator(modifier = Modifier.size(14.dp), color = primary, strokeWidth = 2.dp)
                Text("Exécution…", color = KrmTheme.Gray.g600, style = KrmTheme.captionFont)
            }
        } else if (a.status == JulesActionStatus.DONE) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Icon(Icons.Filled.Check, null, tint = KrmTheme.success, modifier = Modifier.size(16.dp))
                    Text(a.result ?: "Action exécutée.", color = KrmTheme.successText, style = KrmTheme.font(12.5, FontWeight.SemiBold))
                }
                // The open chip needs both openUrl and a handler. The URL is wrapped in a
                // JulesLink labelled "Ouvrir", so it goes through the same link handler as message
                // links.
                a.openUrl?.let { url ->
                    if (onOpenLink != null) {
                        Row(
                            Modifier
                                .clip(RoundedCornerShape(KrmTheme.radiusControl))
                                .background(primary.copy(alpha = 0.08f))
                                .clickable { onOpenLink(JulesLink(label = "Ouvrir", url = url)) }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Icon(Icons.Filled.OpenInBrowser, null, tint = primary, modifier = Modifier.size(15.dp))
                            Text("Ouvrir", color = primary, style = KrmTheme.font(13, FontWeight.SemiBold))
                        }
                    }
                }
                // Annulation de l'action exécutée, si le journal le permet.
                a.journal?.let { journal ->
                    if (journal.undoable && onUndo != null) {
                        // Once undone, the card shows a note instead of the button, so the entry
                        // cannot be undone a second time from this card.
                        if (a.undone) {
                            Text(JulesBlockLogic.text("undone"), color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                        } else {
                            // A tap sends the journal id, not the action index, to onUndo.
                            Row(
                                Modifier
                                    .clip(RoundedCornerShape(KrmTheme.radiusControl))
                                    .background(KrmTheme.Gray.g100)
                                    .clickable { onUndo(journal.id) }
                                    .padding(horizontal = 10.dp, vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                Icon(Icons.Filled.Close, null, tint = KrmTheme.Gray.g700, modifier = Modifier.size(15.dp))
                                Text(
                                    JulesBlockLogic.text("undo_button"),
                                    color = KrmTheme.Gray.g700,
                                    style = KrmTheme.font(13, FontWeight.SemiBold),
                                )
                            }
                        }
                    }
                }
            }
        } else if (a.status == JulesActionStatus.FAILED) {
            // The result text replaces the default failure message when one is present.
            Text(a.result ?: "L'action a échoué.", color = KrmTheme.dangerText, style = KrmTheme.font(12.5, FontWeight.SemiBold))
        } else if (a.status == JulesActionStatus.CANCELLED) {
            Text("Annulée : rien n'a été modifié.", color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
        } else if (a.dto.token.isNullOrBlank()) {
            // Sans jeton, rien n'est à confirmer : on l'indique plutôt que
            // d'afficher les boutons.
            Text(
                "Aucun élément ne peut être traité : rien ne sera modifié.",
                color = KrmTheme.Gray.g500,
                style = KrmTheme.captionFont,
            )
        } else if (a.isExpired()) {
            // Délai dépassé : la demande se reprend depuis « À valider ».
            Text(JULES_EXPIRED_TEXT, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
        } else {
            // Both buttons are always drawn in this branch. Each is disabled when its handler is
            // null.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Row(
                    Modifier.clip(RoundedCornerShape(KrmTheme.radiusControl)).background(primary).clickable(enabled = onConfirm != null) { onConfirm?.invoke() }.padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Icon(Icons.Filled.Check, null, tint = Color.White, modifier = Modifier.size(16.dp))
                    Text("Confirmer", color = Color.White, style = KrmTheme.font(13, FontWeight.SemiBold))
                }
                Row(
                    Modifier.clip(RoundedCornerShape(KrmTheme.radiusControl)).background(KrmTheme.Gray.g100).clickable(enabled = onCancel != null) { onCancel?.invoke() }.padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Icon(Icons.Filled.Close, null, tint = KrmTheme.Gray.g700, modifier = Modifier.size(16.dp))
                    Text("Annuler", color = KrmTheme.Gray.g700, style = KrmTheme.font(13, FontWeight.SemiBold))
                }
            }
        }
    }
}

/**
 * Vue détaillée d'un élément d'aperçu : une seule ligne en retrait si le
 * détail tient sur une ligne, sinon un bloc encadré en retrait sous
 * l'élément, une ligne de texte par ligne du détail.
 */
@Composable
fun JulesActionDetail(detail: String) {
    // The split into lines is left to JulesActionText.detailLines. The layout below depends only
    // on how many lines come back.
    val lines = JulesActionText.detailLines(detail)
    // With zero lines, orEmpty draws an empty indented text. With one line, that single line is
    // shown.
    if (lines.size <= 1) {
        // Bloc court : une seule ligne, retrait identique aux autres champs.
        Text(
            lines.firstOrNull().orEmpty(),
            color = KrmTheme.Gray.g500,
            style = KrmTheme.captionFont,
            modifier = Modifier.padding(start = 10.dp),
        )
        // Returning here keeps a short detail from also getting the framed block.
        return
    }
    Column(
        Modifier
            .padding(start = 10.dp, top = 2.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(KrmTheme.cardBackground)
            .border(1.dp, KrmTheme.border, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        for (line in lines) {
            // Une ligne vide est remplacée par une espace pour garder sa hauteur.
            Text(line.ifEmpty { " " }, color = KrmTheme.Gray.g800, style = KrmTheme.font(12.5))
        }
    }
}
