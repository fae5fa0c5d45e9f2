/*
 * Prepares a mail for the Jules assistant and shows its entry point on the mail screen.
 * mailJulesFocus turns a mail's detail and body into a JulesMailFocus that carries formatted
 * screen content. MailJulesCard shows an ask button and shortcut chips, and reports the chosen
 * prompt, or null for the main button, through onAsk. MailJulesBridge watches the shared handoff
 * for a reply stored under the mail's uuid and passes it to onDraft. It also releases that uuid on
 * JulesMailBus when it leaves composition or its uuid changes.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.maintenance.fmtDateTime
import com.renmefen.mobile.ui.shell.JulesMailBus
import com.renmefen.mobile.ui.shell.JulesMailFocus
import com.renmefen.mobile.ui.shell.JulesMailHandoff
import com.renmefen.mobile.ui.shell.JulesMailLogic
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.delay

internal const val MAIL_JULES_DRAFT_NOTICE = "Réponse de Jules placée dans « Réponse proposée » — à relire avant l'envoi"

/**
 * The pattern gives a two-digit day and month, a four-digit year and 24-hour time, with no zone
 * shown.
 */
private val mailDateFmt = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")

/**
 * A null input gives null. Strings carrying an offset are moved to the device's zone, so a value
 * at +00:00 reads one hour later on a device set to UTC+1. If parsing throws, for example because
 * there is no offset, the raw string goes to fmtDateTime instead.
 */
private fun mailDate(iso: String?): String? = iso?.let {
    runCatching { OffsetDateTime.parse(it).atZoneSameInstant(ZoneId.systemDefault()).format(mailDateFmt) }
        .getOrNull() ?: fmtDateTime(it)
}

fun mailJulesFocus(d: MailDetail, body: MailBody?): JulesMailFocus {
    // When body is null, both text and html are passed as null, leaving the excerpt as the only
    // source bodyText can use.
    val text = JulesMailLogic.bodyText(body?.text, body?.html, d.excerpt)
    val content = JulesMailLogic.screenContent(
        subject = d.subject,
        fromName = d.fromName,
        fromEmail = d.fromEmail,
        to = d.recipient,
        date = mailDate(d.receivedAt),
        uuid = d.uuid,
        body = text,
    )
    // Both id and uuid are kept on the focus. The screen content is built once here from the
    // values at call time.
    return JulesMailFocus(id = d.id, uuid = d.uuid, subject = d.subject, screenContent = content)
}

/**
 * Entrée par mail : bouton Jules + raccourcis.
 */
@Composable
fun MailJulesCard(
    busy: Boolean,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    onAsk: (prompt: String?) -> Unit,
) {
    val tint = krmPrimary
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(tint.copy(alpha = 0.04f))
            .border(1.dp, tint.copy(alpha = 0.25f), RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Filled.AutoAwesome, contentDescription = null, modifier = Modifier.size(16.dp), tint = tint)
            Text("JULES", color = KrmTheme.Gray.textMuted, style = KrmTheme.font(11, FontWeight.Bold))
            Spacer(Modifier.weight(1f))
            // While busy, the spinner appears, the button turns grey and its click is disabled.
            // The shortcut chips below follow the same busy flag.
            if (busy) CircularProgressIndicator(Modifier.size(14.dp), color = tint, strokeWidth = 2.dp)
            Row(
                Modifier
                    .clip(RoundedCornerShape(KrmTheme.radiusControl))
                    .background(if (busy) KrmTheme.Gray.g300 else tint)
                    .clickable(enabled = !busy) { onAsk(null) }
                    .padding(horizontal = 12.dp, vertical = 7.dp)
                    .semantics { contentDescription = "Demander à Jules sur ce mail" },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(Icons.Filled.AutoAwesome, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color.White)
                Text("Demander à Jules", color = Color.White, style = KrmTheme.font(13, FontWeight.SemiBold))
            }
        }
        // Compact mode drops only this explanatory paragraph. The header row and the chips stay.
        if (!compact) {
            Text(
                "Jules lit ce mail et consulte les tiers, factures, contrats… auxquels vous avez accès. " +
                    "Une réponse rédigée peut revenir ici, dans « Réponse proposée », à relire : Jules n'envoie rien.",
                color = KrmTheme.Gray.g500,
                style = KrmTheme.captionFont,
            )
        }
        // Horizontal scrolling lets any number of asks from JulesMailLogic sit in a single row
        // without wrapping.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            for (ask in JulesMailLogic.asks) {
                Text(
                    ask.label,
                    Modifier
                        .clip(RoundedCornerShape(KrmTheme.radiusControl))
                        .background(tint.copy(alpha = 0.08f))
                        .clickable(enabled = !busy) { onAsk(ask.prompt) }
                        .padding(horizontal = 10.dp, vertical = 7.dp),
                    color = if (busy) KrmTheme.Gray.textMuted else tint,
                    style = KrmTheme.font(12.5, FontWeight.SemiBold),
                )
            }
        }
    }
}

/**
 * Relaie vers [onDraft], après un court délai, la réponse de Jules déposée dans le
 * handoff pour ce mail ; libère le mail sur [JulesMailBus] à la sortie.
 */
@Composable
fun MailJulesBridge(
    uuid: String,
    onDraft: (String) -> Unit,
) {
    // rememberUpdatedState lets the effect, keyed on uuid alone, call the newest onDraft without
    // restarting the collection whenever the caller passes a new lambda.
    val latest by rememberUpdatedState(onDraft)
    // A new uuid cancels the running collector and starts one for the new mail.
    LaunchedEffect(uuid) {
        JulesMailHandoff.shared.pending.collect { map ->
            if (map.containsKey(uuid)) {
                // The reply is taken only when the map holds this uuid. If take returns null, this
                // emission is skipped and collection goes on.
                val text = JulesMailHandoff.shared.take(uuid) ?: return@collect
                // The 400 ms wait comes after the text has already been taken and before it is
                // passed on. The collector stays suspended during that wait.
                delay(400)
                latest(text)
            }
        }
    }
    // Keyed on uuid, so when the uuid changes the old uuid is released before the new effect
    // starts. It is also released when the bridge leaves composition.
    DisposableEffect(uuid) {
        onDispose { JulesMailBus.release(uuid) }
    }
}
