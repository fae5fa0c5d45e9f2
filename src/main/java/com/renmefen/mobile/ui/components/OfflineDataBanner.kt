/*
 * Shows a warning-tinted strip saying that cached data is being displayed. The headline comes from
 * OfflineReadCache.bannerText(savedAt), and an optional note appears under it. A null savedAt
 * renders nothing, so callers can always include the banner.
 */
package com.renmefen.mobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.OfflineReadCache
import com.renmefen.mobile.ui.theme.KrmTheme

@Composable
fun OfflineDataBanner(
    savedAt: Long?,
    modifier: Modifier = Modifier,
    note: String? = null,
) {
    // Returns before emitting any layout, so a null savedAt leaves no empty gap.
    if (savedAt == null) return
    // Clip comes before background so the 14% warning tint follows the rounded corners, and
    // padding comes after it so the tint also fills the padded area.
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(KrmTheme.radiusControl))
            .background(KrmTheme.warning.copy(alpha = 0.14f))
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The icon is decorative because the text carries the message, so it has no content
        // description.
        Icon(
            Icons.Filled.CloudOff,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = KrmTheme.warning,
        )
        // weight(1f) gives the column the width left after the icon, so long text wraps instead of
        // pushing the row wider.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                OfflineReadCache.bannerText(savedAt),
                style = KrmTheme.font(13, FontWeight.SemiBold),
                color = KrmTheme.Gray.g900,
            )
            // The second line is drawn only when a note is passed.
            if (note != null) {
                Text(
                    note,
                    style = KrmTheme.captionFont,
                    color = KrmTheme.Gray.g700,
                )
            }
        }
    }
}
