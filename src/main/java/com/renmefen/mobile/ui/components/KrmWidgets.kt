/*
 * Gathers small building blocks of the kit: info and form rows, a scrolling tab row, list rows and
 * sections, labels, a picker field, a checkbox row, a count pill, an info banner, a progress
 * indicator and Modifier helpers. Each one takes its data and callbacks from the caller. Only
 * krmPressScale keeps state of its own, for the press animation. Colours, fonts, spacing and
 * minimum touch height come from KrmTheme, so a change there reaches every piece.
 */
package com.renmefen.mobile.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

/** Balise de test d'une liste affichée en tableau. */
const val KRM_TAG_LIST_TABLE = "krm_list_table"

/** Balise de test d'une ligne de liste. */
const val KRM_TAG_LIST_ROW = "krm_list_row"

/** Ligne « libellé · valeur » d'une fiche (« — » sans valeur). */
@Composable
fun KrmInfoRow(label: String, value: String?) {
    // The value takes the weighted space and aligns to the end. The label keeps its natural width,
    // and a long value wraps in what is left. A null value shows a dash.
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(label, color = KrmTheme.Gray.g500, style = KrmTheme.font(14))
        Text(value ?: "—", Modifier.weight(1f), color = KrmTheme.Gray.g900, style = KrmTheme.font(14, FontWeight.Medium),
            textAlign = TextAlign.End)
    }
}

/** Ligne de formulaire : libellé à gauche, contrôle ([valueContent]) à droite. */
@Composable
fun KrmFormRow(label: String, modifier: Modifier = Modifier, valueContent: @Composable () -> Unit) {
    // heightIn keeps the row at least KrmTheme.minTouchTarget tall. Here the label takes the
    // weight instead, so the control on the right keeps its own width.
    Row(modifier.fillMaxWidth().heightIn(min = KrmTheme.minTouchTarget), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(label, Modifier.weight(1f), color = KrmTheme.Gray.g800, style = KrmTheme.bodyFont)
        valueContent()
    }
}

/** Onglet de [KrmTabRow] : libellé et compteur éventuel. */
data class KrmTabItem(val label: String, val count: Int? = null)

/** Rangée d'onglets défilante ; [onSelect] reçoit l'index touché. */
@Composable
fun KrmTabRow(tabs: List<KrmTabItem>, selectedIndex: Int, onSelect: (Int) -> Unit) {
    ScrollableTabRow(
        selectedTabIndex = selectedIndex.coerceIn(0, (tabs.size - 1).coerceAtLeast(0)),
        containerColor = KrmTheme.cardBackground,
        contentColor = krmPrimary,
        edgePadding = KrmTheme.spacing,
    ) {
        tabs.forEachIndexed { i, t ->
            Tab(selected = i == selectedIndex, onClick = { onSelect(i) },
                text = { Text(if (t.count != null) "${t.label} (${t.count})" else t.label, style = KrmTheme.font(14, FontWeight.SemiBold)) },
                selectedContentColor = krmPrimary, unselectedContentColor = KrmTheme.Gray.g500)
        }
    }
}

/** Ligne de liste : titre éventuel et contenu à gauche, [trailing] à droite. */
@Composable
fun KrmRow(title: String?, trailing: @Composable () -> Unit = {}, content: @Composable ColumnScope.() -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The weighted column stacks the title and content and leaves trailing its own width on
        // the right.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            title?.let { Text(it, color = KrmTheme.Gray.g900, style = KrmTheme.font(15, FontWeight.SemiBold)) }
            content()
        }
        trailing()
    }
}

/** Section titrée : libellé de section puis carte. */
@Composable
fun KrmSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        KrmSectionLabel(title)
        // The card is inset with the theme spacing, and its content runs in the card's
        // ColumnScope.
        KrmCard(Modifier.padding(horizontal = KrmTheme.spacing), content = content)
    }
}

/** Espace fixe. */
@Composable
fun KrmSpacer(size: Dp) = Spacer(Modifier.size(size))

/** Libellé de champ de formulaire ; [required] ajoute « * ». */
@Composable
fun KrmLabel(text: String, required: Boolean = false) {
    // The asterisk is part of the text, so it takes the label's colour and style.
    Text(if (required) "$text *" else text, color = KrmTheme.Gray.g700, style = KrmTheme.font(12.5, FontWeight.SemiBold))
}

/** Champ non saisissable qui ouvre un sélecteur ; [placeholder] quand [value] est vide. */
@Composable
fun KrmPickerField(value: String, placeholder: String = "Choisir…", onClick: () -> Unit) {
    // Only an empty value shows the placeholder in lighter gray; a value of spaces counts as
    // filled. Clipping before border and clickable keeps the click feedback inside the rounded
    // shape. The text stays on one line and ends with an ellipsis.
    Text(
        value.ifEmpty { placeholder },
        Modifier.fillMaxWidth().heightIn(min = KrmTheme.minTouchTarget)
            .clip(RoundedCornerShape(KrmTheme.radiusControl))
            .border(1.dp, KrmTheme.border, RoundedCornerShape(KrmTheme.radiusControl))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 14.dp),
        color = if (value.isEmpty()) KrmTheme.Gray.g400 else KrmTheme.Gray.g900,
        style = KrmTheme.bodyFont, maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
}

/** Case à cocher avec titre et explication, toute la ligne cliquable. */
@Composable
fun KrmCheckboxRow(title: String, subtitle: String?, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The row and the checkbox both report the new state. The row derives it as !checked from the
    // parameter, so the caller owns the state.
    Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onChange)
        Column(Modifier.weight(1f)) {
            Text(title, color = KrmTheme.Gray.g900, style = KrmTheme.bodyFont)
            subtitle?.let { Text(it, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont) }
        }
    }
}

/** Texte courant. */
@Composable
fun KrmBody(text: String) = Text(text, color = KrmTheme.Gray.g800, style = KrmTheme.bodyFont)

/** Pastille de compteur (non-lus…). */
@Composable
fun KrmCountPill(count: Int, color: Color) {
    // Counts above 99 show "99+", while 99 shows "99". RoundedCornerShape(50) rounds the corners
    // by half the size, giving a pill or a circle.
    Text(
        if (count > 99) "99+" else count.toString(),
        Modifier.clip(RoundedCornerShape(50)).background(color).padding(horizontal = 7.dp, vertical = 2.dp),
        color = Color.White, style = KrmTheme.font(11, FontWeight.Bold),
    )
}

/** Bandeau d'information teinté. */
@Composable
fun InfoBanner(text: String) {
    // The background uses a soft tint of the info colour, while the icon below uses the full
    // colour.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(KrmTheme.radiusControl))
            .background(KrmTheme.soft(KrmTheme.info)).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(Icons.Filled.Info, null, Modifier.size(18.dp), tint = KrmTheme.info)
        Text(text, color = KrmTheme.Gray.g900, style = KrmTheme.captionFont)
    }
}

/** Indicateur de progression circulaire annoncé par [desc]. */
@Composable
fun AppProgressIndicator(desc: String, modifier: Modifier = Modifier, strokeWidth: Dp = 3.dp) {
    // desc is set as contentDescription through semantics, so accessibility services can announce
    // the spinner.
    CircularProgressIndicator(modifier.semantics { contentDescription = desc }, color = krmPrimary, strokeWidth = strokeWidth)
}

/** Filet de séparation sous l'élément. */
fun Modifier.bottomDivider(): Modifier = drawBehind {
    // The line is drawn behind the content at y = size.height, the bottom edge, with a 1dp stroke
    // converted to pixels. It takes no layout space.
    drawLine(KrmTheme.border, Offset(0f, size.height), Offset(size.width, size.height), 1.dp.toPx())
}

/** Clic avec léger enfoncement (échelle 0,97 pendant l'appui). */
fun Modifier.krmPressScale(onClick: () -> Unit): Modifier = composed {
    // composed gives each element using this modifier its own remembered interaction source.
    // clickable receives that same source, so its presses drive the scale.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // The scale animates between 1 and 0.97 instead of jumping.
    val scale by animateFloatAsState(if (pressed) 0.97f else 1f, label = "press")
    // With indication null there is no ripple, so the scale is the only press feedback.
    scale(scale).clickable(interactionSource = source, indication = null, onClick = onClick)
}

/** Largeur de lecture bornée d'une liste sur grand écran. */
fun Modifier.krmListColumns(): Modifier = widthIn(max = 840.dp)
