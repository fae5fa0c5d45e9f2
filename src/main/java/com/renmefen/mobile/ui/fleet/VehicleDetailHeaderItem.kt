/*
 * Puts the vehicle header content inside a KrmCard with 14 dp padding as a lazy-list item,
 * invoking VehicleDetailHeaderCardContent built from primary and detail inside the card's content.
 */
package com.renmefen.mobile.ui.fleet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmCard
import androidx.compose.ui.graphics.Color

class VehicleDetailHeaderItem(
    private val primary: Color,
    private val detail: VehicleDetail,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        KrmCard(padding = 14.dp, content = { with(VehicleDetailHeaderCardContent(primary, detail)) { invoke() } })
    }
}
