/*
 * Draws one lazy-list item made of a divider, a clickable row and a bottom spacer. Clicking the
 * row sets creating to true, but only while data holds a non-null rootId. The code here never sets
 * creating back to false. The caption names the folder in list whose id equals selectedId, or
 * falls back to a root caption.
 */
package com.renmefen.mobile.ui.messaging

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Ligne « Nouveau sous-dossier… » de la feuille de choix du dossier lié. Cliquable seulement si la
 * GED a une racine ; un clic lève le drapeau de création.
 */
internal class LinkedFolderItemContent(
    private val data: MutableState<MsgFolders>,
    private val creating: MutableState<Boolean>,
    private val primary: Color,
    private val list: List<MsgFolder>,
    private val selectedId: Long?,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        KrmDivider()
        // The whole row is the click target. It is read again on each recomposition, so a rootId
        // that arrives later turns clicking on.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(enabled = data.value.rootId != null) { creating.value = true }
                .padding(horizontal = 20.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(Icons.Filled.CreateNewFolder, contentDescription = null, tint = primary)
            // A weight of 1f gives the text column all the width left after the icon and the 12dp
            // gap.
            Column(Modifier.weight(1f)) {
                Text("Nouveau sous-dossier…", color = primary, style = KrmTheme.font(15, FontWeight.SemiBold))
                // The result is null when selectedId is null or when no folder matches it. For
                // example, a selectedId of 7 with no folder whose id is 7 shows the root caption.
                val parent = list.firstOrNull { it.id == selectedId }?.name
                Text(
                    if (parent != null) "dans « $parent »" else "à la racine de la GED de l'entité",
                    color = KrmTheme.Gray.g500, style = KrmTheme.captionFont,
                )
            }
        }
        // A spacer with only 16dp of bottom padding leaves a 16dp gap under the row.
        Spacer(Modifier.padding(bottom = 16.dp))
    }
}
