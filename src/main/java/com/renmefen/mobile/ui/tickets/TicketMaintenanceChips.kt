package com.renmefen.mobile.ui.tickets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.theme.KrmTheme

/** Lignes de maintenance du ticket :
 *  un chip par ligne — le nom de l'élément de maintenance puis son code après " · ".
 *  On montre le nom s'il est renseigné, sinon le code ; si rien n'est renseigné, une étiquette
 *  générique "Élément #id" évite un chip vide. */
@Composable
internal fun TicketMaintenanceChips(elements: List<TicketMaintElement>, primary: Color) {
    elements.forEach { element ->
        val name = element.name?.takeIf { it.isNotBlank() }
        // Blank strings count as missing, so a whitespace-only name falls back to the code, and
        // then to the id label.
        val code = element.code?.takeIf { it.isNotBlank() }
        val label = name
            ?: code
            ?: "Élément #${element.id}"
        // Si le code est déjà le libellé, on ne l'affiche pas en doublon.
        val codeShown = code?.takeIf { it != label }
        // With name "Filtre" and code "F-12" the chip reads "Filtre · F-12"; with only the code,
        // it reads "F-12" alone.
        val detail = codeShown?.let { " · $it" }.orEmpty()
        Text(
            label + detail,
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(KrmTheme.soft(primary))
                .padding(horizontal = 10.dp, vertical = 4.dp),
            color = primary, style = KrmTheme.font(12.5, FontWeight.Medium),
        )
    }
}
