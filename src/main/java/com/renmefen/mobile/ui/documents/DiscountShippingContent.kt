package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.BackgroundKt
import androidx.compose.foundation.ClickableKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp

import com.renmefen.mobile.ui.components.KrmComponentsKt
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.KrmThemeKt

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function3

internal class DiscountShippingContent(
    private val discountType: MutableState<String>,
    private val discountValue: MutableState<String>,
    private val shippingHt: MutableState<String>
) : Function3<ColumnScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(krmCard: ColumnScope, composer: Composer, changed: Int) {
        ComposerKt.sourceInformation(composer, "C624@37767L107,625@37895L29,626@37945L847,642@39134L29,643@39229L19,643@39184L121:DocumentSheets.kt#evhid1")
        // Skips the whole body when the caller reports unchanged inputs and the composer allows
        // skipping. In that case none of the groups, nodes or callbacks below are emitted or
        // refreshed.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -1746725202,
                    changed,
                    -1,
                    "com.renmefen.mobile.ui.documents.DocumentEditSheet.<anonymous>.<anonymous>.<anonymous>.<anonymous> (DocumentSheets.kt:624)"
                )
            }
            val theme = KrmTheme
            val fontSize = 12.5
            val fontWeight = FontWeight.Companion.getSemiBold()
            val style = theme.font(fontSize, fontWeight)
            val composer2 = composer
            TextKt.Text__4IGK_g(
                "Remise globale & port",
                null,
                KrmTheme.Gray.getG700_0d7_KjU(),
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                style,
                composer2,
                6,
                0,
                65530
            )
            SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion, Dp.constructor_impl(8)), composer2, 6)
            val arrangement = Arrangement.INSTANCE.spacedBy_0680j_4(Dp.constructor_impl(6))
            val discountType = this.discountType
            val rowChanged = 48

            // Row holding the discount type chips
            ComposerKt.sourceInformationMarkerStart(
                composer2,
                693286680,
                "CC(Row)P(2,1,3)98@4939L58,99@5002L130:Row.kt#2w3rfo"
            )
            val modifier = Modifier.Companion
            val top = Alignment.Companion.getTop()
            val measurePolicy = RowKt.rowMeasurePolicy(
                arrangement,
                top,
                composer2,
                rowChanged shr 3 and 14 or (rowChanged shr 3 and 112)
            )
            ComposerKt.sourceInformationMarkerStart(
                composer2,
                -1323940314,
                "CC(Layout)P(!1,2)78@3182L23,81@3333L411:Layout.kt#80mrfh"
            )
            val compositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer2, 0)
            val currentCompositionLocalMap = composer2.getCurrentCompositionLocalMap()
            val materializedModifier = ComposedModifierKt.materializeModifier(composer2, modifier)
            val nodeConstructor = ComposeUiNode.Companion.getConstructor()
            ComposerKt.sourceInformationMarkerStart(
                composer2,
                -692256719,
                "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp"
            )
            // Emitting a layout node requires a UI applier, so any other applier fails here before
            // a node is created.
            if (composer2.applier !is Applier<*>) {
                ComposablesKt.invalidApplier()
            }
            composer2.startReusableNode()
            // A new node is created only on first insertion. Later passes reuse the existing node
            // and only update its properties.
            if (composer2.inserting) {
                composer2.createNode(nodeConstructor)
            } else {
                composer2.useNode()
            }
            val updater = Updater.constructor_impl(composer2)
            Updater.set_impl_2(updater, measurePolicy, ComposeUiNode.Companion.getSetMeasurePolicy())
            Updater.set_impl_2(updater, currentCompositionLocalMap, ComposeUiNode.Companion.getSetResolvedCompositionLocals())
            val setCompositeKeyHash = ComposeUiNode.Companion.getSetCompositeKeyHash()
            // The key hash is written only on insertion or when it differs from the remembered
            // value, which avoids redundant node updates.
            if (updater.inserting || updater.rememberedValue() != compositeKeyHash) {
                updater.updateRememberedValue(compositeKeyHash)
                updater.apply(compositeKeyHash, setCompositeKeyHash)
            }
            Updater.set_impl_2(updater, materializedModifier, ComposeUiNode.Companion.getSetModifier())
            ComposerKt.sourceInformationMarkerStart(composer2, -407918630, "C100@5047L9:Row.kt#2w3rfo")
            ComposerKt.sourceInformationMarkerStart(
                composer2,
                1555664864,
                "C:DocumentSheets.kt#evhid1"
            )
            // One group wraps the whole chip loop, and each pass adds the same nested groups. It
            // must be closed at the matching end after the loop.
            composer2.startReplaceGroup(1712752986)
            ComposerKt.sourceInformation(composer2, "*634@38648L20,629@38209L535")
            // Each pair holds a stored type key and its chip label. The selected chip is the one
            // whose key equals discountType.value exactly, so a value outside these three keys
            // highlights no chip.
            val options = listOf("none" to "Sans", "percent" to "Remise %", "fixed" to "Remise \u20ac")
            val iterator = options.iterator()
            while (iterator.hasNext()) {
                val next = iterator.next()
                val type = next.component1()
                val label = next.component2()
                val selected = discountType.value == type
                val chipStyle = KrmTheme.font(
                    11,
                    if (selected) FontWeight.Companion.getSemiBold() else FontWeight.Companion.getNormal()
                )
                val textColor = if (selected) Color.Companion.getWhite_0d7_KjU() else KrmTheme.Gray.getG600_0d7_KjU()
                // RoundedCornerShape(50) means 50 percent corners, which gives a pill shape.
                val clipped = ClipKt.clip(Modifier.Companion, RoundedCornerShapeKt.RoundedCornerShape(50))
                composer2.startReplaceGroup(1712766858)
                ComposerKt.sourceInformation(composer2, "633@38565L10")
                // getKrmPrimary is composable and only called when the chip is selected. Its own
                // group keeps that conditional call from shifting later slots.
                val backgroundColor = if (selected) KrmThemeKt.getKrmPrimary(composer2, 0) else KrmTheme.Gray.getG100_0d7_KjU()
                composer2.endReplaceGroup()
                // Clipping comes before the background, so the fill follows the rounded shape.
                val withBackground = BackgroundKt.`background_bw27NRU$default`(clipped, backgroundColor, null, 2, null)
                composer2.startReplaceGroup(-1875668145)
                ComposerKt.sourceInformation(composer2, "CC(remember):DocumentSheets.kt#9igjgp")
                val typeChanged = composer2.changed(type)
                val remembered = composer2.rememberedValue()
                val onClick: Function0<Unit>
                // The chip's click callback is reused from the slot table unless this chip's type
                // key changed. A fresh lambda is stored only when the type changes or no value was
                // remembered yet, so the chip keeps the same callback across recompositions.
                if (!typeChanged && remembered != Composer.Companion.getEmpty()) {
                    onClick = remembered as Function0<Unit>
                } else {
                    onClick = { discountType.value = type }
                    composer2.updateRememberedValue(onClick)
                }
                composer2.endReplaceGroup()
                // The click target wraps the background but sits inside the padding. The padded
                // area around the label therefore responds to taps too.
                val clickable = ClickableKt.`clickable_XHw0xAI$default`(
                    withBackground,
                    false,
                    null,
                    null,
                    onClick,
                    7,
                    null
                )
                TextKt.Text__4IGK_g(
                    label,
                    PaddingKt.padding_VpY3zN4(clickable, Dp.constructor_impl(12), Dp.constructor_impl(5)),
                    textColor,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    chipStyle,
                    composer2,
                    0,
                    0,
                    65528
                )
            }
            composer2.endReplaceGroup()
            // These five marker ends and endNode close, innermost first, the markers and the node
            // opened for the Row above. Their count and order must match the starts.
            ComposerKt.sourceInformationMarkerEnd(composer2)
            ComposerKt.sourceInformationMarkerEnd(composer2)
            composer2.endNode()
            ComposerKt.sourceInformationMarkerEnd(composer2)
            ComposerKt.sourceInformationMarkerEnd(composer2)
            ComposerKt.sourceInformationMarkerEnd(composer2)
            // The conditional field sits in its own replace group, so showing or hiding it keeps
            // the slots that follow in the same positions.
            composer2.startReplaceGroup(-1022012791)
            ComposerKt.sourceInformation(composer2, "639@38867L29,640@39012L22,640@38921L170")
            // The value field appears for any type other than "none", including a type that
            // matches no chip. This block does not reset discountValue when the field is hidden.
            if (discountType.value != "none") {
                SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion, Dp.constructor_impl(8)), composer2, 6)
                // Any type other than "percent", including "fixed", gets the euro label.
                val valueLabel = if (discountType.value == "percent") "Valeur (%)" else "Valeur (\u20ac)"
                val discount = discountValue.value
                composer2.startReplaceGroup(-1022006701)
                ComposerKt.sourceInformation(composer2, "CC(remember):DocumentSheets.kt#9igjgp")
                var onDiscountChange = composer2.rememberedValue()
                // This remembered value has no key, so it is created once for this slot and then
                // kept. It keeps writing to the discountValue state captured at that first
                // creation.
                if (onDiscountChange == Composer.Companion.getEmpty()) {
                    onDiscountChange = { text: String -> discountValue.value = text }
                    composer2.updateRememberedValue(onDiscountChange)
                }
                composer2.endReplaceGroup()
                KrmComponentsKt.KrmTextField_LJ7HgTY(
                    valueLabel,
                    discount,
                    onDiscountChange as Function1<String, Unit>,
                    null,
                    "0",
                    false,
                    KeyboardType.Companion.getDecimal_PjHm6EE(),
                    0,
                    0,
                    false,
                    0,
                    null,
                    false,
                    composer2,
                    1597824,
                    0,
                    8104
                )
            }
            composer2.endReplaceGroup()
            SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion, Dp.constructor_impl(8)), composer2, 6)
            // The shipping field is shown whatever the discount type is.
            val shipping = shippingHt.value
            composer2.startReplaceGroup(-1021999760)
            ComposerKt.sourceInformation(composer2, "CC(remember):DocumentSheets.kt#9igjgp")
            var onShippingChange = composer2.rememberedValue()
            // This also has no key, so it is created once and reused. It writes to the shippingHt
            // state captured at first creation.
            if (onShippingChange == Composer.Companion.getEmpty()) {
                onShippingChange = { text: String -> shippingHt.value = text }
                composer2.updateRememberedValue(onShippingChange)
            }
            composer2.endReplaceGroup()
            KrmComponentsKt.KrmTextField_LJ7HgTY(
                "Frais de port HT",
                shipping,
                onShippingChange as Function1<String, Unit>,
                null,
                "0",
                false,
                KeyboardType.Companion.getDecimal_PjHm6EE(),
                0,
                0,
                false,
                0,
                null,
                false,
                composer2,
                1597830,
                0,
                8104
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        }
    }
}
