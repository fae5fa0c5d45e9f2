package com.renmefen.mobile.ui.agenda

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Corps de la fiche d'un événement : erreur éventuelle, carte des détails (horaire, lieu,
 * organisateur, participants, fiche liée) et description. [visibleIds] : modules accessibles.
 */
@Composable
internal fun AgendaEventBody(
    detail: AgendaEventDetail?,
    primary: Color,
    context: Context,
    visibleIds: Set<String>,
    nav: NavController,
    error: String?,
    loading: Boolean,
) {
    if (detail == null && loading) {
        KrmLoading(Modifier.fillMaxSize())
        return
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(KrmTheme.spacing),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        error?.let { item { KrmErrorBanner(it) } }
        if (detail != null) {
            item { AgendaEventDetailItem(detail, primary, context, visibleIds, nav) }
            detail.description?.takeIf { it.isNotBlank() }?.let { item { AgendaEventDescriptionItem(it) } }
        }
    }
}
