/*
 * Summary cards for the home screen, built from HomeSummary and AuthStore values.
 * homeBusinessTiles turns business figures into tiles, which HomeBusinessCard lays out at equal
 * widths. The module grid tile, the shortcuts bar and the unread messages card read store
 * counters, and they pass clicks back either through callbacks or through navigateTab. Opening the
 * messaging tab from the unread card first writes a filter into the store, before the tab switch.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AppShortcut
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.HomeBusiness
import com.renmefen.mobile.data.HomeSummary
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.theme.KrmTheme
import java.text.NumberFormat
import java.util.Locale

/**
 * Uses the French currency format with no decimals, so 1500.0 becomes "1 500 €" with the locale's
 * grouping space.
 */
private fun euros(v: Double): String =
    NumberFormat.getCurrencyInstance(Locale.FRANCE).apply { maximumFractionDigits = 0 }.format(v)

/** Tuiles de l'aperçu commercial ; vide quand le résumé n'en porte pas. */
internal fun homeBusinessTiles(b: HomeBusiness?): List<BusinessTile> {
    if (b == null) return emptyList()
    // Builds at most three tiles, each only when its revenue or count is present, and all of them
    // link to documents. The unpaid tile is flagged as an alert for a count above zero, and its
    // amount, when present, becomes the detail.
    return listOfNotNull(
        b.revenueMonth?.let { BusinessTile("revenue", "CA du mois", euros(it), b.period, "documents") },
        b.unpaidCount?.let { BusinessTile("unpaid", "Impayés", "$it", b.unpaidAmount?.let(::euros), "documents", alert = it > 0) },
        b.quotesPendingCount?.let { BusinessTile("quotes", "Devis en attente", "$it", b.quotesPendingAmount?.let(::euros), "documents") },
    )
}

/** Carte « Activité » : une tuile par signal ; un clic ouvre le module lié s'il est visible. */
@Composable
internal fun HomeBusinessCard(home: HomeSummary?, modules: List<KrmModule>, nav: NavController) {
    val tiles = homeBusinessTiles(home?.business)
    KrmCard(padding = 0.dp) {
        CardTitle(Icons.Filled.TrendingUp, "Activité")
        // Tiles share the row equally by weight. With no tiles, only the header and an empty
        // padded row remain.
        Row(Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A tile is clickable only when its module is among the modules passed in.
            tiles.forEach { t ->
                val open = modules.any { it.id == t.module }
                // Alert tiles show their value in the danger colour.
                val tint = if (t.alert) KrmTheme.danger else KrmTheme.Gray.g900
                Column(
                    Modifier.weight(1f).background(KrmTheme.Gray.g50, RoundedCornerShape(KrmTheme.radiusControl))
                        .clickable(enabled = open) { navigateTab(nav, t.module) }.padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(t.label, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(t.value, color = tint, style = KrmTheme.font(16, FontWeight.Bold), maxLines = 1)
                    t.detail?.let { Text(it, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                }
            }
        }
    }
}

/** Titre de la section des modules. */
@Composable
internal fun QuickAccessSectionHeader() {
    Text("Accès rapide", Modifier.padding(top = 4.dp), color = KrmTheme.Gray.g700, style = KrmTheme.font(15, FontWeight.SemiBold))
}

/** Tuile d'un module de la grille : icône, titre et, pour messagerie et à-faire, le compteur. */
@Composable
internal fun HomeModuleCard(module: KrmModule, nav: NavController, primary: Color, store: AuthStore) {
    val count = when (module.id) {
        "messaging" -> store.unreadMessages
        "todo" -> store.todoTotal
        else -> 0
    }
    KrmCard(padding = 12.dp, onClick = { navigateTab(nav, module.id) }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(module.icon, null, Modifier.size(22.dp), tint = primary)
            Spacer(Modifier.weight(1f))
            // The badge is drawn only for a positive count.
            if (count > 0) Text("$count", Modifier.background(KrmTheme.danger, RoundedCornerShape(KrmTheme.radiusBadge))
                .padding(horizontal = 6.dp, vertical = 1.dp), color = Color.White, style = KrmTheme.font(12, FontWeight.SemiBold))
        }
        Text(module.title, Modifier.padding(top = 8.dp), color = KrmTheme.Gray.g900, style = KrmTheme.font(14, FontWeight.SemiBold),
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Barre des accès rapides : tuiles deux par deux, ajout, retrait et actions (appui long). */
@Composable
internal fun ShortcutsBar(
    shortcuts: List<AppShortcut>,
    onAdd: () -> Unit,
    onOpen: (AppShortcut) -> Unit,
    onRemove: (AppShortcut) -> Unit,
    onActions: (AppShortcut) -> Unit,
    openingId: String?,
) {
    KrmCard(padding = 0.dp) {
        // The count is shown only when there is at least one shortcut.
        CardTitle(Icons.Filled.PushPin, "Accès rapides", shortcuts.takeIf { it.isNotEmpty() }?.size?.toString(), action = {
            IconButton(onClick = onAdd, modifier = Modifier.size(34.dp)) {
                Icon(Icons.Filled.Add, contentDescription = "Ajouter un accès rapide", modifier = Modifier.size(18.dp))
            }
        })
        if (shortcuts.isEmpty()) {
            Text("Épinglez vos dossiers GED, conversations, affaires ou projets favoris pour les ouvrir en un geste.",
                Modifier.padding(horizontal = 14.dp, vertical = 10.dp), color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
        }
        Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Shortcuts are laid out two per row: 5 shortcuts give three rows, and the last row
            // holds a single tile.
            shortcuts.chunked(2).forEach { pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    pair.forEach { s ->
                        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                            // openingId is matched against key, so only the shortcut being opened
                            // is drawn in its opening state.
                            ShortcutTile(s, openingId == s.key, Modifier.weight(1f), onClick = { onOpen(s) }, onLongPress = { onActions(s) })
                            IconButton(onClick = { onRemove(s) }, modifier = Modifier.size(28.dp)) {
                                Icon(Icons.Filled.Close, "Retirer", Modifier.size(14.dp), tint = KrmTheme.Gray.g400)
                            }
                        }
                    }
                    // A lone tile gets a spacer of equal weight, so it keeps half the row width.
                    if (pair.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Non lus de la messagerie par canal actif ; un clic ouvre la messagerie filtrée sur le canal
 * (le canal « affaires » s'ouvre dans l'onglet Affaires quand il existe).
 */
@Composable
internal fun UnreadMessagesCard(
    home: HomeSummary?,
    store: AuthStore,
    categories: List<String>,
    primary: Color,
    nav: NavController,
    affairesTab: Boolean,
) {
    val labels = mapOf("general" to "Général", "projects" to "Projets", "affaires" to "Affaires")
    // Counts are nullable per channel. A missing summary gives null, which is counted as 0.
    val counts = mapOf("general" to home?.unread?.general, "projects" to home?.unread?.projects, "affaires" to home?.unread?.affaires)
    // Only active categories are summed. With categories general and affaires at 2 and null, the
    // total is 2.
    val total = categories.sumOf { counts[it] ?: 0 }
    KrmCard(padding = 0.dp) {
        CardTitle(Icons.AutoMirrored.Filled.Chat, "Messages non lus", total.takeIf { it > 0 }?.toString(), primary)
        categories.forEachIndexed { i, cat ->
            Row(
                Modifier.fillMaxWidth().clickable {
                    // The affaires channel opens its own tab when that tab exists. Otherwise the
                    // filter is stored before switching to messaging.
                    if (cat == "affaires" && affairesTab) navigateTab(nav, "affaires")
                    else { store.pendingMessagingFilter = cat; navigateTab(nav, "messaging") }
                }.padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An unknown category shows its raw id and a count of 0.
                Text(labels[cat] ?: cat, Modifier.weight(1f), color = KrmTheme.Gray.g900, style = KrmTheme.font(14, FontWeight.Medium))
                val n = counts[cat] ?: 0
                Text("$n", color = if (n > 0) primary else KrmTheme.Gray.g400, style = KrmTheme.font(14, FontWeight.SemiBold))
                Icon(Icons.Filled.ChevronRight, null, Modifier.size(16.dp), tint = KrmTheme.Gray.g300)
            }
            if (i < categories.lastIndex) KrmDivider(indent = 14.dp)
        }
    }
}
