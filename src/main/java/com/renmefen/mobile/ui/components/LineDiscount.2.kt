package com.renmefen.mobile.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/** Paire remise % / remise € d'une ligne ; désactivée, chaque champ affiche "—". */
@Composable
fun KrmDiscountPairFields(
    pctText: String,
    amtText: String,
    enabled: Boolean,
    onChange: (kind: String, value: String) -> Unit,
    modifier: Modifier = Modifier,
    currencyLabel: String = "€",
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = modifier) {
        // The dash replaces only what is shown while the field is disabled. Each field reports its
        // edits under its own kind, "percent" or "fixed", through the one shared callback.
        KrmTextField("Remise %", if (enabled) pctText else "—", { onChange("percent", it) }, Modifier.weight(1f), "0", keyboardType = KeyboardType.Decimal, enabled = enabled)
        KrmTextField("Remise $currencyLabel", if (enabled) amtText else "—", { onChange("fixed", it) }, Modifier.weight(1f), "0", keyboardType = KeyboardType.Decimal, enabled = enabled)
    }
}
