/*
 * Builds the signed-in app frame: a top bar with toggle panels, a bottom bar of tabs plus a More
 * entry, connection and outbox banners, and a NavHost holding each module route and the shell's
 * own screens. Two effects run first: one loads the tenant config, starts the news watch and
 * registers push on each session change, and the other consumes a pending route once. When the
 * store requires an update, only the update section is shown. The visible modules feed both the
 * tab bar and the More screen, and a single saveable panel key keeps at most one top panel open.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.renmefen.mobile.data.KrmPush
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.ConnectionBanner
import com.renmefen.mobile.ui.components.OfflineDataBanner
import com.renmefen.mobile.ui.components.OutboxBanner
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Shell connecté : barre du haut (modules, notes, mail, notifications, profil), onglets tirés de
 * [ModuleRegistry.tabs] plus « Plus », et le NavHost des routes de chaque module et du shell.
 */
@Composable
fun AppShell() {
    val store = LocalAuthStore.current
    val nav = rememberNavController()
    // Config du tenant, veille des nouveautés et push, à l'entrée et à chaque changement de compte.
    LaunchedEffect(store.session?.id) {
        // Skipped when the config is already loaded.
        if (!store.configLoaded) store.loadConfig()
        store.startNewsWatch()
        KrmPush.register(store.session)
    }
    // Route en attente (lien krm://, notification, Jules) : ouverte dès que le shell est là.
    LaunchedEffect(store.pendingRoute) {
        val raw = store.pendingRoute ?: return@LaunchedEffect
        // Cleared before navigating so the same route is not opened again when the effect
        // restarts; a raw value that resolvePendingRoute maps to null is dropped.
        store.pendingRoute = null
        resolvePendingRoute(raw)?.let { nav.navigate(it) }
    }
    // An update requirement replaces the whole shell, including the bars and the NavHost.
    if (store.updateRequired) {
        Column(Modifier.fillMaxSize().padding(KrmTheme.spacing)) {
            Text("Mise à jour requise", style = KrmTheme.titleFont, color = KrmTheme.Gray.g900)
            AppUpdateSection()
        }
        return
    }
    val visible = ModuleRegistry.visible(store)
    val tabs = ModuleRegistry.tabs(store, visible)
    val more = ModuleRegistry.more(visible, tabs)
    // Key of the one open top panel, or null; rememberSaveable keeps it across configuration
    // changes.
    var panel by rememberSaveable { mutableStateOf<String?>(null) }
    // Tapping the open panel's button closes it, and tapping another switches to that panel.
    fun toggle(p: String) { panel = if (panel == p) null else p }
    // Tab selection compares this route with each tab id, so a tab is highlighted only while its
    // own root route is shown, not its sub-routes.
    val current = nav.currentBackStackEntryAsState().value?.destination?.route

    Scaffold(
        topBar = {
            KrmGlobalTopBar(
                showModules = panel == "modules", onToggleModules = { toggle("modules") },
                showNotes = panel == "notes", onToggleNotes = { toggle("notes") },
                showMail = panel == "mail", onToggleMail = { toggle("mail") },
                onNotifications = { toggle("notifications") },
                onProfile = { panel = null; navigateTab(nav, "more") },
            )
        },
        bottomBar = {
            NavigationBar(containerColor = KrmTheme.cardBackground) {
                tabs.forEach { m ->
                    NavigationBarItem(
                        selected = current == m.id,
                        onClick = { panel = null; navigateTab(nav, m.id) },
                        icon = { Icon(m.icon, null) },
                        label = { Text(m.title, maxLines = 1) },
                    )
                }
                // More is always placed after the module tabs.
                NavigationBarItem(
                    selected = current == "more",
                    onClick = { panel = null; navigateTab(nav, "more") },
                    icon = { Icon(Icons.Filled.MoreHoriz, null) },
                    label = { Text("Plus") },
                )
            }
        },
        containerColor = KrmTheme.pageBackground,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            Column(Modifier.fillMaxSize()) {
                ConnectionBanner()
                OutboxBanner()
                OfflineDataBanner(store.configFromDisk)
                // Starts on home; each module, plus the day tab, registers its root route under
                // its id and then adds its extra routes.
                NavHost(nav, startDestination = "home", modifier = Modifier.weight(1f)) {
                    (ModuleRegistry.all + ModuleRegistry.DAY_TAB).forEach { m ->
                        composable(m.id) { m.content(nav) }
                        m.routes(this, nav)
                    }
                    val moreDest = MoreDestination(nav, more)
                    composable("more") { moreDest(this, it) }
                    val notifications = NotificationsDestination(nav)
                    composable("notifications") { notifications(this, it) }
                    val customize = AppCustomizeDestination(nav)
                    composable("customize") { customize(this, it) }
                    composable("crash_log") { CrashLogScreen(nav) }
                    // Jules : consignes, revues de ce qu'il a proposé, mémoire.
                    composable("jules_instructions") { JulesInstructionsScreen(nav) }
                    // A missing uuid argument is passed on as an empty string.
                    composable("jules_instruction/{uuid}") { e -> JulesInstructionDetailScreen(nav, e.arguments?.getString("uuid") ?: "") }
                    composable("jules_instruction_edit/{uuid}") { e -> JulesInstructionEditByUuidDestination(nav, e) }
                    composable("jules_instruction_new/{scope}") { e -> JulesInstructionEditDestination(nav, e) }
                    composable("jules_instruction_reviews/{uuid}") { e -> JulesInstructionReviewsDestination(nav, e) }
                    composable("jules_review/{uuid}") { e -> JulesReviewDetailDestination(nav, e) }
                    composable("jules_reviews") { e -> JulesReviewsOverviewDestination(nav, e) }
                    composable("jules_memory") { JulesMemoryScreen(nav) }
                    val web = KrmInAppWebDestination(nav)
                    // The in-app web route declares url as a string argument.
                    composable(KrmInAppWeb.ROUTE, listOf(navArgument("url") { type = NavType.StringType })) { web(this, it) }
                }
            }
            // Drawn after the Column inside the Box, so the button and the panels sit on top of
            // the page content.
            KrmFloatingAssistantButton(nav)
            ModulesTopPanel(open = panel == "modules", nav = nav, modules = visible, onDismiss = { panel = null })
            NotesTopPanel(open = panel == "notes", onDismiss = { panel = null })
            MailTopPanel(open = panel == "mail", nav = nav, onDismiss = { panel = null })
            NotificationsTopPanel(open = panel == "notifications", nav = nav, onDismiss = { panel = null })
        }
    }
}
