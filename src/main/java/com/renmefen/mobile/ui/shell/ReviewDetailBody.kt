/*
 * Builds the lazy list for one review from the passed review and a set of shared mutable states.
 * Banners come first, read from the error and notice states, so a change to either state redraws
 * the list. With a review present, it adds header, actions and summary items, then diff rows and
 * result messages only when they have content, and ends with the footer. The footer gets the busy,
 * error, notice, review, note and reject-prompt states, so it can write back into the same states
 * this body reads.
 */
package com.renmefen.mobile.ui.shell

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.navigation.NavController

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope

// Body of the review detail screen: error and notice banners, then the review's items
// (or an empty item when there is no review and no error).
internal class ReviewDetailBody(
    private val rv: InstructionReviewDto?,
    private val tx: ReviewTexts,
    private val nav: NavController,
    private val ctx: Context,
    private val store: AuthStore,
    private val repo: JulesReviewsRepository,
    private val scope: CoroutineScope,
    private val errorState: MutableState<String?>,
    private val noticeState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
    private val rState: MutableState<InstructionReviewDto>,
    private val noteState: MutableState<String>,
    private val rejectAskState: MutableState<Boolean>,
) {
    @Composable
    fun Content(padding: PaddingValues) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
        ) {
            // The error is read once here, and that one value drives both the banner and the
            // empty-item choice below.
            val err = errorState.value
            if (err != null) {
                item { ErrorBanner(err) }
            }
            val notice = noticeState.value
            if (notice != null) {
                item { NoticeBanner(notice) }
            }
            val r0 = rv
            if (r0 == null) {
                // When an error banner is showing, the empty item is skipped, so it appears only
                // when there is neither a review nor an error.
                if (err == null) item { NoReviewItem() }
            } else {
                item { ReviewHeader(r0, tx) }
                item { ReviewActions(tx, r0, nav, ctx, store) }
                item { ReviewSummary(tx, r0) }
                // Diff rows first, then the messages of the applied results.
                val diffs = r0.diff ?: emptyList<ReviewDiffDto>()
                if (diffs.isNotEmpty()) {
                    item { with(ReviewDiffItems(tx, diffs, nav, ctx, store)) { Content() } }
                }
                // The applied result is read as a loose map: "results" must be a list, and an
                // entry counts only if it is a map whose "message" is a String, so [{message:
                // "ok"}, 5, {message: null}] yields just ["ok"].
                val resultsAny = r0.appliedResult?.get("results")
                val results = resultsAny as? List<*>
                if (results != null) {
                    val msgs = ArrayList<String>()
                    for (e in results) {
                        val m = e as? Map<*, *> ?: continue
                        val message = m["message"] as? String
                        if (message != null) {
                            msgs.add(message)
                        }
                    }
                    // No caption item is added when no message survives, so an empty or
                    // all-invalid results list adds nothing.
                    if (msgs.isNotEmpty()) {
                        item { with(ReviewCaptionItem(msgs)) { Content() } }
                    }
                }
                item {
                    ReviewFooter(
                        r0,
                        tx,
                        repo,
                        scope,
                        store,
                        busyState,
                        errorState,
                        noticeState,
                        rState,
                        noteState,
                        rejectAskState,
                        nav,
                        ctx,
                    )
                }
            }
        }
    }
}
