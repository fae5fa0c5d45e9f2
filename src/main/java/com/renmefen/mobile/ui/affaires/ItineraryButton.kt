package com.renmefen.mobile.ui.affaires

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C505@30604L30,503@30346L368:AffaireDetailScreen.kt#hmokiu")
        // When nothing changed and skipping is allowed, the chip is left as it was.
        if ((changed and 0x3) == 0x2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1658549646,
                changed,
                -1,
                "com.renmefen.mobile.ui.affaires.AffaireDetailScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AffaireDetailScreen.kt:503)"
            )
        }
        // Lambda de clic mémorisée tant que le site, l'état et le contexte ne changent pas.
        composer.startReplaceGroup(-651296676)
        sourceInformation(composer, "CC(remember):AffaireDetailScreen.kt#9igjgp")
        // Plain `or` instead of `||` makes every changed call run on each pass, so every stored
        // key stays current. The context is compared by instance.
        val invalid = composer.changed(site) or composer.changed(detailState) or composer.changedInstance(context)
        val remembered = composer.rememberedValue()
        val onClick: () -> Unit
        // Composer.Empty means no value has been stored yet, so the lambda is built on the first
        // pass even if no key changed.
        if (!invalid && remembered !== Composer.Empty) {
            onClick = remembered as () -> Unit
        } else {
            // The site is captured when the lambda is built. A null site yields a click that does
            // nothing rather than a crash.
            onClick = { if (site != null) openMaps(context, detailState, site) }
            composer.updateRememberedValue(onClick)
        }
        composer.endReplaceGroup()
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
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
