package com.renmefen.mobile.ui.affaires

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Small "Itinéraire" chip tinted with the primary colour. Tapping it opens maps for the site, and
 * a null site makes the tap do nothing.
 */
internal class ItineraryButton(
    private val primary: Color,
    private val site: AffaireSite?,
    private val detailState: MutableState<AffaireDetail?>,
    private val context: Context,
) {
    @Composable
    operator fun invoke() {
        // Lambda de clic mémorisée tant que le site, l'état et le contexte ne changent pas.
        // The site is captured when the lambda is built. A null site yields a click that does
        // nothing rather than a crash.
        val onClick: () -> Unit = remember(site, detailState, context) { { if (site != null) openMaps(context, detailState, site) } }
        Text(
            text = "Itinéraire",
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(primary.copy(0.1f))
                .clickable(
                    onClick = onClick,
                )
                .padding(horizontal = 10.dp, vertical = 6.dp),
            color = primary,
            style = KrmTheme.font(size = 13, weight = FontWeight.SemiBold),
        )
    }
}
