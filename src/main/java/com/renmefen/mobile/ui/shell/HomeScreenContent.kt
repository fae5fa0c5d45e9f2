/*
 * Builds the home screen as a two-column lazy grid, turning an ordered list of card entries into
 * grid items by matching each entry's id to a composable. Some cards appear only when a feature
 * flag is on or when the home summary holds data for them. The business card is placed next to the
 * "my_day" card. The shortcut bar reads and writes four MutableState holders supplied by the
 * caller, so the picker, the opening indicator, the error line and the actions target are shared
 * with code outside this class.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AppShortcut
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.HomeCardEntry
import com.renmefen.mobile.data.HomeSummary
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds everything the grid needs as constructor values. The plain values are read when the item
 * list is built. The MutableState fields are written by shortcut callbacks, such as
 * `showShortcutPicker` set to true and `shortcutError` set on a failed removal. Their `.value` is
 * read inside item content.
 */
internal class HomeScreenContent(
    private val home: HomeSummary?,
    private val cards: List<HomeCardEntry>,
    private val modules: List<KrmModule>,
    private val nav: NavController,
    private val shortcuts: List<AppShortcut>,
    private val store: AuthStore,
    private val scope: CoroutineScope,
    private val primary: Color,
    private val hasMessaging: Boolean,
    private val messageCategories: List<String>,
    private val affairesTab: Boolean,
    private val hasTimesheets: Boolean,
    private val showShortcutPicker: MutableState<Boolean>,
    private val openingShortcut: MutableState<String?>,
    private val shortcutError: MutableState<String?>,
    private val shortcutActions: MutableState<AppShortcut?>,
) {
    /**
     * Because `invoke` is an operator, an instance can be called like a function with the
     * enclosing `BoxScope`, for example `content(this)`.
     */
    @Composable
    operator fun invoke(box: BoxScope) {
        // The grid's content lambda is rebuilt only when one of these keys changes, compared with
        // `equals`. The MutableState holders are not keys. Their values are read inside item
        // composables, so a change to them recomposes only those items.
        val cardsContent = remember<LazyGridScope.() -> Unit>(home, cards, modules, nav, shortcuts, store, scope, primary, hasMessaging, messageCategories, affairesTab, hasTimesheets) {
            // The lambda itself is the remembered value. `LazyVerticalGrid` runs it to produce its
            // item list.
            return@remember {
                // Only whether this result is empty is used here. It decides whether the business
                // card is shown at all.
                val businessTiles = homeBusinessTiles(home?.business)
                // Kept as a lambda so the same content can be emitted from either of the two
                // positions below.
                val businessCard: @Composable () -> Unit = {
                    HomeBusinessCard(home, modules, nav)
                }
                // The business card goes right before "my_day" when that card exists, otherwise at the top.
                if (businessTiles.isNotEmpty() && cards.none { it.id == "my_day" }) {
                    // The full-width span covers both columns. For example, with cards [shortcuts,
                    // modules_grid] and non-empty tiles, the business card comes first and the
                    // shortcuts bar follows.
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        businessCard()
                    }
                }
                // The order of `cards` is the order of the grid. Ids not matched below fall into
                // `else` and add nothing. Each "my_day" entry emits its own business card, so two
                // such entries give two business cards.
                cards.forEach { card ->
                    when (card.id) {
                        "my_day" -> {
                            // The business card is emitted here, directly before the my-day
                            // content, rather than at the top.
                            if (businessTiles.isNotEmpty()) {
                                item(span = { GridItemSpan(maxLineSpan) }) {
                                    businessCard()
                                }
                            }
                            item(span = { GridItemSpan(maxLineSpan) }) {
                                // Called from inside the item's composable content, so it composes
                                // within the grid item.
                                myDayCardContent(store, nav, primary)
                            }
                        }

                        "modules_grid" -> {
                            // Nothing is emitted for an empty module list, not even the header.
                            if (modules.isNotEmpty()) {
                                // The header spans both columns. The module cards after it use the
                                // default one-cell span, so they sit two per row.
                                item(span = { GridItemSpan(maxLineSpan) }) { QuickAccessSectionHeader() }
                                // Module ids are used as lazy keys and must be unique across the
                                // whole grid, because Compose rejects duplicate item keys.
                                items(modules, key = { it.id }) { module ->
                                    HomeModuleCard(
                                        module = module,
                                        nav = nav,
                                        primary = primary,
                                        store = store,
                                    )
                                }
                            }
                        }

                        "shortcuts" -> {
                            // The bar is emitted whenever a "shortcuts" card is present, even if
                            // `shortcuts` is empty. Its add action only flips
                            // `showShortcutPicker`. Removal toggles the shortcut in the store on
                            // `scope`; if that fails, `shortcutError` is set to the label, or to
                            // the ref when the label is null.
                            item(span = { GridItemSpan(maxLineSpan) }) {
                                ShortcutsBar(
                                    shortcuts = shortcuts,
                                    onAdd = { showShortcutPicker.value = true },
                                    onOpen = { shortcut ->
                                        if (shortcut.type == "document") {
                                            // Document shortcuts are handed to
                                            // `openDocumentShortcut` together with the opening and
                                            // error states. The bar reads `openingShortcut.value`
                                            // through `openingId`.
                                            openDocumentShortcut(shortcut, store, scope, openingShortcut, shortcutError)
                                        } else {
                                            // A null route means nothing happens on tap for that
                                            // shortcut.
                                            shortcutRoute(shortcut)?.let { nav.navigate(it) }
                                        }
                                    },
                                    onRemove = { s -> scope.launch { runCatching { store.toggleShortcut(s.type, s.ref) }.onFailure { shortcutError.value = s.label ?: s.ref } } },
                                    onActions = { shortcutActions.value = it },
                                    openingId = openingShortcut.value,
                                )
                                // The warning row stays under the bar for as long as
                                // `shortcutError` holds a label. It lives in the same grid item as
                                // the bar.
                                shortcutError.value?.let { failedLabel ->
                                    Row(
                                        Modifier
                                            .fillMaxWidth()
                                            .padding(horizontal = KrmTheme.spacing, vertical = 4.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // The content description is null because the text next to
                                        // it carries the message.
                                        Icon(
                                            Icons.Filled.Warning, null,
                                            tint = KrmTheme.warning,
                                            modifier = Modifier.size(18.dp),
                                        )
                                        Spacer(Modifier.width(6.dp))
                                        Text(
                                            "Impossible d'ouvrir « $failedLabel ».",
                                            style = MaterialTheme.typography.bodySmall,
                                            color = KrmTheme.warning,
                                        )
                                    }
                                }
                            }
                        }

                        "conversations_list" -> if (hasMessaging) {
                            // Shown only when messaging is enabled, otherwise the entry is
                            // skipped.
                            item(span = { GridItemSpan(maxLineSpan) }) {
                                ConversationsListCard(nav)
                            }
                        }

                        "unread_messages" -> if (hasMessaging) {
                            item(span = { GridItemSpan(maxLineSpan) }) {
                                // Receives the message categories and the affaires flag, which
                                // this class only passes through.
                                UnreadMessagesCard(
                                    home = home,
                                    store = store,
                                    categories = messageCategories,
                                    primary = primary,
                                    nav = nav,
                                    affairesTab = affairesTab,
                                )
                            }
                        }

                        "maintenance_visits" -> item(key = card.key ?: card.id, span = { GridItemSpan(maxLineSpan) }) {
                            // Uses an explicit key of `card.key`, or the id when that is null. Two
                            // "maintenance_visits" entries without keys would therefore share the
                            // key "maintenance_visits".
                            HomeCard(card, nav)
                        }

                        "maintenance_contracts" -> item(span = { GridItemSpan(maxLineSpan) }) {
                            // This item has no key, so the grid identifies it by position.
                            MaintenanceContractsCard(nav)
                        }

                        "pending_presences" -> if (hasTimesheets) {
                            // A null home or null timesheets counts as 0. For example, a value of
                            // 3 shows the item, while null or 0 hides it.
                            val pendingPresences = home?.timesheets?.pendingPresences ?: 0
                            if (pendingPresences > 0) {
                                item(span = { GridItemSpan(maxLineSpan) }) {
                                    PendingItem(nav, pendingPresences)
                                }
                            }
                        }

                        "late_hours" -> if (hasTimesheets) {
                            item(span = { GridItemSpan(maxLineSpan) }) {
                                // Unlike pending presences, this card is shown whenever timesheets
                                // are enabled, with no check on the data.
                                LateHoursCard(home, nav)
                            }
                        }

                        "timesheet_quick_entry" -> if (hasTimesheets) {
                            item(span = { GridItemSpan(maxLineSpan) }) {
                                // Takes no parameters; only the `hasTimesheets` flag controls it.
                                TimesheetQuickEntryCard()
                            }
                        }

                        "pim_lookup" -> item(span = { GridItemSpan(maxLineSpan) }) {
                            PimLookupCard(nav)
                        }

                        "weeks_to_submit" -> if (hasTimesheets) {
                            // A missing list becomes empty, and an empty list adds no item.
                            val weeksToSubmit = home?.timesheets?.weeksToSubmit ?: emptyList()
                            if (weeksToSubmit.isNotEmpty()) {
                                item(span = { GridItemSpan(maxLineSpan) }) {
                                    RejectedWeeksItem(weeksToSubmit, nav)
                                }
                            }
                        }

                        "customers_list" -> item(span = { GridItemSpan(maxLineSpan) }) {
                            CustomersListCard(nav)
                        }

                        "hr_pending" -> item(span = { GridItemSpan(maxLineSpan) }) {
                            HrPendingCard(nav)
                        }

                        "documents_recent" -> item(span = { GridItemSpan(maxLineSpan) }) {
                            RecentDocumentsCard(nav)
                        }

                        "documents_status" -> {
                            // The `as?` cast skips the card when the config is null, the key is
                            // absent, or the value is not a String.
                            val status = card.config?.get("status") as? String
                            if (status != null) {
                                // The fallback key includes the status, so cards with different
                                // statuses stay distinct. For example, status "paid" gives the key
                                // "documents_status:paid".
                                item(key = card.key ?: "${card.id}:$status", span = { GridItemSpan(maxLineSpan) }) {
                                    DocumentsStatusCard(nav, status)
                                }
                            }
                        }

                        "tickets_list" -> item(span = { GridItemSpan(maxLineSpan) }) {
                            TicketsListCard(nav)
                        }

                        "mail_inbox" -> item(span = { GridItemSpan(maxLineSpan) }) {
                            MailInboxCard(nav)
                        }

                        "ged_recent" -> item(span = { GridItemSpan(maxLineSpan) }) {
                            GedRecentCard(nav)
                        }

                        "projects_list" -> item(span = { GridItemSpan(maxLineSpan) }) {
                            ProjectsListCard(nav)
                        }

                        "affaire_watch" -> {
                            // Same pattern as documents_status: the card needs a String
                            // `affaire_uuid` in its config or it is skipped.
                            val affaireUuid = card.config?.get("affaire_uuid") as? String
                            if (affaireUuid != null) {
                                // The fallback key is the id plus the uuid, so several watched
                                // affaires can coexist as long as their uuids differ.
                                item(key = card.key ?: "${card.id}:$affaireUuid", span = { GridItemSpan(maxLineSpan) }) {
                                    AffaireWatchCard(nav, affaireUuid)
                                }
                            }
                        }

                        "affaires_list" -> item(span = { GridItemSpan(maxLineSpan) }) {
                            AffairesListCard(nav)
                        }

                        "interventions_recent" -> item(span = { GridItemSpan(maxLineSpan) }) {
                            InterventionsRecentCard(nav)
                        }

                        "conversation_watch" -> {
                            // A missing or non-String `conversation_uuid` drops the card.
                            val conversationUuid = card.config?.get("conversation_uuid") as? String
                            if (conversationUuid != null) {
                                // The key is built the same way as for affaire_watch, so each
                                // watched conversation needs a distinct uuid or its own
                                // `card.key`.
                                item(key = card.key ?: "${card.id}:$conversationUuid", span = { GridItemSpan(maxLineSpan) }) {
                                    ConversationWatchCard(nav, conversationUuid)
                                }
                            }
                        }

                        "fleet_map" -> item(span = { GridItemSpan(maxLineSpan) }) {
                            FleetMapCard(nav)
                        }

                        else -> Unit
                    }
                }
                // Always appended last, even when no card produced an item. The spacer's height is
                // the navigation bar inset, so the last card can scroll above the system bar.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Spacer(Modifier.navigationBarsPadding())
                }
            }
        }

        // There are two fixed columns. Full-span items take both, and module cards take one each.
        // The horizontal content padding uses the theme spacing, and items are separated by 12dp
        // in both directions.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = KrmTheme.spacing, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = cardsContent,
        )
    }
}
