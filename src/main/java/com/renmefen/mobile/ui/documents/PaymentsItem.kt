/*
 * Adds the payments section to a lazy list item by wrapping PaymentsContent in a DocSection titled
 * "Paiements", with the payment count passed as text.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.PaymentsItem(payments: List<DocPayment>, d: DocDetail, canManage: Boolean, missing: MutableState<Set<String>>, gedRepo: GedRepository, scope: CoroutineScope, store: AuthStore, openingArchive: MutableState<Boolean>, archivedPdf: MutableState<GedFile?>, error: MutableState<String?>, paymentToDelete: MutableState<DocPayment?>) {
    run {
        // A new PaymentsContent is built on every composition and called at once with (), and
        // every parameter is forwarded unchanged.
        DocSection("Paiements", payments.size.toString()) { PaymentsContent(payments, d, canManage, missing, gedRepo, scope, store, openingArchive, archivedPdf, error, paymentToDelete)() }
    }
}
