package com.renmefen.mobile.ui.communication

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import java.util.Locale

// Loads the first page of campaigns, filtered by the status when one is set.
internal suspend fun campaignsScreenLoad(
    repository: CommunicationRepository?,
    store: AuthStore,
    items: MutableState<List<CampaignItem>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    query: MutableState<String>,
  ) {
    // With no repository, it returns before touching any state, so loading and error keep their
    // old values.
    if (repository == null) return
    // The spinner shows only when nothing is loaded yet; a reload keeps the current list on
    // screen.
    loading.value = items.value.isEmpty()
    error.value = null
    try {
      // A blank query is sent as null, and only page 1 is fetched.
      val result = repository.campaigns(query.value.takeIf { i -> i.isNotBlank() }, null, 1)
      items.value = result.items ?: emptyList()
    } catch (e: Exception) {
      error.value = store.errorText(e)
    }
    loading.value = false
  }

/**
 * French locale gives a decimal comma, e.g. 12.34 becomes "12,3 %".
 */
internal fun pctText(v: Double): String = String.format(Locale.FRANCE, "%.1f %%", v)
