package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository

import kotlinx.coroutines.CoroutineScope

/**
 * LazyItemScope adapter that puts PaymentsContent inside a "Paiements" section; the scope
 * parameter is not used.
 */
internal class PaymentsItem(private val payments: List<DocPayment>, private val d: DocDetail, private val canManage: Boolean, private val missing: MutableState<Set<String>>, private val gedRepo: GedRepository, private val scope: CoroutineScope, private val store: AuthStore, private val openingArchive: MutableState<Boolean>, private val archivedPdf: MutableState<GedFile?>, private val error: MutableState<String?>, private val paymentToDelete: MutableState<DocPayment?>) : @Composable (LazyItemScope.() -> Unit) {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // The count includes cancelled and reversal payments.
        DocSection("Paiements", payments.size.toString(), PaymentsContent(payments, d, canManage, missing, gedRepo, scope, store, openingArchive, archivedPdf, error, paymentToDelete))
    }
}
