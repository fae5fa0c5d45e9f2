package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Section « Élément suivant » de la vue élément :
 * - affiche la position courante dans l'ordre des éléments,
 * - CTA primaire « Élément suivant : [nom] » qui sélectionne l'élément suivant,
 * - CTA secondaire « Retour à la liste des éléments » (réinitialise la sélection).
 */
internal class ElementNavContent(
    private val keys: List<String>,
    private val nextKey: String?,
    private val byElement: Map<String, List<InspectionResultDto>>,
    private val selectedElementKey: MutableState<String?>,
) {
    /**
     * keys, nextKey and byElement are fixed at construction, so a change in element order needs a
     * new instance.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Position courante, affichée seulement si elle est connue.
            InspectionElementNav.position(keys, selectedElementKey.value)?.let { pos ->
                Text(
                    pos,
                    color = KrmTheme.Gray.g500,
                    style = KrmTheme.captionFont,
                )
            }

            // CTA primaire — sélectionne l'élément suivant.
            if (nextKey != null) {
                // The name comes from the next element's first result; a missing key, empty list
                // or null element uses the fallback label.
                val nextName = byElement[nextKey]?.firstOrNull()?.element?.name
                // A blank name also falls back, so the button never shows the prefix alone.
                val label = "Élément suivant : " +
                    (nextName?.takeIf { it.isNotBlank() } ?: "Points de contrôle généraux")
                KrmPrimaryButton(
                    text = label,
                    onClick = { selectedElementKey.value = nextKey },
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                // Dernière carte atteinte : CTA pour remonter vers la liste des éléments.
                KrmSecondaryButton(
                    text = "Retour à la liste des éléments",
                    onClick = { selectedElementKey.value = null },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
