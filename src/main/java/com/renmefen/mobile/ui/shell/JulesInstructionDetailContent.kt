/*
 * Renders a read-only detail card for one instruction DTO as a vertical column of text and badges.
 * Every value comes from the DTO except the notice string, which lives in mutable state owned by
 * the caller. Each label prefers the DTO's own preformatted text and otherwise falls back to a
 * lookup through T. Rows are skipped whenever their value is null or blank. Status tone, last-run
 * text and backfill text come from InstructionsLogic. Because notice is read during composition,
 * writing to it from outside recomposes the card.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.messaging.relativeTime
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

/**
 * Contenu en lecture seule de la carte de détail d'une consigne Jules : titre, badges (module,
 * déclencheur, statut), raison de suspension, texte de la consigne, conditions, actions autorisées,
 * envoi automatique, consigne remplacée, version / approbation, dernière exécution, libellé de
 * backfill et notice.
 */
internal class JulesInstructionDetailContent(
    private val dto: InstructionDto,
    private val notice: MutableState<String?>,
) {
    /**
     * The caller's ColumnScope is used as the receiver, so this must be called from inside a
     * Column; it adds one nested Column with 6 dp spacing.
     */
    @Composable
    fun invoke(scope: ColumnScope) = with(scope) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // — en-tête
            Text(dto.title.orEmpty(), style = KrmTheme.headingFont, color = KrmTheme.Gray.g900)
            // Each badge uses the DTO label, or else T.label with the raw code, and is omitted
            // when both are null.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                (dto.moduleLabel ?: T.label("modules", dto.module))
                    ?.let { KrmBadge("draft", it) }
                (dto.triggerLabel ?: T.label("triggers", dto.trigger))
                    ?.let { KrmBadge("info", it) }
                (dto.statusLabel ?: T.label("statuses", dto.status))
                    ?.let { KrmBadge(InstructionsLogic.statusTone(dto.status), it) }
            }
            // The reason shows only when isSuspended is true and the reason is non-null and not
            // blank; a reason left on an active instruction stays hidden.
            dto.suspendedReason.takeIf { dto.isSuspended }?.takeIf(String::isNotBlank)
                ?.let { Text(it, style = KrmTheme.captionFont, color = KrmTheme.warning) }
            Text(dto.instruction.orEmpty(), style = KrmTheme.bodyFont, color = KrmTheme.Gray.g800)
            // — structure (conditions + actions autorisées)
            ConditionsSummary(dto.conditions)
            // An action without a label falls back to its name. For example, label "Reply" plus an
            // unlabelled action named "archive" gives "Reply · archive". A null or empty list
            // produces no row.
            dto.allowedActions.orEmpty().map { it.label ?: it.name }.takeIf(List<String>::isNotEmpty)
                ?.let { Text(it.joinToString(" · "), style = KrmTheme.font(13, FontWeight.Medium), color = KrmTheme.Gray.g700) }
            // autoSend is nullable, and null is treated like false.
            if (dto.autoSend == true) {
                Text(t("fields.auto_send", "Envoi automatique des mails"), style = KrmTheme.captionFont, color = KrmTheme.warning)
            }
            dto.overrides?.let {
                // Without a title, listOfNotNull drops it and only the badge text is shown.
                val title = it.title?.let { ttl -> "« $ttl »" }
                Text(listOfNotNull(t("overrides_badge", "Remplace une consigne de la société"), title).joinToString(" "),
                    style = KrmTheme.captionFont, color = KrmTheme.Gray.g600)
            }
            // — version, approbation + dernière exécution
            listOfNotNull(dto.version?.let { "v$it" }, dto.approvedBy?.name, dto.approvedAt?.let(::relativeTime)?.takeIf(String::isNotBlank))
                .joinToString(" · ").takeIf(String::isNotEmpty)
                ?.let { Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500) }
            // relativeTime formats the last-run time; a null result means no row.
            InstructionsLogic.lastRunText(T, dto) { relativeTime(it) }
                ?.let { Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500) }
            // — libellé de backfill + notice
            (InstructionsLogic.backfillProgress(T, dto) ?: InstructionsLogic.backfillStatusLabel(T, dto))
                ?.let { Text(it, style = KrmTheme.font(13, FontWeight.SemiBold), color = krmPrimary) }
            // The notice is drawn last in the success colour whenever the caller's state holds
            // non-null text.
            notice.value?.let { Text(it, style = KrmTheme.captionFont, color = KrmTheme.success) }
        }
    }
}
