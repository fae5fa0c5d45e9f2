/*
 * Draws a collapsible company instructions section as one lazy list item. The open flag is a
 * MutableState owned by the caller, and clicking the header flips it. The recomposition that
 * follows updates the arrow and shows or hides the help text and the card together.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmSectionLabel
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Company instructions section of the lazy column: a header that toggles the
 * shared open state, an optional help text and, when open, the
 * CompanyInstructionRow rows in a card.
 */
internal class CompanyInstructionsItem(
    private val companyOpen: MutableState<Boolean>,
    private val rows: List<CompanyInstructionRow>,
    private val nav: NavController,
) {
    /**
     * As an operator invoke, an instance is called like a function with the current LazyItemScope.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The whole full-width row is the click target, and two clicks restore the
                // original state.
                Row(
                    Modifier.fillMaxWidth()
                        .clickable { companyOpen.value = !companyOpen.value }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The third argument is the row count as text, for example "3" for three rows,
                    // shown whether the section is open or closed.
                    KrmSectionLabel(
                        t("company_section", "Consignes de la société"),
                        Modifier.weight(1f).padding(horizontal = 0.dp),
                        rows.size.toString(),
                    )
                    // The arrow points up while open and down while closed, and has no spoken
                    // label.
                    Icon(
                        if (companyOpen.value) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                        contentDescription = null,
                        tint = KrmTheme.Gray.g500,
                    )
                }
                // Help text is shown only when a translation for it exists.
                if (companyOpen.value) {
                    T.find("company_section_help")?.let {
                        Text(it, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                    }
                }
                if (companyOpen.value) {
                    KrmCard(padding = 0.dp) {
                        // Each row's slug is appended to the route prefix, so a slug of abc
                        // navigates to jules_instruction/abc.
                        rows.forEachIndexed { i, item ->
                            CompanyRow(item) { slug -> nav.navigate("jules_instruction/$slug") }
                            // Dividers go only between rows: with three rows lastIndex is 2, so
                            // dividers follow indices 0 and 1, and a single row gets none.
                            if (i < rows.lastIndex) KrmDivider(indent = 14.dp)
                        }
                    }
                }
            }
        }
    }
}
