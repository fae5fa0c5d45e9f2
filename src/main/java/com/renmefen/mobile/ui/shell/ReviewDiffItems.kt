/*
 * Draws one lazy-list item that holds every diff of a review in a column spaced 6 dp. A section
 * label appears only when the texts give a "diff" entry. Each row gets a link callback that opens
 * a review link through the stored session.
 */
package com.renmefen.mobile.ui.shell

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmSectionLabel

// The diff section item: an optional label, then one row per diff.
internal class ReviewDiffItems(
    private val texts: ReviewTexts,
    private val diffs: List<ReviewDiffDto>,
    private val controller: NavController,
    private val context: Context,
    private val store: AuthStore,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // When find returns null, the label is left out and the rows start at the top.
            texts.find("diff")?.let { KrmSectionLabel(it, Modifier.padding(horizontal = 0.dp)) }
            for (d: ReviewDiffDto in diffs) {
                // Keyed on controller, context and store, so the lambda is kept across
                // recompositions; the session is read when a link is used, and without a session
                // nothing opens.
                val link: (String) -> Unit =
                    remember(controller, context, store) {
                        { u -> store.session?.let { openReviewLink(controller, context, it, u) } }
                    }
                DiffRow(d, texts, link)
            }
        }
    }
}
