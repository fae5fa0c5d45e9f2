/*
 * Bundles a snackbar host and a message into a suspend function of a coroutine scope that shows
 * that message when invoked.
 */
package com.renmefen.mobile.ui.hr

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

private class ExpensesReviewSnackbar(
    private val snackbar: SnackbarHostState,
    private val done: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        snackbar.showSnackbar(done)
    }
}
