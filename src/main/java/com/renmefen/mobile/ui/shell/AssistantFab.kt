/*
 * Places a draggable floating button over the shell and opens an assistant sheet with a search tab
 * and, for users allowed to use Jules, a chat tab. screenContextOf turns the current back-stack
 * entry into the AiScreenContext sent with chat messages. KrmFloatingAssistantButton remembers one
 * AssistantState that the sheet and both tabs read and write, so the tab, the query and the
 * conversation survive closing the sheet. The button also reacts to shortcut, mail and erase
 * events, installs the dispatch and navigation callbacks on the conversation, saves its position
 * after each drag, and shows any prefilled create form that Jules requests.
 */
package com.renmefen.mobile.ui.shell

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.navigation.NavController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.documents.DocDetail
import com.renmefen.mobile.ui.documents.DocumentCreateSheet
import com.renmefen.mobile.ui.interventions.InterventionCreateSheet
import com.renmefen.mobile.ui.interventions.InterventionDetail
import com.renmefen.mobile.ui.theme.krmPrimary
import com.renmefen.mobile.ui.tickets.TicketCreated
import com.renmefen.mobile.ui.tickets.TicketNewSheet
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.ui.text.style.TextOverflow
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmSegmented
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Construction
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.ui.graphics.vector.ImageVector
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmSectionLabel
import com.renmefen.mobile.ui.components.KrmSearchBar
import kotlinx.coroutines.delay
import kotlin.coroutines.cancellation.CancellationException
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.TextButton
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.messaging.relativeTime

// Preference keys and sizes of the floating assistant button, and the mapping from a navigation
// back-stack entry to the AI screen context that the assistant receives.
private const val PREFS = "krm_ui"
private const val KEY_X = "assistant.fab.x"
private const val KEY_Y = "assistant.fab.y"

/**
 * FAB_SIZE is both the drawn size and, once converted to pixels, the size used for clamping and
 * for the stored bottom gap, so changing it shifts where saved positions land.
 */
internal val FAB_SIZE = 54.dp
internal val FAB_MARGIN = 14.dp

/**
 * The initial-position read and persist() both go through this private-mode preferences file, so
 * they read and write the same keys.
 */
internal fun fabPrefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

/**
 * Déduit le contexte d'empilage de chat depuis le back-stack/route courant.
 */
fun screenContextOf(entry: NavBackStackEntry?): AiScreenContext? {
    // A null entry, or a destination without a route, yields no context at all.
    val route = entry?.destination?.route ?: return null
    // Only the "uuid" argument feeds the surrogate ids; the ticket branch reads "id" instead.
    val uuid = entry.arguments?.getString("uuid")
    val args = entry.arguments
    // Les routes ont la forme "affaires/{uuid}" ; on transmet la route résolue.
    val concrete = if (args != null) {
        // Each string argument replaces its "{name}" placeholder in the route pattern, e.g.
        // "affaires/{uuid}" with uuid "a1b2" becomes "affaires/a1b2". Bundle.getString returns
        // null for a value that is not a String, so such placeholders stay in the resolved route.
        args.keySet().fold(route) { acc, k ->
            val v = args.getString(k) ?: return@fold acc
            acc.replace("{$k}", v)
        }
    } else route

    // Matching uses the route pattern, not the resolved route, and the first true branch wins.
    // Each narrower prefix such as "maintenance/intervention/" must stay above the broader
    // "maintenance" test. Routes that match nothing, including a bare "appels_offres", get no
    // context.
    return when {
        route.startsWith("affaires/") -> affairesCtx(uuid, concrete, "affaires", "affaire", uuid)
        route == "affaires" -> affairesCtx(uuid, concrete, "affaires", null, null)
        route.startsWith("documents/") -> affairesCtx(uuid, concrete, "documents", "document", uuid)
        route == "documents" -> affairesCtx(uuid, concrete, "documents", null, null)
        route.startsWith("messaging/conv/") -> affairesCtx(uuid, concrete, "messaging", "conversation", uuid)
        route == "messaging" -> affairesCtx(uuid, concrete, "messaging", null, null)
        route.startsWith("tickets/") -> {
            // Ticket ids may be numeric or not. "42" gives intSurrogateId 42 and no string id,
            // while "T-7" fails toLongOrNull and is sent as the string surrogate with no numeric
            // id.
            val idStr = args?.getString("id")
            val idNum = idStr?.toLongOrNull()
            affairesCtx(uuid, concrete, "ticketing", "ticket", idStr.takeIf { idNum == null }, idNum)
        }
        route == "tickets" -> affairesCtx(uuid, concrete, "ticketing", null, null)
        route.startsWith("interventions/") -> affairesCtx(uuid, concrete, "interventions", "intervention", uuid)
        route == "interventions" -> affairesCtx(uuid, concrete, "interventions", null, null)
        route.startsWith("maintenance/intervention/") -> affairesCtx(uuid, concrete, "maintenance-contract", "intervention", uuid)
        route.startsWith("maintenance/contract/") -> affairesCtx(uuid, concrete, "maintenance-contract", "contract", uuid)
        route.startsWith("maintenance") -> affairesCtx(uuid, concrete, "maintenance-contract", null, null)
        route.startsWith("timesheets") -> affairesCtx(uuid, concrete, "timesheets", null, null)
        route.startsWith("ged") -> affairesCtx(uuid, concrete, "media", null, null)
        route.startsWith("customers/") -> affairesCtx(uuid, concrete, "customers", "customer", uuid)
        route == "customers" -> affairesCtx(uuid, concrete, "customers", null, null)
        route.startsWith("projects/") -> affairesCtx(uuid, concrete, "projects", "project", uuid)
        route == "projects" -> affairesCtx(uuid, concrete, "projects", null, null)
        route.startsWith("appels_offres/") -> affairesCtx(uuid, concrete, "appels_offres", "appel_offre", uuid)
        else -> null
    }
}

/**
 * Builds the context from the module, the record type and the ids, and surrogateId defaults to
 * uuid. List routes pass null for both type and id, so their context carries only the module and
 * the resolved route.
 */
private fun affairesCtx(
    uuid: String?, route: String, module: String, type: String?,
    surrogateId: String? = uuid, intSurrogateId: Long? = null,
) = AiScreenContext(
    module, type,
    surrogateId, intSurrogateId,
    route = route,
)

/** Bouton flottant de l'assistant IA, présent sur les écrans de la shell. Il donne accès à l'assistant sans
 *  changer d'onglet. Un tap ouvre l'assistant : onglet IA avec écoute si Jules est accessible, sinon la
 *  recherche ; un appui long ouvre la recherche. Le bouton se déplace ; sa position, mémorisée, est ramenée
 *  au bord gauche ou droit le plus proche. L'état (onglet, conversation) est conservé tant que la shell est
 *  en vie. */
@Composable
fun BoxScope.KrmFloatingAssistantButton(nav: NavController) {
    val auth = LocalAuthStore.current
    val ctx = LocalContext.current
    val density = LocalDensity.current
    val primary = krmPrimary
    // État PARTAGÉ (onglet + conversation) : survit à l'ouverture/fermeture du modal.
    val state = remember { AssistantState() }
    val scope = rememberCoroutineScope()

    // Contexte de l'écran courant (route + titre de la fiche affichée), transmis à l'assistant.
    val backStack by nav.currentBackStackEntryAsState()
    val recordTitle = JulesRecordTitles.current
    // The route context is rebuilt only when the back-stack entry or the displayed record title
    // changes; withJulesScreen is then applied on every composition.
    val routeContext = remember(backStack, recordTitle) { screenContextOf(backStack)?.withRecordTitle(recordTitle) }
    val screenContext = routeContext.withJulesScreen()
    // Holds the create-form request from Jules. openLink receives this holder, a non-null value
    // shows the matching sheet at the end of this composable, and resetting it to null hides that
    // sheet.
    val julesCreate = remember { mutableStateOf<JulesCreateRequest?>(null) }

    // Branche le dispatcher Jules → écran ; il est retiré au démontage.
    DisposableEffect(state) {
        // On ferme l'assistant avant de relayer la commande, sauf pour une action d'écriture qui ne
        // présente pas d'écran.
        state.jules.screenDispatcher = { d ->
            var show = true
            if (d is JulesScreenDispatch.Action && !d.presents && JulesScreenLogic.isWriteActionKey(d.key)) {
                // Example: an Action with presents false whose key passes isWriteActionKey leaves
                // the sheet open and is dispatched with show=false. Every other dispatch,
                // including a write action that presents a screen, closes the sheet first.
                show = false
            }
            if (show) state.open = false
            scope.launch { dispatchScreenAction(show, d, state) }
        }
        // The effect is keyed on state, which is remembered for the button's lifetime, so the
        // dispatcher is installed once and cleared on dispose. Dispatches launch in this
        // composable's scope and are cancelled with it.
        onDispose { state.jules.screenDispatcher = null }
    }

    // Raccourci « ouvrir l'assistant » : chaque nouvelle demande ouvre l'assistant (onglet IA si Jules est
    // accessible), uniquement avec une session.
    val shortcut by JulesShortcut.requests.collectAsState()
    // Starts at the current value, so a request already pending when the button first composes
    // does not open the sheet; only later changes do.
    var shortcutSeen by remember { mutableStateOf(shortcut) }
    LaunchedEffect(shortcut) {
        if (shortcut == shortcutSeen) return@LaunchedEffect
        // The request is marked seen before the session check, so one that arrives while signed
        // out is dropped rather than replayed after sign-in.
        shortcutSeen = shortcut
        if (auth.session == null) return@LaunchedEffect
        // Without Jules access, the tab is left as it was before the sheet opens.
        if (auth.canUseJules) state.tab = "ai"
        state.open = true
    }

    // Liens de navigation émis par Jules.
    DisposableEffect(state) {
        // Receives julesCreate as well, so a link from Jules can either navigate or set the
        // create-form request shown below.
        state.jules.navigateListener = { link -> openLink(auth, state, ctx, julesCreate, link) }
        onDispose { state.jules.navigateListener = null }
    }

    // Question de Jules sur un mail : consommée une seule fois, avec une session ayant accès à Jules.
    val mailRequest by JulesMailBus.requests.collectAsState()
    // Re-runs when the session changes as well as when a new request arrives.
    LaunchedEffect(mailRequest, auth.session) {
        if (mailRequest == null) return@LaunchedEffect
        // take() runs before the session and access checks, so a request present while signed out
        // or without Jules access is consumed and not kept for later.
        val req = JulesMailBus.take() ?: return@LaunchedEffect
        val session = auth.session ?: return@LaunchedEffect
        if (!auth.canUseJules) return@LaunchedEffect
        val repo = AssistantRepository(session)
        // Persistence is attached for the repository's session id before the question is asked,
        // and the sheet opens on the chat tab so the answer is visible.
        state.jules.attachPersistence(ctx, repo.sessionId)
        state.tab = "ai"
        state.open = true
        state.jules.askAboutMail(scope, repo, req.mail, req.prompt) { e -> julesErrorText(e, auth.errorText(e)) }
    }

    // Conversations effacées : on réinitialise la conversation locale.
    val erased = JulesMemoryEvents.conversationsErased
    LaunchedEffect(erased) {
        // erasedSeen lives in the shared state, so the local reset happens once per new erase
        // value, not on each recomposition or reopening of the sheet.
        if (erased != state.erasedSeen) {
            state.erasedSeen = erased
            state.jules.reset()
        }
    }

    // Mail libéré : on retire son focus de la conversation.
    val releasedMail by JulesMailBus.released.collectAsState()
    LaunchedEffect(releasedMail) {
        val uuid = releasedMail ?: return@LaunchedEffect
        // The focus is removed from the conversation first, and then releaseHandled acknowledges
        // the uuid on the bus.
        state.jules.releaseMailFocus(uuid)
        JulesMailBus.releaseHandled(uuid)
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Values are in pixels from here on. With density 2, fabSize is 108 and outerMargin 28, so
        // on a 1080 × 2000 parent the left edge ranges over 28..944 and the top over 28..1864.
        val fabSize = with(density) { FAB_SIZE.toPx() }
        val outerMargin = with(density) { FAB_MARGIN.toPx() }
        val parentW = constraints.maxWidth.toFloat()
        val parentH = constraints.maxHeight.toFloat()
        // Zone de placement bornée par la marge ; les bornes max ne passent jamais sous les bornes min.
        val minLeft = outerMargin
        // coerceAtLeast keeps each range non-empty when the parent is smaller than the button plus
        // its margins. coerceIn below would throw on a maximum under its minimum.
        val maxLeft = (parentW - fabSize - outerMargin).coerceAtLeast(minLeft)
        val contentTop = outerMargin
        val contentBottom = (parentH - fabSize - outerMargin).coerceAtLeast(contentTop)

        // Position initiale : X mémorisé ramené au bord le plus proche (bord droit par défaut).
        var offset by remember(parentW, parentH) {
            // Keyed on the parent size, so a rotation or resize rebuilds the offset from
            // preferences. A position shown but not yet persisted is lost at that point.
            val fabPrefs = fabPrefs(ctx)
            val storedX = fabPrefs.getFloat(KEY_FAB_X, -1f)
            // La valeur enregistrée est la distance au-dessus du bord bas.
            val storedBottomOffset = fabPrefs.getFloat(KEY_FAB_Y, -1f)
            // -1 marks a missing value and places the button on the right. Otherwise the stored x
            // is snapped by its centre: storedX 300 with fabSize 108 has its centre at 354, which
            // is under 540, half of 1080, so the button goes to the left edge 28.
            val edgeAware = when {
                storedX < 0f -> maxLeft
                (storedX + fabSize / 2f) < parentW / 2f -> minLeft
                else -> maxLeft
            }
            // With no stored value the top is contentBottom - fabSize - outerMargin, e.g. 1864 -
            // 108 - 28 = 1728. A stored bottom gap of 164 gives 2000 - 164 - 108 = 1728 again.
            // Either result is clamped to contentTop..contentBottom.
            val stable = (
                if (storedBottomOffset < 0f) contentBottom - fabSize - outerMargin
                else parentH - storedBottomOffset - fabSize
                )
                .coerceIn(contentTop, contentBottom)
            mutableStateOf(Offset(edgeAware, stable))
        }

        // Saves x unchanged and y as the gap below the button: offset.y 1728 gives 2000 - 1728 -
        // 108 = 164, which the initial read turns back into 1728.
        fun persist() {
            fabPrefs(ctx).edit()
                .putFloat(KEY_FAB_X, offset.x)
                .putFloat(KEY_FAB_Y, parentH - offset.y - fabSize)
                .apply()
        }

        // The lambda form of offset reads the position during placement, so a drag only needs a
        // new layout pass, not a recomposition. A tap opens the chat tab and sets listenOnOpen
        // only when Jules is usable, and search otherwise. A long press always opens search and
        // leaves listenOnOpen as it was.
        Box(
            Modifier
                .offset { IntOffset(offset.x.roundToInt(), offset.y.roundToInt()) }
                .size(FAB_SIZE)
                .shadow(elevation = 10.dp, shape = CircleShape, ambientColor = primary, spotColor = primary)
                .clip(CircleShape)
                .background(primary)
                // Liseré clair autour de la bulle.
                .border(1.dp, Color.White.copy(alpha = 0.35f), CircleShape)
                // Glisser déplace la bulle ; au relâchement elle rejoint le bord le plus proche et sa position
                // est enregistrée.
                .pointerInput(parentW, parentH) {
                    // Keyed on the parent size, so the gesture handler restarts with the new
                    // bounds after a resize instead of clamping to the old ones. On release, x
                    // snaps to the edge nearer the button's centre and y is clamped again before
                    // persist() saves both.
                    detectDragGestures(
                        onDragEnd = {
                            offset = Offset(
                                if (offset.x + fabSize / 2f < parentW / 2f) minLeft else maxLeft,
                                offset.y.coerceIn(contentTop, contentBottom),
                            )
                            persist()
                        },
                    ) { change, drag ->
                        change.consume()
                        // Each delta is consumed and clamped, so the button never leaves the
                        // margins during a drag and the drag does not reach handlers beneath it.
                        offset = Offset(
                            (offset.x + drag.x).coerceIn(minLeft, maxLeft),
                            (offset.y + drag.y).coerceIn(contentTop, contentBottom),
                        )
                    }
                }
                // Tap = ouvre l'assistant (onglet IA avec écoute si Jules est accessible, sinon la recherche).
                // Appui long = ouvre la recherche.
                .combinedClickable(
                    onClickLabel = if (auth.canUseJules) "Parler à Jules" else "Rechercher",
                    onLongClickLabel = "Rechercher",
                    onLongClick = {
                        state.tab = "search"
                        state.open = true
                    },
                    onClick = {
                        state.tab = if (auth.canUseJules) "ai" else "search"
                        state.listenOnOpen = auth.canUseJules
                        state.open = true
                    },
                )
                .semantics {
                    contentDescription =
                        if (auth.canUseJules) "Jules (appui long : recherche)" else "Recherche"
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.AutoAwesome, null, Modifier.size(24.dp), tint = Color.White)
        }

    }

    // Assistant ouvert = modal PAR-DESSUS (état [open]) ; onglets Jules/Modules + conversation conservés.
    if (state.open) {
        // Closing also clears listenOnOpen and blockLoaded. The next opening then reloads the
        // Jules block and does not inherit a pending listen request.
        val close = remember(state) {
            { state.open = false; state.listenOnOpen = false; state.blockLoaded = false }
        }
        // Uses the same openLink call as the navigation listener, so links tapped in the sheet and
        // links pushed by Jules take the same path.
        val navigateJules = remember(auth, state, ctx) {
            { link: JulesLink -> openLink(auth, state, ctx, julesCreate, link) }
        }
        AssistantSheet(
            state,
            nav,
            screenContext,
            aiAvailable = auth.canUseJules,
            scope = scope,
            onDismiss = close,
            onOpenLink = navigateJules,
        )
    }

    // Formulaire de création demandé par Jules, prérempli, affiché au-dessus de la shell.
    julesCreate.value?.let { req ->
        val onDismiss = remember { { julesCreate.value = null } }
        // onDismiss is remembered without keys because it only resets julesCreate, which is itself
        // remembered. Each onCreated below is rebuilt only when nav changes, and it passes
        // onDismiss and nav to the matching open helper.
        when (val f = req.form) {
            is JulesCreateForm.Document -> {
                val onCreated = remember(nav) {
                    { doc: DocDetail -> openCreatedDocument(onDismiss, nav, doc) }
                }
                DocumentCreateSheet(
                    initialType = f.type,
                    onDismiss = onDismiss,
                    onCreated = onCreated,
                    julesPrefill = req.prefill,
                    julesNote = req.note,
                )
            }
            JulesCreateForm.Intervention -> {
                val onCreated = remember(nav) {
                    { i: InterventionDetail -> openCreatedIntervention(onDismiss, nav, i) }
                }
                InterventionCreateSheet(
                    onDismiss = onDismiss,
                    onCreated = onCreated,
                    julesPrefill = req.prefill,
                    julesNote = req.note,
                )
            }
            JulesCreateForm.Ticket -> {
                val onCreated = remember(nav) {
                    { t: TicketCreated -> openCreatedTicket(onDismiss, nav, t) }
                }
                TicketNewSheet(
                    onDismiss = onDismiss,
                    onCreated = onCreated,
                    julesPrefill = req.prefill,
                    julesNote = req.note,
                )
            }
        }
    }

}

/** Clés SharedPreferences de la position du FAB, en pixels. */
private const val KEY_FAB_X = "assistant.fab.x"
/**
 * Stores the gap between the button's bottom edge and the parent's bottom, not the top offset, so
 * the button keeps its distance from the bottom when the parent height changes.
 */
private const val KEY_FAB_Y = "assistant.fab.y"

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun AssistantSheet(
    state: AssistantState,
    nav: NavController,
    screenContext: AiScreenContext?,
    aiAvailable: Boolean,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    onOpenLink: (JulesLink) -> Unit
) {
    val auth = LocalAuthStore.current
    // Null without a session. Search then fetches nothing, and the chat tab skips loading and
    // disables its inputs.
    val repo = remember(auth.session) { auth.session?.let { AssistantRepository(it) } }
    // Passed as skipPartiallyExpanded. The sheet leaves composition whenever the assistant is
    // closed, so each opening creates a new state: it opens full height on the search tab and
    // allows the partially expanded state on the Jules tab.
    val sheetState = rememberModalBottomSheetState(state.tab != "ai")
    // With a single tab, the segmented control is replaced by a spacer. The check below runs
    // during composition: if Jules access was lost while "ai" was selected, the tab falls back to
    // search so the chat never shows.
    val tabs = if (aiAvailable) listOf("search" to "Recherche", "ai" to "Jules") else listOf("search" to "Recherche")

    // Ne reste jamais collé sur un onglet masqué.
    if (!aiAvailable && state.tab == "ai") state.tab = "search"
    KrmModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = KrmTheme.pageBackground) {
        Column(
            Modifier.fillMaxWidth().fillMaxHeight().imePadding().navigationBarsPadding(),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            // En-tête léger : "Jules" brandé + NOM DE LA PAGE (panneau flottant).
            Row(
                Modifier.fillMaxWidth().padding(horizontal = KrmTheme.spacing),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Icon(Icons.Filled.AutoAwesome, null, tint = krmPrimary, modifier = Modifier.size(20.dp))
                Text("Jules", Modifier.weight(1f), style = KrmTheme.headingFont, color = KrmTheme.Gray.g900)
                // Sans mail focalisé, rappelle la page courante.
                if (state.jules.mailFocus == null && screenContext != null) {
                    Text(
                        screenContext.aboutLabel,
                        style = KrmTheme.captionFont,
                        color = KrmTheme.Gray.g500,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // Sélecteur de mode : glissière native au-dessus de l'interface d'échange.
            if (tabs.size > 1) KrmSegmented(tabs, state.tab, Modifier.padding(horizontal = KrmTheme.spacing, vertical = 10.dp), { state.tab = it })
            else Spacer(Modifier.height(8.dp))
            // Any tab value other than "ai" shows search. The instruction callback closes the
            // sheet and wraps navigate in runCatching, which absorbs the IllegalArgumentException
            // NavController throws for a route missing from the graph. The mail-draft callback
            // closes the sheet and then runs assistantSheetAction in the shell's scope, which
            // outlives the sheet.
            when (state.tab) {
                "ai" -> AssistantChatTab(
                    state, repo, screenContext, scope, onOpenLink,
                    onGiveInstruction = { onDismiss(); runCatching { nav.navigate("jules_instruction_new/mine") } },
                    onMailDraft = { uuid -> onDismiss(); scope.launch { assistantSheetAction(uuid, nav) } }
                )
                else -> AssistantSearchTab(state, repo, nav, onDismiss)
            }
        }
    }
}

/**
 * Modules without a dedicated icon, and results with no module, fall back to the search icon.
 */
fun iconFor(r: SearchResult): ImageVector = when (r.module) {
    "affaires" -> Icons.Filled.Construction
    "customers" -> Icons.Filled.Business
    "tickets" -> Icons.Filled.SupportAgent
    "documents" -> Icons.Filled.Description
    "projects" -> Icons.Filled.Folder
    else -> Icons.Filled.Search
}

@Composable
internal fun AssistantSearchTab(
    state: AssistantState,
    repo: AssistantRepository?,
    nav: NavController,
    onDismiss: () -> Unit,
) {
    val t = KrmTheme
    val store = LocalAuthStore.current

    // Recherche debouncée, dès 2 caractères.
    LaunchedEffect(state.query, repo) {
        val q = state.query.trim()
        // Below two trimmed characters, the results, the error and the spinner are cleared at once
        // without waiting; " a " counts as one character.
        if (q.length < 2) {
            state.results = emptyList()
            state.searchError = null
            state.searching = false
            return@LaunchedEffect
        }
        delay(store.runtime.searchDebounce)
        // Checked after the delay. With no repository nothing is fetched and the flags keep their
        // previous values.
        val r = repo ?: return@LaunchedEffect
        state.searching = true
        try {
            // A null results field is treated as an empty list.
            state.results = r.search(q).results ?: emptyList()
            state.searchError = null
        } catch (e: CancellationException) {
            // Rethrown so that a search cancelled by a new keystroke or by leaving the tab is not
            // shown as an error banner.
            throw e
        } catch (e: Exception) {
            // Previous results are kept on failure, so the banner appears above the last
            // successful list.
            state.searchError = store.errorText(e)
        }
        state.searching = false
    }

    Column(Modifier.fillMaxSize()) {
        KrmSearchBar(
            query = state.query,
            onQueryChange = { state.query = it },
            modifier = Modifier.padding(horizontal = t.spacing).padding(bottom = 8.dp),
            placeholder = "Affaire, client, document, ticket…",
        )

        // Erreur DANS l'assistant.
        state.searchError?.let {
            KrmErrorBanner(it, Modifier.padding(horizontal = t.spacing).padding(bottom = 8.dp))
        }

        val grouped = remember(state.results) {
            // Groups by type, then module, then the literal "Résultats". groupBy keeps
            // first-appearance order, and each group name appears once, which keeps the item keys
            // below unique.
            state.results.groupBy { it.type ?: it.module ?: "Résultats" }
        }

        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
            when {
                // At most one status row is shown. The no-results text also shows during the
                // debounce delay when the list is still empty. While a new search runs with old
                // results present, the old groups stay visible without a spinner.
                state.query.trim().length < 2 -> item { AssistantHint() }
                state.searching && state.results.isEmpty() -> item { AssistantSearching() }
                state.results.isEmpty() -> item { assistantSearchNoResults(state) }
            }

            grouped.forEach { (type, items) ->
                item(key = "h-$type") { assistantSearchHeader(type, items) }
                item(key = "c-$type") { assistantSearchCards(items, onDismiss, nav) }
            }
        }
    }
}

/** Invitation affichée tant que la saisie fait moins de 2 caractères. */
@Composable
internal fun AssistantHint() {
    Text(
        "Tapez au moins 2 caractères pour chercher dans les affaires, clients, documents et tickets.",
        Modifier.fillMaxWidth().padding(horizontal = KrmTheme.spacing, vertical = 24.dp),
        color = KrmTheme.Gray.g500,
        style = KrmTheme.captionFont,
    )
}

@Composable
internal fun AssistantSearching() {
    KrmLoading(message = "Recherche…")
}

@Composable
internal fun assistantSearchNoResults(state: AssistantState) {
    // Shows the trimmed query, the same text the search effect used.
    Text(
        "Aucun résultat pour « ${state.query.trim()} ».",
        Modifier.fillMaxWidth().padding(horizontal = KrmTheme.spacing, vertical = 24.dp),
        color = KrmTheme.Gray.g500,
        style = KrmTheme.captionFont,
    )
}

/** En-tête d'un groupe de résultats, avec son nombre. */
@Composable
internal fun assistantSearchHeader(type: String, items: List<SearchResult>) {
    // The trailing value is the number of results in the group.
    KrmSectionLabel(type, trailing = items.size.toString())
}

/** Les résultats d'un groupe dans une carte ; seuls les modules visibles s'ouvrent. */
@Composable
internal fun assistantSearchCards(items: List<SearchResult>, onDismiss: () -> Unit, nav: NavController) {
    val store = LocalAuthStore.current
    // The set of visible module ids is recomputed only when store.modules changes, and it is
    // passed to the result rows.
    val visible = remember(store.modules) { ModuleRegistry.visible(store).map { it.id }.toSet() }
    KrmCard(Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 12.dp), padding = 0.dp) {
        // The composable lambda returned by AssistantSearchResults is invoked with this content
        // block's receiver.
        AssistantSearchResults(items, onDismiss, nav, visible)(this)
    }
}

@Composable
internal fun AssistantChatTab(
  state: AssistantState,
  repo: AssistantRepository?,
  screenContext: AiScreenContext?,
  scope: CoroutineScope,
  onOpenLink: (JulesLink) -> Unit,
  onGiveInstruction: () -> Unit,
  onMailDraft: (String) -> Unit,
) {
  val store = LocalAuthStore.current
  val context = LocalContext.current
  val uiScope = rememberCoroutineScope()
  val primary = krmPrimary
  val listState = rememberLazyListState()
  var input by remember { mutableStateOf("") }
  val jules = state.jules

  // Résolveur d'erreurs lisible, partagé par l'envoi, la voix, l'historique et l'annulation.
  val errorText: (Throwable) -> String = { e -> julesErrorText(e, store.errorText(e)) }

  // Câblage du discarder + restauration de la conversation de la session.
  LaunchedEffect(repo) {
    // With no repository nothing is wired, so discards and restore wait until a session exists.
    // Persistence is attached for the session id before restore runs.
    if (repo == null) return@LaunchedEffect
    // Discards run in the shell's scope, not uiScope, so closing the sheet and removing this tab
    // does not cancel them.
    jules.discarder = { token -> scope.launch { discard(repo, token) } }
    jules.attachPersistence(context, repo.sessionId)
    jules.restore(repo)
  }

  // Défilement auto vers le dernier message quand le nombre croît OU que le
  // dernier message se met à jour (streaming des réponses/étapes).
  val last = jules.messages.lastOrNull()
  // Example: with no actions or links, a streamed answer growing from 120 to 180 characters
  // changes the key from 120 to 180, which scrolls again although the message count is unchanged.
  val lastKey = (last?.content?.length ?: 0) + (last?.actions?.size ?: 0) + (last?.links?.size ?: 0)
  LaunchedEffect(jules.messages.size, lastKey) {
    if (jules.messages.isNotEmpty()) listState.animateScrollToItem(jules.messages.size - 1)
  }

  // Mode conversation vocale mains-libres : la dictée part comme message, les
  // commandes vocales passent par le dépôt.
  val voiceSession = rememberJulesVoiceSession(
    jules,
    { draft ->
      input = ""
      // The input is cleared before the repository check. With no repository, the lambda returns
      // false and the draft is not sent.
      jules.send(scope, repo ?: return@rememberJulesVoiceSession false, draft, screenContext, errorText)
      true
    },
    { command ->
      if (repo != null) {
        // Voice confirmations pass true as the last argument, unlike the tap confirmation in
        // AssistantMessageRow.
        jules.confirm(scope, repo, command.localId, command.index, errorText, true)
      }
    },
  )
  val voice = voiceSession.voice

  // Charge une seule fois le bloc Jules (suggestions + briefing).
  LaunchedEffect(repo, state.open) {
    // blockLoaded is set before the request, so a key change during the call cannot start a second
    // load. The close callback resets it, so each opening loads the block again.
    if (repo == null || state.blockLoaded) return@LaunchedEffect
    state.blockLoaded = true
    // A failed request leaves the previous blockInfo in place, and that older value is still
    // applied to the voice session.
    val b = runCatching { repo.block() }.getOrNull()
    if (b != null) jules.blockInfo = b
    voiceSession.applyBlock(b ?: jules.blockInfo)
    // Le manifeste d'écrans n'est remplacé que si le bloc en renvoie.
    b?.screens?.takeIf { it.isNotEmpty() }?.let { KrmServedScreens.entries = it }
    val briefing = b?.briefing
    // A non-blank briefing is shown and spoken, using its speak text when present, and it cancels
    // any pending listen request.
    if (briefing != null && briefing.text.isNotBlank()) {
      // Le briefing remplace l'écoute automatique demandée à l'ouverture.
      state.listenOnOpen = false
      jules.showBriefing(briefing)
      voiceSession.sayBriefing(briefing.speak ?: briefing.text)
    } else if (state.listenOnOpen) {
      // Ouverture demandant l'écoute : on démarre le micro tout de suite.
      state.listenOnOpen = false
      // The microphone starts only if it is not already listening and no reply is being sent.
      if (!voice.listening && !jules.sending) voiceSession.micTapped()
    }
  }
  // Reflète l'état de la conversation vocale dans l'état partagé de l'assistant.
  val talkState = voiceSession.talkState
  // Mirrors the talk state into the shared state as a boolean that is true for every state other
  // than OFF.
  LaunchedEffect(talkState) { state.talkActive = voiceSession.talkState != JulesTalkState.OFF }

  var showJournal by remember { mutableStateOf(false) }
  // Holds the id of the action awaiting undo confirmation. The journal and the message rows both
  // set it, and the dialog shows while it is non-null. Confirming clears it before calling undo,
  // so the dialog closes at once; without a repository nothing is undone.
  var undoAsk by remember { mutableStateOf<Long?>(null) }

  // Confirmation d'annulation d'une action Jules.
  undoAsk?.let { lid ->
    AlertDialog(
      onDismissRequest = { undoAsk = null },
      confirmButton = {
        TextButton(onClick = {
          undoAsk = null
          repo?.let { jules.undo(scope, it, lid, errorText) }
        }) { Text(jules.text("undo_confirm_button")) }
      },
      dismissButton = {
        TextButton(onClick = { undoAsk = null }) { Text(jules.text("undo_keep_button")) }
      },
      title = { Text(jules.text("undo_confirm_title"), style = KrmTheme.font(16, FontWeight.Bold)) },
      text = { Text(jules.text("undo_confirm_message"), style = KrmTheme.bodyFont) },
    )
  }

  // Journal des actions Jules.
  var journal by remember { mutableStateOf<List<JulesJournalItemDto>>(emptyList()) }
  var journalLoading by remember { mutableStateOf(false) }
  // tick serves only as a remember key for the block state.
  var tick by remember { mutableStateOf(0) }
  // À l'expiration de l'état « fait », le tic force un nouveau calcul de l'état du bloc.
  LaunchedEffect(jules.doneAt) {
    if (jules.doneAt != null) {
      // Example: doneSeconds 5 waits 5050 ms, and the extra 50 ms puts the tick just past the end
      // of the done window. A new doneAt cancels the wait and starts it over.
      delay(jules.doneSeconds * 1000L + 50)
      tick++
    }
  }

  // Historique des conversations.
  var showHistory by remember { mutableStateOf(false) }
  var history by remember { mutableStateOf<List<AiConversationDto>>(emptyList()) }
  var historyLoading by remember { mutableStateOf(false) }
  var historyError by remember { mutableStateOf<String?>(null) }

  fun openJournal() {
    showJournal = true
    // Journal failures are ignored and the previously loaded list stays. The dialog opens before
    // the request finishes.
    if (repo != null) uiScope.launch {
      journalLoading = true
      val loaded = runCatching { repo.journal() }.getOrNull()
      if (loaded != null) journal = loaded.items.orEmpty()
      journalLoading = false
    }
  }

  fun openHistory() {
    showHistory = true
    if (repo != null) uiScope.launch {
      // The previous error is cleared before loading, and a failure is shown in the dialog through
      // errorText.
      historyError = null
      historyLoading = true
      runCatching { repo.conversations() }
        .onSuccess { history = it.items.orEmpty() }
        .onFailure { historyError = errorText(it) }
      historyLoading = false
    }
  }

  // The fetched conversation is not used; jules.resume gets the list entry. The dialog closes
  // on success and stays open with the error on failure.
  fun resume(conversation: AiConversationDto) {
    uiScope.launch {
      historyLoading = true
      // Messages are fetched by conversation id and loaded with that id. With no repository the
      // call yields null, and the conversation is loaded with an empty message list.
      runCatching { repo?.messages(conversation.id) }
        .onSuccess { jules.load(conversation.id, it?.items.orEmpty()); showHistory = false }
        .onFailure { historyError = errorText(it) }
      historyLoading = false
    }
  }

  fun send() {
    // Ignored while a reply is pending. The input is cleared before the repository check, so with
    // no repository the typed text is dropped.
    if (jules.sending) return
    val text = input.trim()
    if (text.isEmpty()) return
    input = ""
    jules.send(scope, repo ?: return, text, screenContext, errorText)
  }

  Column(Modifier.fillMaxSize()) {
    // État du bloc, recalculé à chaque tic et à chaque changement d'écoute, d'envoi ou de message.
    val block = remember(tick, voice.listening, jules.sending, jules.messages.size, jules.messages.lastOrNull(), jules.doneAt) {
      // The keys include the last message object and doneAt, so a streamed update, a new message
      // or the end of the done window all recompute the label and colour.
      jules.blockState(voice.listening)
    }

    // Mode conversation vocale : état évident + partiel live + bouton Stop.
    val talk = voiceSession.talkState
    if (talk != JulesTalkState.OFF) {
      // Maps talk states to block colours; any other non-OFF state uses the unavailable colour.
      val talkColor = when (talk) {
        JulesTalkState.LISTENING -> JulesBlockState.LISTENING
        JulesTalkState.THINKING -> JulesBlockState.THINKING
        JulesTalkState.SPEAKING -> JulesBlockState.ANSWERING
        else -> JulesBlockState.UNAVAILABLE
      }
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .padding(horizontal = KrmTheme.spacing)
          .padding(bottom = 6.dp)
          .clip(RoundedCornerShape(12.dp))
          .background(Color(talkColor.argb).copy(alpha = 0.12f))
          .padding(horizontal = 10.dp, vertical = 8.dp)
          .semantics(mergeDescendants = true) {
            contentDescription = voiceSession.voiceText(JulesTalkTexts.stateKey(talk))
          },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
      ) {
        // La pastille suit le niveau du micro pendant l'écoute.
        val s = if (talk == JulesTalkState.LISTENING) voice.level * 0.35f + 1f else 1f
        // The dot scales with the microphone level only while listening: a level of 1 gives 1.35,
        // and every other state keeps it at 1.
        Box(
          Modifier
            .size(14.dp)
            .graphicsLayer {
              scaleX = s; scaleY = s
            }
            .clip(CircleShape)
            .background(Color(talkColor.argb)),
        )
        Column(Modifier.weight(1f)) {
          Text(voiceSession.voiceText(JulesTalkTexts.stateKey(talk)), color = KrmTheme.Gray.g900, style = KrmTheme.font(14, FontWeight.Bold))
          // The live partial shows only while listening and non-blank. While thinking, the current
          // step label shows instead, if there is one.
          if (talk == JulesTalkState.LISTENING && voice.partial.isNotBlank()) {
            Text(voice.partial, color = KrmTheme.Gray.g600, maxLines = 2, overflow = TextOverflow.Ellipsis, style = KrmTheme.captionFont)
          } else if (talk == JulesTalkState.THINKING) {
            jules.currentStep?.let { Text(it, color = KrmTheme.Gray.g500, maxLines = 1, overflow = TextOverflow.Ellipsis, style = KrmTheme.captionFont) }
          }
        }
        KrmChip(voiceSession.voiceText("stop_button"), selected = true, onClick = { voiceSession.stopConversation() })
      }
    }
    Row(
      Modifier
        .fillMaxWidth()
        .padding(horizontal = KrmTheme.spacing)
        .padding(bottom = 6.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Box(
        Modifier
          .size(12.dp)
          .clip(CircleShape)
          .background(Color(block.argb)),
      )
      Column(Modifier.weight(1f)) {
        Text(block.label, color = KrmTheme.Gray.g900, style = KrmTheme.font(13.5, FontWeight.Bold))
        // Libellé d'étape en réflexion, sinon l'astuce idle.
        val sub = when (block) {
          // The subtitle exists only for the thinking and idle states; other states show the label
          // alone.
          JulesBlockState.THINKING -> jules.currentStep
          JulesBlockState.IDLE -> jules.text("hint_idle")
          else -> null
        }
        sub?.let { Text(it, color = KrmTheme.Gray.g500, maxLines = 1, overflow = TextOverflow.Ellipsis, style = KrmTheme.captionFont) }
      }
      // Example: doneTodayCount 3 appends " (3)" to the journal title, while 0 or a missing block
      // adds nothing.
      val done = jules.blockInfo?.doneTodayCount ?: 0
      KrmChip(
        "${jules.text("journal_title")}${if (done > 0) " ($done)" else ""}",
        selected = false,
        onClick = { openJournal() },
      )
    }

    if (showJournal) {
      AlertDialog(
        onDismissRequest = { showJournal = false },
        confirmButton = {
          TextButton(onClick = { showJournal = false }) { Text(jules.text("close_button")) }
        },
        title = { Text(jules.text("journal_title"), style = KrmTheme.font(16, FontWeight.Bold)) },
        text = {
          Column(
            Modifier
              .heightIn(max = 420.dp)
              .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
          ) {
            // The spinner shows only while nothing is listed, and the empty text only after
            // loading ends, so a reload keeps the previous items visible.
            if (journalLoading && journal.isEmpty()) KrmLoading()
            if (!journalLoading && journal.isEmpty()) {
              Text(
                jules.text("journal_empty"),
                color = KrmTheme.Gray.g500,
                style = KrmTheme.captionFont,
              )
            }
            journal.forEach { item ->
              Row(
                Modifier
                  .fillMaxWidth()
                  .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
              ) {
                val time = JulesBlockLogic.timeLabel(item.at)
                Text(time, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                Column(Modifier.weight(1f)) {
                  Text(
                    item.label,
                    style = KrmTheme.font(13.5, FontWeight.SemiBold),
                    color = if (item.isUndone) KrmTheme.Gray.g500 else KrmTheme.Gray.g900,
                  )
                  item.summary?.takeIf(String::isNotBlank)?.let {
                    Text(
                      it,
                      color = KrmTheme.Gray.g600,
                      maxLines = 3,
                      overflow = TextOverflow.Ellipsis,
                      style = KrmTheme.captionFont,
                    )
                  }
                  if (item.isUndone) {
                    Text(
                      item.undoMessage ?: jules.text("undone"),
                      color = KrmTheme.Gray.g500,
                      style = KrmTheme.captionFont,
                    )
                  }
                  // « Ouvrir » (lien d'origine) et « Annuler » (avec confirmation).
                  Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                  ) {
                    // Open closes the journal and then hands onOpenLink a JulesLink labelled with
                    // the open-button text.
                    item.open?.url?.takeIf(String::isNotBlank)?.let { openUrl ->
                      KrmChip(jules.text("open_button"), selected = false, onClick = {
                        showJournal = false
                        onOpenLink(JulesLink(jules.text("open_button"), openUrl))
                      })
                    }
                    // Undo closes the journal and sets undoAsk, so the confirmation dialog appears
                    // instead of an immediate undo.
                    if (item.undoable) {
                      KrmChip(jules.text("undo_button"), selected = false, onClick = {
                        showJournal = false
                        undoAsk = item.id
                      })
                    }
                  }
                }
              }
              KrmDivider()
            }
          }
        },
      )
    }

    // Historique + nouvelle conversation + réglage de lecture à voix haute.
    Row(
      Modifier
        .fillMaxWidth()
        .padding(horizontal = KrmTheme.spacing)
        .padding(bottom = 6.dp),
      verticalAlignment = Alignment.Top,
      horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
      KrmChip("Historique", selected = false, onClick = { openHistory() })
      // « Nouvelle conversation » n'est proposé qu'avec une conversation en cours.
      if (jules.conversationId != null || jules.messages.isNotEmpty()) {
        // Offered once a conversation id exists or any message is present. Starting a new
        // conversation first stops any speech.
        KrmChip("Nouvelle conversation", selected = false, onClick = {
          voiceSession.stopSpeaking(); jules.startNew()
        })
      }
      Spacer(Modifier.weight(1f))
      // « Stop » seulement pendant la lecture hors conversation vocale ; sinon le
      // menu des modes de lecture à voix haute.
      if (voice.speaking && voiceSession.talkState == JulesTalkState.OFF) {
        // Stop is shown only for reading aloud outside a voice conversation; during one, the talk
        // row's own stop chip applies.
        KrmChip("Stop", selected = true, onClick = { voiceSession.stopSpeaking() })
      } else {
        Box {
          var readAloudMenu by remember { mutableStateOf(false) }
          val mode = voiceSession.readAloud
          val modeLabel = when (mode) {
            JulesReadAloud.VOICE -> "quand je parle"
            JulesReadAloud.ALWAYS -> "toujours"
            JulesReadAloud.NEVER -> "jamais"
          }
          KrmChip("Voix : $modeLabel", selected = mode != JulesReadAloud.NEVER, onClick = { readAloudMenu = true })
          DropdownMenu(
            expanded = readAloudMenu,
            onDismissRequest = { readAloudMenu = false },
            containerColor = KrmTheme.cardBackground,
          ) {
            Text(
              "Lire les réponses à voix haute",
              Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
              color = KrmTheme.Gray.g500,
              style = KrmTheme.captionFont,
            )
            // One item per JulesReadAloud entry, labelled with its enum name. Picking an item
            // closes the menu and passes the option to the voice session.
            JulesReadAloud.entries.forEach { option ->
              val selected = option == mode
              DropdownMenuItem(
                text = { Text(option.name, color = if (selected) primary else KrmTheme.Gray.g900) },
                onClick = { readAloudMenu = false; voiceSession.updateReadAloud(option) },
              )
            }
          }
        }
      }
    }

    // Démarrage de la conversation vocale + consigne manuelle.
    Row(
      Modifier
        .fillMaxWidth()
        .horizontalScroll(rememberScrollState())
        .padding(horizontal = KrmTheme.spacing)
        .padding(bottom = 6.dp),
      horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
      // The start chip needs no running voice conversation, voice enabled in the session config,
      // and a repository.
      if (voiceSession.talkState == JulesTalkState.OFF && voiceSession.config.enabled && repo != null) {
        KrmChip(voiceSession.voiceText("start_button"), selected = false, onClick = { voiceSession.startConversation() })
      }
      // Falls back to a fixed label when the text lookup is blank. The voice conversation is
      // stopped before leaving for the instruction screen.
      val instructionLabel = jules.text("give_instruction").ifBlank { "Donner une consigne" }
      KrmChip(instructionLabel, selected = false, onClick = {
        voiceSession.stopConversation()
        onGiveInstruction()
      })
    }

    if (showHistory) {
      AlertDialog(
        onDismissRequest = { showHistory = false },
        confirmButton = {
          TextButton(onClick = { showHistory = false }) { Text("Fermer") }
        },
        title = { Text("Historique") },
        text = {
          Column(
            Modifier
              .heightIn(max = 420.dp)
              .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(2.dp),
          ) {
            // The error banner comes first. The spinner shows only while loading with an empty
            // list, and the empty text only when not loading and with no error.
            historyError?.let { KrmErrorBanner(it) }
            if (historyLoading && history.isEmpty()) KrmLoading()
            if (!historyLoading && history.isEmpty() && historyError == null) {
              Text("Aucune conversation.", color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
            }
            // Rows are disabled while a load or resume runs, so a second tap cannot start a
            // parallel resume.
            history.forEach { conversation ->
              Column(
                Modifier
                  .fillMaxWidth()
                  .clickable(enabled = !historyLoading) { resume(conversation) }
                  .padding(vertical = 8.dp),
              ) {
                // Titre du serveur, sinon « Conversation #id ».
                val title = conversation.title?.takeIf(String::isNotBlank)
                  ?: "Conversation #${conversation.id}"
                // The conversation currently loaded is drawn in the primary colour.
                Text(
                  title,
                  style = KrmTheme.font(14, FontWeight.SemiBold),
                  color = if (jules.conversationId == conversation.id) primary else KrmTheme.Gray.g900,
                  maxLines = 2,
                  overflow = TextOverflow.Ellipsis,
                )
                // The timestamp shows only when relativeTime returns a non-blank string.
                conversation.lastMessageAt?.let { relativeTime(it) }?.takeIf(String::isNotBlank)?.let { stamp ->
                  Text(stamp, color = KrmTheme.Gray.g500, maxLines = 1, style = KrmTheme.captionFont)
                }
              }
              KrmDivider()
            }
          }
        },
      )
    }

    // Mail actuellement au centre de la conversation, avec une croix pour l'écarter.
    val focus = jules.mailFocus
    // The cross releases the focus by the mail's uuid; the bus listener above does the same when
    // the mail is released elsewhere.
    if (focus != null) {
      Row(
        Modifier
          .padding(horizontal = KrmTheme.spacing)
          .padding(bottom = 8.dp)
          .clip(RoundedCornerShape(50))
          .background(KrmTheme.info.copy(alpha = 0.1f))
          .padding(start = 10.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
      ) {
        Icon(
          Icons.Filled.Email,
          contentDescription = null,
          modifier = Modifier.size(14.dp),
          tint = KrmTheme.info,
        )
        Text(
          focus.chip,
          Modifier.weight(1f, fill = false),
          color = KrmTheme.info,
          style = KrmTheme.font(12.5, FontWeight.SemiBold),
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
        Box(
          Modifier
            .size(28.dp)
            .clip(CircleShape)
            .clickable { jules.releaseMailFocus(focus.uuid) }
            .semantics { contentDescription = "Ne plus parler de ce mail" },
          contentAlignment = Alignment.Center,
        ) {
          Icon(
            Icons.Filled.Close,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = KrmTheme.info,
          )
        }
      }
    }

    // Conversation errors show above dictation notices and the message list.
    jules.error?.let {
      KrmErrorBanner(it, Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp))
    }

    // Message de la dictée (permission, réseau…), avec l'accès aux réglages si le micro est refusé.
    voice.notice?.let {
      Column(
        Modifier
          .padding(horizontal = KrmTheme.spacing)
          .padding(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
      ) {
        KrmErrorBanner(it)
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
          // The settings chip appears only when the microphone was denied; OK clears the notice.
          if (voiceSession.micDenied) {
            KrmChip("Ouvrir les réglages", selected = false, onClick = { openKrmAppSettings(context) })
          }
          KrmChip("OK", selected = false, onClick = { voice.notice = null })
        }
      }
    }

    LazyColumn(
      modifier = Modifier.fillMaxWidth().weight(1f),
      state = listState,
      contentPadding = PaddingValues(horizontal = KrmTheme.spacing, vertical = 8.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // An empty thread shows the idle hint and the page label instead of messages.
      if (jules.messages.isEmpty()) {
        item {
          JulesEmptyHint(jules, screenContext)
        }
      }
      // Keyed by localId, so streamed updates and insertions keep each row's identity and scroll
      // position.
      items(jules.messages, key = { it.localId }) { m ->
        AssistantMessageRow(m, repo, jules, scope, errorText, onOpenLink, onMailDraft) { undoAsk = it }
      }
    }
    KrmDivider()
    Row(
      Modifier
        .fillMaxWidth()
        .background(KrmTheme.cardBackground)
        .padding(horizontal = KrmTheme.spacing, vertical = 8.dp),
      verticalAlignment = Alignment.Bottom,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // While listening, the field shows the live partial and ignores edits, so text already typed
      // in input is kept for after dictation. The field is disabled during a reply, while
      // listening, or without a repository.
      KrmTextField(
        label = null,
        value = if (voice.listening) voice.partial else input,
        onValueChange = { if (!voice.listening) input = it },
        modifier = Modifier.weight(1f),
        placeholder = if (voice.listening) "J'écoute…" else "Demandez à Jules…",
        capitalization = KeyboardCapitalization.Sentences,
        imeAction = ImeAction.Send,
        singleLine = false,
        minLines = 1,
        onImeAction = { send() },
        enabled = !jules.sending && repo != null && !voice.listening,
      )
      // Micro : appui court = dictée, appui long = conversation vocale mains-libres.
      // Le bouton grossit avec le niveau du micro pendant l'écoute.
      val micScale = if (voice.listening) voice.level * 0.18f + 1f else 1f
      // The button grows with the microphone level while listening: a level of 1 gives 1.18. A
      // long press starts the hands-free conversation. Both gestures are disabled without a
      // repository.
      Box(
        modifier = Modifier
          .size(44.dp)
          .graphicsLayer {
            scaleX = micScale
            scaleY = micScale
          }
          .clip(CircleShape)
          .background(if (voice.listening) KrmTheme.danger else primary.copy(alpha = 0.12f))
          .combinedClickable(
            enabled = repo != null,
            onLongClickLabel = voiceSession.voiceText("start_button"),
            onLongClick = { voiceSession.startConversation() },
            onClick = { voiceSession.micTapped() },
          )
          .semantics {
            contentDescription = if (voice.listening) "Terminer la dictée" else "Parler à Jules"
          },
        contentAlignment = Alignment.Center,
      ) {
        Icon(
          if (voice.listening) Icons.Filled.Stop else Icons.Filled.Mic,
          contentDescription = null,
          modifier = Modifier.size(22.dp),
          tint = if (voice.listening) Color.White else primary,
        )
      }
      // Pendant l'attente, l'envoi devient « stop » : il coupe la voix et la réponse en cours.
      if (jules.sending) {
        // Stops speech first, then the pending reply.
        Box(
          modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(primary)
            .clickable { voiceSession.stopSpeaking(); jules.stop() },
          contentAlignment = Alignment.Center,
        ) {
          Icon(Icons.Filled.Stop, contentDescription = "Arrêter la réponse", modifier = Modifier.size(20.dp), tint = Color.White)
        }
      } else {
        // Au repos : bouton d'envoi, inerte tant que la saisie est vide.
        val hasInput = input.isNotBlank()
        // hasInput uses isNotBlank, which matches the trim check in send(), so whitespace-only
        // input leaves the button inert.
        Box(
          modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(if (hasInput) primary else KrmTheme.Gray.g300)
            .clickable(enabled = hasInput) { send() },
          contentAlignment = Alignment.Center,
        ) {
          Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Envoyer", modifier = Modifier.size(20.dp), tint = Color.White)
        }
      }
    }
  }
}

/** Un message du fil, avec ses actions (confirmer, annuler, défaire) et le dépôt de brouillon de mail. */
@Composable
internal fun AssistantMessageRow(
  m: AssistantMessage,
  repo: AssistantRepository?,
  jules: JulesConversation,
  scope: CoroutineScope,
  errorText: (Throwable) -> String,
  onOpenLink: (JulesLink) -> Unit,
  onMailDraft: (String) -> Unit,
  onUndo: (Long) -> Unit,
) {
  // onConfirm is null without a repository. A put-in-mail result is forwarded only when
  // putInMailReply returns a uuid, and the sheet's onMailDraft then closes the sheet and runs
  // assistantSheetAction.
  ChatBubble(
    m,
    onConfirm = repo?.let { r -> { i: Int -> jules.confirm(scope, r, m.localId, i, errorText) } },
    onCancel = { i -> jules.cancelAction(m.localId, i) },
    onOpenLink = onOpenLink,
    onPutInMail = { jules.putInMailReply(m.localId)?.let(onMailDraft) },
    onUndo = onUndo,
  )
}

/** Fil vide : l'invitation de Jules et la page dont il sera question. */
@Composable
internal fun JulesEmptyHint(jules: JulesConversation, screenContext: AiScreenContext?) {
  Column(
    Modifier.fillMaxWidth().padding(vertical = 24.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    // Uses the same hint_idle text as the idle block subtitle, followed by the page label when a
    // screen context exists.
    Text(jules.text("hint_idle"), color = KrmTheme.Gray.g700, style = KrmTheme.font(15, FontWeight.SemiBold))
    screenContext?.let { Text(it.aboutLabel, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont) }
  }
}
