/*
 * Builds the location part of an upload form: a labelled switch bound to attachGeo, then an icon
 * row with a status caption. The caller owns both MutableState holders, so the switch writes
 * straight into the caller's state and recomposition refreshes the caption.
 */
package com.renmefen.mobile.ui.ged

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmFormRow
import com.renmefen.mobile.ui.theme.KrmTheme

/** Position géolocalisée : toggle « Joindre ma position » + note de statut. */
@Composable
fun ColumnScope.AttachLocationContent(
    primary: Color,
    attachGeo: MutableState<Boolean>,
    geoNote: MutableState<String?>,
) {
    KrmFormRow(label = "Joindre ma position") {
        // The switch reads and writes the same attachGeo value, so the toggle and the caption
        // below stay in step.
        Switch(
            checked = attachGeo.value,
            onCheckedChange = { attachGeo.value = it },
            colors = SwitchDefaults.colors(checkedTrackColor = primary),
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.MyLocation, contentDescription = null, modifier = Modifier.size(14.dp), tint = KrmTheme.Gray.g400)
        // A non-null geoNote always wins; only when it is null does the caption follow attachGeo,
        // e.g. switch off and geoNote null shows the "sans position" sentence.
        Text(
            geoNote.value ?: if (attachGeo.value) "Position du téléphone enregistrée avec les fichiers (si autorisée)." else "Les fichiers seront envoyés sans position.",
            style = KrmTheme.captionFont,
            color = KrmTheme.Gray.g500,
        )
    }
}
