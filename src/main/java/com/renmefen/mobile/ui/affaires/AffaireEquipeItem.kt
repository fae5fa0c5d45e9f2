/*
 * Renders the team section of an affaire's detail view as a lazy list item: a Section header with
 * the member count, then one row per member (avatar, name, optional "moi" badge, role line)
 * separated by dividers, or a placeholder text when there are no members. The class only keeps its
 * constructor values, and invoke reads them on each composition, so the class holds no state of
 * its own.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmAvatar
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.messaging.initials
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.maintenance.Section

class AffaireEquipeItem(
    private val members: List<AffaireMember>,
    private val primary: Color,
    private val detail: AffaireDetail,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The header count is members.size, so it reads "0" when the list is empty.
        Section("Équipe", "${members.size}") {
            members.forEachIndexed { memberIndex, member ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                ) {
                    KrmAvatar(
                        initials = member.name.initials(),
                        size = 34.dp,
                        tint = if (member.isMe == true) primary else KrmTheme.Gray.g500,
                    )
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(1.dp),
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Text(
                                text = member.name ?: "—",
                                style = KrmTheme.font(14, FontWeight.SemiBold),
                                color = KrmTheme.Gray.g900,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // The badge uses the same isMe == true check as the avatar tint, so it
                            // appears exactly when the avatar is tinted with primary.
                            if (member.isMe == true) {
                                Text(
                                    "moi",
                                    style = KrmTheme.font(10.5, FontWeight.Bold),
                                    color = primary,
                                    modifier = Modifier
                                        .clip(CircleShape)
                                        .background(primary.copy(alpha = 0.12f))
                                        .padding(horizontal = 6.dp, vertical = 1.dp),
                                )
                            }
                        }
                        // Le membre est manager si son id est égal à celui du manager de l'affaire
                        val roleText = roleLabel(
                            role = member.role,
                            roleLabel = member.roleLabel,
                            isManager = member.id != null && member.id == detail.manager?.id,
                        )
                        // The member.id != null guard above keeps a member with no id from
                        // matching a manager whose id is also null.
                        Text(
                            roleText,
                            style = KrmTheme.captionFont,
                            color = KrmTheme.Gray.g500,
                        )
                    }
                }
                // Dividers go only between rows: with 3 members (lastIndex 2), they follow indexes
                // 0 and 1. The 60dp indent equals 14dp padding plus the 34dp avatar plus 12dp
                // spacing, so each divider starts under the text column.
                if (memberIndex < members.lastIndex) {
                    KrmDivider(indent = 60.dp)
                }
            }
            // When the list is empty the loop draws nothing, so this text is the section's only
            // content.
            if (members.isEmpty()) {
                Text(
                    "Aucun membre affecté.",
                    style = KrmTheme.captionFont,
                    color = KrmTheme.Gray.textMuted,
                    modifier = Modifier.padding(14.dp),
                )
            }
        }
    }
}
