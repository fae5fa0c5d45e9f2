/*
 * Holds the editable state of one document line as Compose-observable text and flags; `from` fills
 * it from a server `DocLine` and `toInput` turns it back into a `DocLineInput`. Numbers stay as
 * text while editing and are parsed on demand, with a comma accepted as the decimal separator and
 * 0 used when parsing fails. Structural types have zero amounts, and `toInput` sends their
 * quantity, unit, price, tax and discount as null. `ttcInput` passes the same parsed values to
 * `DocTtcRule`.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.renmefen.mobile.ui.components.DiscountDraft
import com.renmefen.mobile.ui.components.DocTtcRule
import com.renmefen.mobile.ui.components.LineDiscount
import java.util.UUID
import kotlin.math.floor

class DocLineState(type: String) {
    /**
     * Generated for each instance, apart from `serverId`, which is set only by `from` and
     * otherwise stays null and is sent as a null `id`.
     */
    val id: String = UUID.randomUUID().toString()
    var serverId: Long? = null
    var type by mutableStateOf(type)
    var reference by mutableStateOf("")
    var description by mutableStateOf("")
    var quantity by mutableStateOf("1")
    var unit by mutableStateOf("")
    var unitPriceHt by mutableStateOf("0")
    var taxRate by mutableStateOf("20")
    var disc by mutableStateOf(DiscountDraft("percent", ""))
    var bold by mutableStateOf(false)
    var italic by mutableStateOf(false)
    var underline by mutableStateOf(false)
    var align by mutableStateOf("left")
    var baseStyle: Map<String, Any?> = emptyMap()

    val isStructural: Boolean get() = type in STRUCTURAL_TYPES
    /**
     * For example, quantity "2,5" and price "10" parse to 2.5 and 10.0 before
     * `LineDiscount.gross`, while "abc" parses to 0.0.
     */
    val grossHt: Double
        get() = if (isStructural) 0.0 else LineDiscount.gross(
            quantity.replace(',', '.').toDoubleOrNull() ?: 0.0,
            unitPriceHt.replace(',', '.').toDoubleOrNull() ?: 0.0,
        )
    val discountAmount: Double get() = if (isStructural) 0.0 else disc.amount(grossHt)
    val lineTotalHt: Double get() = LineDiscount.round2(grossHt - discountAmount)

    /**
     * The discount kind and value are passed only when the draft yields a positive amount on the
     * gross; otherwise they are null and 0.0.
     */
    fun ttcInput(): DocTtcRule.Line? = if (isStructural) null else DocTtcRule.Line(
        type,
        quantity.replace(',', '.').toDoubleOrNull() ?: 0.0,
        unitPriceHt.replace(',', '.').toDoubleOrNull() ?: 0.0,
        taxRate.replace(',', '.').toDoubleOrNull() ?: 0.0,
        if (disc.amount(grossHt) > 0) LineDiscount.pair(disc.anchor, disc.text, grossHt).first else null,
        if (disc.amount(grossHt) > 0) LineDiscount.pair(disc.anchor, disc.text, grossHt).second else 0.0,
    )

    fun toInput(): DocLineInput {
        // Explicit style flags replace same-named keys carried over from the server style.
        val kept = baseStyle.filterKeys { it !in setOf("bold", "italic", "underline", "align") }
        // Style is null only when every flag is at its default and no other server keys remain, so
        // a server `color` alone still sends all four flags.
        val style: Map<String, Any?>? =
            if (!bold && !italic && !underline && align == "left" && kept.isEmpty()) null
            else kept + mapOf("bold" to bold, "italic" to italic, "underline" to underline, "align" to align)
        // Structural lines resolve to a zero percent, so `stillPresent` is false and both discount
        // fields go out as null.
        val resolved = if (isStructural) "percent" to 0.0 else LineDiscount.pair(disc.anchor, disc.text, grossHt)
        // A resolved value of zero or less drops both the discount type and the discount value.
        val stillPresent = (resolved.second) > 0.0
        return DocLineInput(
            id = serverId,
            type = type,
            reference = reference.ifBlank { null },
            description = description,
            quantity = if (isStructural) null else (quantity.replace(',', '.').toDoubleOrNull() ?: 0.0),
            unit = if (isStructural) null else unit.ifBlank { null },
            unitPriceHt = if (isStructural) null else (unitPriceHt.replace(',', '.').toDoubleOrNull() ?: 0.0),
            taxRate = if (isStructural) null else (taxRate.replace(',', '.').toDoubleOrNull() ?: 0.0),
            discountType = if (stillPresent) resolved.first else null,
            discountValue = if (stillPresent) resolved.second else null,
            style = style,
        )
    }

    companion object {
        /**
         * A missing type falls back to "section".
         */
        fun from(l: DocLine) = DocLineState(l.type ?: "section").apply {
            serverId = l.id
            // Keeps only the string-keyed entries of the raw style; a raw value that is not a map
            // gives an empty map.
            baseStyle = (l.styleRaw as? Map<*, *>)?.entries?.mapNotNull { (k, v) -> (k as? String)?.let { it to v } }?.toMap() ?: emptyMap()
            reference = l.reference ?: ""
            description = l.description ?: ""
            // Whole quantities are shown without a decimal part.
            quantity = l.quantity?.let { if (it == floor(it)) it.toLong().toString() else it.toString() } ?: "1"
            unit = l.unit ?: ""
            // Unlike quantity, a whole price keeps its decimal part, so 12 shows as "12.0".
            unitPriceHt = l.unitPriceHt?.toString() ?: "0"
            taxRate = l.taxRate?.toString() ?: "20"
            disc = DiscountDraft.from(l.discountType, l.discountValue)
            // A flag is true only when the server sends true; a null style leaves the defaults.
            bold = l.style?.bold == true
            italic = l.style?.italic == true
            underline = l.style?.underline == true
            align = l.style?.align ?: "left"
        }
    }
}
