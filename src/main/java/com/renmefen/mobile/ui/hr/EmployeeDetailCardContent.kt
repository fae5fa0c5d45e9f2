/*
 * Renders the body of an employee card inside a caller-supplied Column. It shows a header row with
 * an avatar, the name, a combined position and department line, and an optional status badge, then
 * an optional row of call and e-mail buttons. Each button is built as a Triple of icon, label and
 * click action, and only when the matching field is non-blank. The list of these triples decides
 * both whether the button row appears and how many equal-width buttons it holds. The click lambdas
 * capture the passed Context to launch the dialer or mail intents.
 */
package com.renmefen.mobile.ui.hr

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmAvatar
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.messaging.initials
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Contenu de la carte de la fiche salarié : en-tête (avatar, nom, poste · service,
 * badge de statut) puis, si disponibles, les actions d'appel et d'e-mail.
 */
@Composable
internal fun ColumnScope.EmployeeDetailCardContent(
    detail: EmployeeDetail,
    primary: Color,
    context: Context,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        KrmAvatar(detail.name.initials(), 48.dp, primary)
        // weight(1f) gives the text column all the width left after the fixed 48 dp avatar and the
        // badge, so a long name wraps or ellipsizes instead of pushing the badge off the row.
        Column(
            modifier =
                Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            val name: String = detail.name ?: "—"
            Text(
                name,
                color = KrmTheme.Gray.g900,
                style = KrmTheme.headingFont,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            val sub: List<String?> =
                listOf(
                    detail.position,
                    detail.department,
                )
            // Null parts are dropped before joining: position "Dev" with a null department gives
            // "Dev", and both set gives "Dev · IT". If both are null, the empty result is blank
            // and the subtitle line is skipped.
            val s: String? = sub.filterNotNull()
                .joinToString(" \u00B7 ")
                .takeIf { it.isNotBlank() }
            if (s != null) {
                Text(
                    s,
                    color = KrmTheme.Gray.g500,
                    style = KrmTheme.captionFont,
                )
            }
        }
        // The badge appears only when a label exists for the status, and its key comes from the
        // same status value.
        val statusLabel: String? = employeeStatusLabel(detail.status)
        if (statusLabel != null) {
            KrmBadge(employeeStatusKey(detail.status), statusLabel)
        }
    }
    // Whitespace is stripped from the number before the URI is built, so " 06 12 34" dials
    // "tel:061234".
    val phone: String? = detail.phone?.takeIf { it.isNotBlank() }
    // runCatching swallows any exception from startActivity, such as when no app handles the
    // intent, so the tap then does nothing.
    val phoneAction = phone?.let { p ->
        Triple<ImageVector, String, () -> Unit>(
            Icons.Filled.Phone,
            "Appeler",
            { runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + p.filterNot { it.isWhitespace() }))) } },
        )
    }
    val email: String? = detail.email?.takeIf { it.isNotBlank() }
    val emailAction = email?.let { e ->
        Triple<ImageVector, String, () -> Unit>(
            Icons.Filled.Email,
            "E-mail",
            { runCatching { context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$e"))) } },
        )
    }
    // listOfNotNull keeps zero, one or two actions in phone-then-email order; with none, neither
    // the spacer nor the button row is emitted.
    val links: List<Triple<ImageVector, String, () -> Unit>> = listOfNotNull(phoneAction, emailAction)
    if (links.isNotEmpty()) {
        Spacer(Modifier.height(12.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each button takes weight 1f, so a single action fills the row and two actions split
            // it evenly.
            links.forEach { (icon, label, action) ->
                Row(
                    modifier =
                        Modifier.weight(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(primary.copy(alpha = 0.08f))
                            .clickable(onClick = action)
                            .padding(vertical = 10.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The content description is null because the label text next to the icon
                    // already names the action.
                    Icon(
                        icon,
                        null,
                        modifier = Modifier.size(18.dp),
                        tint = primary,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        label,
                        color = primary,
                        style = KrmTheme.font(13, FontWeight.SemiBold),
                    )
                }
            }
        }
    }
}
