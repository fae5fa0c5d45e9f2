/*
 * Puts the info card content in a KrmCard with zero padding as a lazy-list item, invoking
 * VehicleDetailInfoCardContent built from detail, primary and context inside the card's content.
 */
package com.renmefen.mobile.ui.fleet

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmCard
import androidx.compose.ui.graphics.Color

/** Carte d'information (position, conducteur, kilométrage, contrôle technique, assurance). */
class VehicleDetailInfoItem(
    private val detail: VehicleDetail,
    private val primary: Color,
    private val context: Context,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        KrmCard(padding = 0.dp, content = { with(VehicleDetailInfoCardContent(detail, primary, context)) { invoke() } })
    }
}
