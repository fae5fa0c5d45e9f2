/*
 * Renders parts of an instruction detail screen from DTOs as small stateless pieces. Each renders
 * nothing for null or empty input, and actions are passed back to the caller through callbacks.
 */
package com.renmefen.mobile.ui.shell

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.ui.theme.KrmTheme

/** Ligne(s) d'estimation backfill ; chaque ligne n'apparaît que si son texte existe. */
@Composable
fun EstimateBlock(e: BackfillEstimateDto) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // A null text leaves out its line, so with both texts null the Column stays empty.
        val est = InstructionsLogic.estimateText(T, e)
        if (est != null) {
            Text(est, style = KrmTheme.font(13.5, FontWeight.SemiBold), color = KrmTheme.Gray.g900)
        }
        val capped = InstructionsLogic.cappedText(T, e)
        if (capped != null) {
            Text(capped, color = KrmTheme.warning, style = KrmTheme.captionFont)
        }
    }
}

/** Dialogue de confirmation ; transmet l'action confirmée à onConfirm. */
@Composable
internal fun DetailConfirm(
    i: InstructionDto?, action: String?, busy: Boolean, onDismiss: () -> Unit, onConfirm: (String) -> Unit,
) {
    // The dialog is composed only when both an action and an instruction are present; otherwise
    // nothing is emitted.
    val a = action ?: return
    val target = i ?: return
    // The remember key on a and onConfirm keeps one confirm lambda across recompositions until
    // either changes, and that lambda passes the action string on.
    ConfirmActionDialog(target, a, busy, onDismiss, remember(a, onConfirm) { { onConfirm(a) } })
}

/** Ton visuel par état du résumé d'exécution. */
fun runTone(status: String?): String = when (status) {
    "done" -> "done"
    "failed", "skipped_rights" -> "rejected"
    "needs_review" -> "review"
    else -> "draft"
}

/** Ouvre le lien d'une exécution. */
fun openRunLink(
    nav: NavController,
    ctx: Context,
    session: SessionStore.Session,
    url: String,
) {
    openKrmLinkIn(nav, ctx, session, url)
}

@Composable
fun ConditionsSummary(c: InstructionConditionsDto?) {
    // Null conditions render nothing.
    c ?: return
    // Null or empty lists are dropped, and each remaining list becomes one caption, e.g.
    // subjectContains ["a","b"] gives its label, " : ", then "a, b".
    listOfNotNull(
        c.subjectContains?.takeIf { it.isNotEmpty() }
            ?.let { "${t("fields.subject_contains", "Objet")} : ${it.joinToString(", ")}" },
        c.fromContains?.takeIf { it.isNotEmpty() }
            ?.let { "${t("fields.from_contains", "Expéditeur")} : ${it.joinToString(", ")}" },
        c.bodyContains?.takeIf { it.isNotEmpty() }
            ?.let { "${t("fields.body_contains", "Contenu")} : ${it.joinToString(", ")}" },
    ).forEach { Text(it, color = KrmTheme.Gray.g600, style = KrmTheme.captionFont) }
}
