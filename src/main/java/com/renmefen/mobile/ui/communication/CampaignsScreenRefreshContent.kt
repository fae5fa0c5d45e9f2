/*
 * Shows the campaign list as a lazy column filling the box, with one CampaignRow per campaign and
 * each row's open action built from the shared open state. Below the rows it adds at most one
 * extra item, chosen from the loading, items and error states: a spinner during a first load, or
 * an empty-state caption once loading has finished without an error.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.theme.KrmTheme.Gray
import com.renmefen.mobile.ui.theme.KrmTheme.captionFont

@Composable
internal fun BoxScope.CampaignsScreenRefreshContent(
    items: MutableState<List<CampaignItem>>,
    open: MutableState<String?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        // Rows are keyed by uuid so they keep their identity as the list changes, and two
        // campaigns with the same uuid make LazyColumn throw.
        items(items.value, key = { it.uuid }) { c ->
            CampaignRow(c, CampaignOpenAction(c, open))
        }
        // The spinner shows only while the list is still empty, so a refresh over campaigns
        // already shown adds no spinner.
        if (loading.value && items.value.isEmpty()) {
            item {
                Row(
                    Modifier.fillMaxWidth().padding(28.dp),
                    horizontalArrangement = Arrangement.Center,
                ) { CircularProgressIndicator(modifier = Modifier.size(22.dp)) }
            }
        }
        // When the list is empty and error is set, neither the spinner nor this caption appears,
        // so the list area stays empty.
        if (!loading.value && items.value.isEmpty() && error.value == null) {
            item {
                Text(
                    "Aucune campagne pour le moment",
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    color = Gray.g500,
                    style = captionFont,
                )
            }
        }
    }
}
