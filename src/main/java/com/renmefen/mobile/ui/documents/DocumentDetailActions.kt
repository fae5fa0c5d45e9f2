/*
 * Renders the action buttons for one document's detail screen, choosing which appear from the
 * document's type, status, per-document flags in detail.can, the store's permissions and the names
 * held in missing. Each button does one of three things: it navigates to a route under
 * documents/$uuid, it sets a MutableState flag the caller owns (the e-invoicing confirmation or
 * the coefficients view), or it starts a coroutine helper that reports progress through a busy
 * flag and failures through error. Labels read those same busy states, so they switch text while
 * the caller's work runs.
 */
package com.renmefen.mobile.ui.documents

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope

/**
 * "Actions" section of the document: PDF, Factur-X, e-invoicing,
 * costing sheet, coefficients, archived PDF and public link buttons.
 */
@Composable
internal fun LazyItemScope.DocumentDetailActions(
    nav: NavController,
    uuid: String,
    detail: DocDetail,
    canManage: Boolean,
    isDraft: Boolean,
    store: AuthStore,
    gedRepo: GedRepository,
    scope: CoroutineScope,
    context: Context,
    missing: MutableState<Set<String>>,
    busyAction: MutableState<String?>,
    confirmEfacture: MutableState<Boolean>,
    showCoefs: MutableState<Boolean>,
    openingArchive: MutableState<Boolean>,
    archivedPdf: MutableState<GedFile?>,
    error: MutableState<String?>,
    sharing: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        KrmSecondaryButton(
            text = "Voir le PDF",
            icon = Icons.Filled.PictureAsPdf,
            onClick = { nav.navigate("documents/$uuid/pdf") },
        )
        val isInvoice = detail.type == "invoice"
        // When the server sends no per-document flag (can is null, or its facturx is null), the
        // caller's canManage decides instead. For example, can = null and canManage = true shows
        // the button unless "facturx" is in missing.
        if (isInvoice && (detail.can?.facturx ?: canManage) &&
            "facturx" !in missing.value
        ) {
            KrmSecondaryButton(
                text = "Factur-X (PDF/A-3)",
                icon = Icons.Filled.PictureAsPdf,
                onClick = { nav.navigate("documents/$uuid/facturx") },
            )
        }
        // Statut d'e-facturation (libellé + réf. PDP + date d'envoi), en
        // rouge avec le message d'erreur quand l'envoi a échoué.
        if (!detail.efactureStatus.isNullOrBlank()) {
            // listOfNotNull drops a blank or absent PDP reference, and a date that docFmtDate
            // returns as null, so the joined line has no empty " · " segments. A status plus a
            // date alone gives "E-facturation : <label> · <date>".
            val parts = listOfNotNull(
                "E-facturation : " + efactureStatusLabel(detail.efactureStatus),
                detail.efacturePdpRef?.takeIf { it.isNotBlank() }?.let { "réf. $it" },
                docFmtDate(detail.efactureSentAt),
            )
            Text(
                parts.joinToString(" · "),
                color = if (detail.efactureError.isNullOrBlank()) KrmTheme.Gray.g600 else KrmTheme.danger,
                style = KrmTheme.captionFont,
            )
            if (!detail.efactureError.isNullOrBlank()) {
                Text(
                    detail.efactureError,
                    color = KrmTheme.danger,
                    style = KrmTheme.font(11.5),
                )
            }
        }
        // Envoi en e-facturation (après confirmation) : masqué une fois la
        // facture soumise ou tant qu'elle n'est pas validée.
        val alreadySubmitted = EfactureState.isAlreadySubmitted(detail.efactureStatus)
        // Three checks gate this button: the status whitelist, which keeps out drafts and any
        // status not listed; the alreadySubmitted check, which hides it once EfactureState reports
        // a submission; and "efacture" in missing, which hides it too.
        if (isInvoice && (detail.can?.efacture ?: canManage) &&
            !alreadySubmitted && "efacture" !in missing.value &&
            detail.status in listOf("validated", "sent", "paid", "partial", "overdue")
        ) {
            KrmSecondaryButton(
                text = if (busyAction.value == "efacture") "Envoi…" else "Envoyer en e-facturation",
                icon = Icons.AutoMirrored.Filled.Send,
                onClick = { confirmEfacture.value = true },
            )
        }
        // Feuille de chiffrage en lecture seule, sauf pour un brouillon
        // modifiable.
        if (detail.hasSheet == true) {
            // An editable draft gets no read-only sheet button. The coefficients condition below
            // repeats this same test, so such a draft can still open coefficients even without a
            // sheet.
            val eligibleForEdit = isDraft && detail.can?.update == true
            if (!eligibleForEdit) {
                KrmSecondaryButton(
                    text = "Feuille de chiffrage (lecture)",
                    icon = Icons.AutoMirrored.Filled.ViewList,
                    onClick = { nav.navigate("documents/$uuid/chiffrage") },
                )
            }
        }
        // Coefficients : pas pour les documents d'achat ; requiert la
        // capacité « affaires.coefficients » et une feuille de chiffrage
        // (ou un brouillon modifiable).
        if (!detail.isBuyingInvoice && store.hasCapabilityOrUnknown("affaires.coefficients") &&
            (detail.hasSheet == true || (isDraft && detail.can?.update == true))
        ) {
            // Buying invoices never show this button. Otherwise it needs the capability check to
            // pass and either an existing sheet or an editable draft.
            KrmSecondaryButton(
                text = "Coefficients",
                icon = Icons.Filled.Tune,
                onClick = { showCoefs.value = true },
            )
        }
        // Ouvre le PDF archivé dans la GED (media du document).
        if (detail.pdfMediaUuid != null && store.can("media.view")) {
            // Reading openingArchive here recomposes the label while openArchivedPdf runs.
            val busy = openingArchive.value
            KrmSecondaryButton(
                text = if (busy) "Ouverture…" else "PDF archivé en GED",
                icon = Icons.Filled.FolderOpen,
                onClick = {
                    openArchivedPdf(gedRepo, scope, openingArchive, store, archivedPdf, error, detail.pdfMediaUuid)
                },
            )
        }
        // Partage externe du PDF archivé par lien public, réservé à
        // can("media.manage").
        if (detail.pdfMediaUuid != null && store.can("media.manage")) {
            // Sharing requires media.manage, while opening requires only media.view. A user
            // holding only media.view sees the open button but not this one.
            val busy = sharing.value
            KrmSecondaryButton(
                text = if (busy) "Création du lien…" else "Partager un lien public",
                icon = Icons.Filled.Share,
                onClick = {
                    sharePdfLink(
                        gedRepo, scope, sharing, context, store, error,
                        detail.pdfMediaUuid, detail.displayNumber,
                    )
                },
            )
        }
    }
}
