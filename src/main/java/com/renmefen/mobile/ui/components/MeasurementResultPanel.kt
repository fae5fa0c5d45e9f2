package com.renmefen.mobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Point « mesure seule » : valeur saisie (décimale si [analog]), liseré [accent] du statut,
 * bouton « Enregistrer » tant que la valeur a changé.
 */
@Composable
fun MeasurementResultPanel(
    analog: Boolean,
    numericValue: String,
    onNumericChange: (String) -> Unit,
    readOnly: Boolean,
    dirty: Boolean,
    saving: Boolean,
    onSave: () -> Unit,
    accent: Color,
    primary: Color,
) {
    Row(
        Modifier.fillMaxWidth().padding(top = 10.dp).height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(Modifier.width(3.dp).fillMaxHeight().clip(RoundedCornerShape(2.dp)).background(accent))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            KrmTextField(
                label = "Valeur mesurée",
                value = numericValue,
                onValueChange = onNumericChange,
                enabled = !readOnly,
                keyboardType = if (analog) KeyboardType.Decimal else KeyboardType.Number,
            )
            if (dirty && !readOnly) {
                Button(
                    onClick = onSave,
                    enabled = !saving,
                    modifier = Modifier.align(Alignment.End),
                    colors = ButtonDefaults.buttonColors(containerColor = primary, contentColor = Color.White),
                ) {
                    if (saving) CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                    else Text("Enregistrer")
                }
            }
        }
    }
}
