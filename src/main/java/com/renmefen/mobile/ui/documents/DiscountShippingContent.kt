/*
 * Shows a discount and shipping section for a document form, reading and writing three string
 * states that the caller owns and passes in. A row of chips sets the discount type to "none",
 * "percent" or "fixed". An amount field appears only when the type is not "none". The shipping
 * field is always shown. Edits are stored straight into the caller's states as raw text, with no
 * parsing. The section must be drawn inside a Column, because it is an extension on ColumnScope.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

internal class DiscountShippingContent(
    private val discountType: MutableState<String>,
    private val discountValue: MutableState<String>,
    private val shippingHt: MutableState<String>
) {
    @Composable
    operator fun ColumnScope.invoke() {
            val theme = KrmTheme
            val fontSize = 12.5
            val fontWeight = FontWeight.SemiBold
            val style = theme.font(fontSize, fontWeight)
            Text("Remise globale & port", color = KrmTheme.Gray.g700, style = style)
            Spacer(Modifier.height(8.dp))
            val arrangement = Arrangement.spacedBy(6.dp)
            // The local alias points to the same state object as the property, so the chip
            // callbacks write to the caller's state.
            val discountType = this@DiscountShippingContent.discountType

            // Row holding the discount type chips
            Row(horizontalArrangement = arrangement) {
            // Each pair is a stored key and its shown label, and only the key is written to the
            // state.
            val options = listOf("none" to "Sans", "percent" to "Remise %", "fixed" to "Remise \u20ac")
            for ((type, label) in options) {
                // A chip is highlighted when its key equals the current value, so "fixed"
                // highlights the third chip only.
                val selected = discountType.value == type
                val chipStyle = KrmTheme.font(
                    11,
                    if (selected) FontWeight.SemiBold else FontWeight.Normal
                )
                val textColor = if (selected) Color.White else KrmTheme.Gray.g600
                // RoundedCornerShape(50) means 50 percent corners, which gives a pill shape.
                val clipped = Modifier.clip(RoundedCornerShape(50))
                val backgroundColor = if (selected) krmPrimary else KrmTheme.Gray.g100
                val withBackground = clipped.background(backgroundColor)
                // The chip's click callback is kept across recompositions unless this chip's type
                // key changed.
                val onClick = remember(type) { { discountType.value = type } }
                val clickable = withBackground.clickable(onClick = onClick)
                // The padding is 12dp horizontal and 5dp vertical.
                Text(label, modifier = clickable.padding(12.dp, 5.dp), color = textColor, style = chipStyle)
            }
            }
            // Hiding the field for "none" does not clear discountValue, so text typed earlier
            // stays in the state.
            if (discountType.value != "none") {
                Spacer(Modifier.height(8.dp))
                // Any type other than "percent", such as "fixed", gets the euro label.
                val valueLabel = if (discountType.value == "percent") "Valeur (%)" else "Valeur (\u20ac)"
                val discount = discountValue.value
                // With no keys, remember builds this lambda once at this position and reuses it.
                val onDiscountChange = remember { { text: String -> discountValue.value = text } }
                KrmTextField(valueLabel, discount, onDiscountChange, placeholder = "0", singleLine = false, keyboardType = KeyboardType.Decimal)
            }
            Spacer(Modifier.height(8.dp))
            val shipping = shippingHt.value
            val onShippingChange = remember { { text: String -> shippingHt.value = text } }
            // The decimal keyboard is only an input hint, so any text can still reach shippingHt.
            KrmTextField("Frais de port HT", shipping, onShippingChange, placeholder = "0", singleLine = false, keyboardType = KeyboardType.Decimal)
    }
}
