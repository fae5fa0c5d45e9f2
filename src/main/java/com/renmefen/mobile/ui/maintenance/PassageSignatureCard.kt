/*
 * Renders the signature section of an inspection passage as a single card chosen from the detail
 * DTO, and hands the two signing actions up to the caller through callbacks. The card holds no
 * state of its own: it is rebuilt from d, queued and canWrite on each recomposition, so the caller
 * must pass fresh values once a signature is captured, queued or requested.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.interventions.InterventionSignatureDto
import com.renmefen.mobile.ui.interventions.InterventionSignatureImage
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Card portant l'état / le flux de signature du bon d'intervention.
 *  - signée (`signature` != null) → carte "Bon d'intervention signé" : client + fonction + date + méthode + image de signature ;
 *  - en file d'attente hors ligne (`queued`) → carte d'attente de synchronisation, sans actions ;
 *  - signature en attente (`signatureRequest`) → carte "En attente de la signature du client" : destinataire + expiration ;
 *  - sinon → boutons d'action ("Faire signer" / "Envoyer pour signature") si `signaturePolicy != null`, écriture autorisée
 *    et statut ni "cancelled" ni "archived".
 */
@Composable
internal fun PassageSignatureCard(
    d: InspectionDetailDto,
    queued: Boolean,
    canWrite: Boolean,
    onSignOnSite: () -> Unit,
    onSendRemote: () -> Unit,
) {
    val sig = d.signature
    val pending = d.signatureRequest
    // The branch order sets priority: an existing signature wins over the offline queue flag, and
    // the queue flag hides any pending remote request. If no branch matches, nothing is drawn.
    when {
        sig != null -> KrmCard {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(Icons.Filled.CheckCircle, null, tint = KrmTheme.success, modifier = Modifier.size(18.dp))
                Text("Bon d'intervention signé", style = KrmTheme.font(14, FontWeight.SemiBold), color = KrmTheme.Gray.g900)
            }
            Spacer(Modifier.height(4.dp))
            // A blank function is dropped together with its separator, so the name "Dupont" with
            // function " " shows just "Dupont" and no trailing dash.
            Text(listOfNotNull(sig.signatoryName, sig.signatoryFunction?.takeIf { it.isNotBlank() }).joinToString(" — "),
                style = KrmTheme.bodyFont, color = KrmTheme.Gray.g800)
            // The ISO timestamp is preferred over the raw one. If passageDateTime returns null,
            // only the method label remains, with no separator.
            Text(listOfNotNull(passageDateTime(sig.signedAtIso ?: sig.signedAt), sig.methodLabel).joinToString(" · "),
                style = KrmTheme.captionFont, color = KrmTheme.Gray.g600)
            Spacer(Modifier.height(8.dp))
            val sigDto = sig
            // The image DTO receives the raw signedAt rather than signedAtIso.
            InterventionSignatureImage(
                InterventionSignatureDto(sigDto.imageUrl, sigDto.signatoryName, sigDto.signatoryFunction, sigDto.signedAt)
            )
        }
        queued -> KrmCard {
            Text("CR enregistré — signature en attente de synchronisation",
                style = KrmTheme.font(14, FontWeight.SemiBold), color = KrmTheme.Gray.g900)
        }
        pending != null -> KrmCard {
            Text("En attente de la signature du client", style = KrmTheme.font(14, FontWeight.SemiBold), color = KrmTheme.Gray.g900)
            Spacer(Modifier.height(4.dp))
            // When the email is null or empty, the template yields " ()", which the replace
            // removes, so name "Dupont" with no email gives "Lien envoyé à Dupont". The expiry
            // suffix is added after that replace and only when the date formats to a non-null
            // value.
            Text("Lien envoyé à ${pending.signatoryName.orEmpty()} (${pending.email.orEmpty()})".replace(" ()", "")
                + (passageDateTime(pending.expiresAtIso ?: pending.expiresAt, dateOnly = true)?.let { " · valable jusqu'au $it" } ?: ""),
                style = KrmTheme.captionFont, color = KrmTheme.Gray.g600)
            // The lock reason is shown only in this awaiting-signature state.
            d.lockReason?.let { Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500) }
        }
        // The status check is an exact, case-sensitive match against the two literals.
        d.signaturePolicy != null && canWrite && d.status !in listOf("cancelled", "archived") -> KrmCard {
            Text("Signature du client", style = KrmTheme.font(14, FontWeight.SemiBold), color = KrmTheme.Gray.g900)
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Equal weights split the row width evenly between the two buttons.
                KrmPrimaryButton("Faire signer", Modifier.weight(1f)) { onSignOnSite() }
                KrmSecondaryButton("Envoyer pour signature", Modifier.weight(1f), compact = true) { onSendRemote() }
            }
        }
    }
}
