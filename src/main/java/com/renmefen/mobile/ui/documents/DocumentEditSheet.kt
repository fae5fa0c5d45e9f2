/*
 * Prepares the edit form for a draft document by turning each field into a remembered MutableState
 * seeded once from d. A snapshot of those fields taken at first composition, and a lambda that
 * reads them live for rememberEditLock, are handed with every state to DocumentEditSheetContent
 * inside a fully expanded bottom sheet. Suggested mentions are fetched only for VAT-bearing types.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.rememberEditLock
import com.renmefen.mobile.ui.theme.KrmTheme

/** Édition d'un brouillon : prépare l'état du formulaire et le verrou d'édition, puis ouvre [DocumentEditSheetContent]. */
@Composable
fun DocumentEditSheet(
    d: DocDetail,
    onDismiss: () -> Unit,
    onSaved: (DocDetail) -> Unit,
) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // Null without a session. The sheet then opens with no form inside.
    val repo = remember(store.session) { store.session?.let { DocumentRepository(it) } }
    val title = remember { mutableStateOf(d.title ?: "") }
    // Keeps only the first 10 characters, so a value with a time part becomes its day prefix,
    // which the format check expects.
    val date = remember { mutableStateOf(d.date?.take(10) ?: "") }
    val dueDate = remember { mutableStateOf(d.dueDate?.take(10) ?: "") }
    val validUntil = remember { mutableStateOf(d.validUntil?.take(10) ?: "") }
    val notes = remember { mutableStateOf(d.notes ?: "") }
    // "amount" est traité comme une remise fixe ; toute autre valeur inconnue devient "none".
    val discountType = remember {
        mutableStateOf(when (d.discountType) { "percent" -> "percent"; "fixed", "amount" -> "fixed"; else -> "none" })
    }
    // A null, zero or negative value shows as "0". A positive one uses Double.toString, so 15
    // shows as "15.0".
    val discountValue = remember { mutableStateOf(if ((d.discountValue ?: 0.0) > 0.0) d.discountValue.toString() else "0") }
    val shippingHt = remember { mutableStateOf(if ((d.shippingHt ?: 0.0) > 0.0) d.shippingHt.toString() else "0") }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Only these five types get the VAT block and trigger the mentions fetch.
    val showVat = d.type in setOf("invoice", "quote", "credit_note", "proforma", "recurring_invoice")
    val vatRegime = remember { mutableStateOf(d.vatRegime ?: "standard") }
    val legalNotices = remember { mutableStateOf(d.legalNotices ?: "") }
    val mentionBlocks = remember { mutableStateOf<List<DocMentionBlock>>(emptyList()) }

    // Charge les mentions légales proposées pour ce type de document.
    LaunchedEffect(showVat) {
        if (!showVat) return@LaunchedEffect
        // A failed fetch gives an empty list, so the form still opens, just without suggestions.
        mentionBlocks.value = try { repo?.mentions(d.type ?: "invoice") ?: emptyList() } catch (e: Exception) { emptyList() }
    }

    // Chaque date renseignée doit être au format AAAA-MM-JJ.
    val dateFormatOk = listOf(date.value, dueDate.value, validUntil.value).all {
        // A blank date passes. Only the digit layout of the trimmed text is checked.
        it.isBlank() || Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(it.trim())
    }
    val fields = {
        currentFields(showVat, title, date, dueDate, validUntil, notes, discountType, discountValue, shippingHt, vatRegime, legalNotices)
    }
    // Remembered with no key, so this baseline keeps the first composition's values for the life
    // of the sheet.
    val initialFields = remember { fields() }
    // The lambda reads the states each time it runs, so the lock sees live edits.
    val editLock = rememberEditLock("document", d.uuid, d.number, fields)

    KrmModalBottomSheet(onDismiss, rememberModalBottomSheetState(skipPartiallyExpanded = true), KrmTheme.pageBackground) {
        if (repo != null) DocumentEditSheetContent(
            onDismiss, editLock, showVat, dateFormatOk, repo, initialFields, scope, d, onSaved, store,
            title, notes, date, dueDate, validUntil, vatRegime, legalNotices, error, mentionBlocks,
            discountType, discountValue, shippingHt, saving,
        )
    }
}
