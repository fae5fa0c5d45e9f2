package com.renmefen.mobile.ui.communication

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.theme.KrmStatus
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * "À la Jules" helpers for the session-mail surfaces: maps the wire status to a tone, a label
 * and an optional summary line. Only the `ok` / `ko` tones are rendered.
 */
internal object MailJulesStatus {
    /** Resolved pill text + tone + optional summary line. */
    data class View(val tone: KrmTone, val text: String, val summary: String?)

    /**
     * Tone → resolved pill + optional summary line. Returns `null` for the non-rendered tones
     * (`running` / `pending` / unknown). The summary is `null` when the `summary` field is blank.
     */
    fun view(status: String?, label: String?, summary: String?): View? {
        /**
         * Trimming and lowercasing with Locale.ROOT lets " OK " or "Ko" match under any device
         * locale. A null status becomes "" and is rejected.
         */
        val s = status?.trim()?.lowercase(java.util.Locale.ROOT).orEmpty()
        if (s != "ok" && s != "ko") return null
        /**
         * A blank or whitespace-only summary becomes null, so the detail block adds no empty
         * caption line.
         */
        val summaryText = summary?.trim().orEmpty().ifEmpty { null }
        /**
         * A null label falls back to the normalised status, e.g. "ok".
         */
        return View(toneFor(s), label ?: s, summaryText)
    }

    /** Wire tone → `KrmTone`. Only `ok` / `ko` ever reach this mapper. */
    private fun toneFor(status: String): KrmTone = when (status) {
        "ok" -> KrmTone.SUCCESS
        "ko" -> KrmTone.ERROR
        else -> KrmTone.ERROR
    }
}

/**
 * Conversation-row tag — a sparkle + the tone-coloured label, shown ONLY for the `ok` / `ko`
 * tones. Renders nothing otherwise.
 */
@Composable
internal fun MailJulesListTag(status: String?, label: String?, summary: String?) {
    // A null view means a non-rendered tone, so the composable emits nothing.
    val v = MailJulesStatus.view(status, label, summary) ?: return
    val c = KrmStatus.colors(v.tone)
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative because the label text carries the meaning.
        Icon(
            Icons.Filled.AutoAwesome,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = c.fg,
        )
        // Kept to one line with an ellipsis so a long label cannot grow the conversation row.
        Text(v.text, style = KrmTheme.font(11.5, FontWeight.Medium), color = c.fg,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * "À la Jules" block — a badge + optional summary, shown ONLY for the `ok` / `ko` tones.
 * Renders nothing otherwise.
 */
@Composable
internal fun MailJulesDetailBlock(status: String?, label: String?, summary: String?) {
    val v = MailJulesStatus.view(status, label, summary) ?: return
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        KrmBadge(v.tone, v.text)
        v.summary?.let {
            Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g600)
        }
    }
}
