/*
 * A reusable click handler that marks this campaign as open by storing its uuid.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.runtime.MutableState

internal class CampaignOpenAction(
    private val item: CampaignItem,
    private val open: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        open.value = item.uuid
    }
}
