package com.renmefen.mobile.ui.shell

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
import androidx.compose.ui.unit.dp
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
    val routeContext = remember(backStack, recordTitle) { screenContextOf(backStack)?.withRecordTitle(recordTitle) }
    val screenContext = routeContext.withJulesScreen()
    val julesCreate = remember { mutableStateOf<JulesCreateRequest?>(null) }

    // Branche le dispatcher Jules → écran ; il est retiré au démontage.
    DisposableEffect(state) {
        // On ferme l'assistant avant de relayer la commande, sauf pour une action d'écriture qui ne
        // présente pas d'écran.
        state.jules.screenDispatcher = { d ->
            var show = true
            if (d is JulesScreenDispatch.Action && !d.presents && JulesScreenLogic.isWriteActionKey(d.key)) {
                // A write action that presents no screen runs with the assistant still open, so
                // the conversation stays visible.
                show = false
            }
            if (show) state.open = false
            scope.launch { dispatchScreenAction(show, d, state) }
        }
        // The dispatcher is cleared on dispose, so no command reaches a shell that has left the
        // composition.
        onDispose { state.jules.screenDispatcher = null }
    }

    // Raccourci « ouvrir l'assistant » : chaque nouvelle demande ouvre l'assistant (onglet IA si Jules est
    // accessible), uniquement avec une session.
    val shortcut by JulesShortcut.requests.collectAsState()
    // Starts at the current value, so a request already pending when this is composed is not
    // replayed. Only later changes open the assistant.
    var shortcutSeen by remember { mutableStateOf(shortcut) }
    LaunchedEffect(shortcut) {
        if (shortcut == shortcutSeen) return@LaunchedEffect
        shortcutSeen = shortcut
        // The request is marked as seen before the session check. Without a session it is ignored,
        // not kept for later.
        if (auth.session == null) return@LaunchedEffect
        if (auth.canUseJules) state.tab = "ai"
        state.open = true
    }

    // Liens de navigation émis par Jules.
    DisposableEffect(state) {
        state.jules.navigateListener = { link -> openLink(auth, state, ctx, julesCreate, link) }
        onDispose { state.jules.navigateListener = null }
    }

    // Question de Jules sur un mail : consommée une seule fois, avec une session ayant accès à Jules.
    val mailRequest by JulesMailBus.requests.collectAsState()
    // Keyed on the session too, so a request that arrives before sign-in is looked at again once a
    // session exists.
    LaunchedEffect(mailRequest, auth.session) {
        if (mailRequest == null) return@LaunchedEffect
        // The request is taken before the session and access checks, so without them it is dropped
        // rather than kept.
        val req = JulesMailBus.take() ?: return@LaunchedEffect
        val session = auth.session ?: return@LaunchedEffect
        if (!auth.canUseJules) return@LaunchedEffect
        val repo = AssistantRepository(session)
        // Persistence is attached before the question is asked, so the mail exchange is saved with
        // this session's conversation.
        state.jules.attachPersistence(ctx, repo.sessionId)
        state.tab = "ai"
        state.open = true
        state.jules.askAboutMail(scope, repo, req.mail, req.prompt) { e -> julesErrorText(e, auth.errorText(e)) }
    }

    // Conversations effacées : on réinitialise la conversation locale.
    val erased = JulesMemoryEvents.conversationsErased
    LaunchedEffect(erased) {
        // The last seen value is kept in the shared state, so closing and reopening the modal does
        // not reset the conversation again.
        if (erased != state.erasedSeen) {
            state.erasedSeen = erased
            state.jules.reset()
        }
    }

    // Mail libéré : on retire son focus de la conversation.
    val releasedMail by JulesMailBus.released.collectAsState()
    LaunchedEffect(releasedMail) {
        val uuid = releasedMail ?: return@LaunchedEffect
        state.jules.releaseMailFocus(uuid)
        // The bus is acknowledged only after the focus is removed from the conversation.
        JulesMailBus.releaseHandled(uuid)
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val fabSize = with(density) { FAB_SIZE.toPx() }
        val outerMargin = with(density) { FAB_MARGIN.toPx() }
        val parentW = constraints.maxWidth.toFloat()
        val parentH = constraints.maxHeight.toFloat()
        // Zone de placement bornée par la marge ; les bornes max ne passent jamais sous les bornes min.
        val minLeft = outerMargin
        // Without this floor, a parent narrower than the bubble plus both margins would make max
        // smaller than min, and `coerceIn` would throw.
        val maxLeft = (parentW - fabSize - outerMargin).coerceAtLeast(minLeft)
        val contentTop = outerMargin
        val contentBottom = (parentH - fabSize - outerMargin).coerceAtLeast(contentTop)

        // Position initiale : X mémorisé ramené au bord le plus proche (bord droit par défaut).
        var offset by remember(parentW, parentH) {
            val fabPrefs = fabPrefs(ctx)
            val storedX = fabPrefs.getFloat(KEY_FAB_X, -1f)
            // La valeur enregistrée est la distance au-dessus du bord bas.
            val storedBottomOffset = fabPrefs.getFloat(KEY_FAB_Y, -1f)
            // The bubble goes to the edge nearest its centre. For example, with parentW = 1080 and
            // fabSize = 168, storedX = 300 puts the centre at 384, below 540, so it goes left.
            val edgeAware = when {
                storedX < 0f -> maxLeft
                (storedX + fabSize / 2f) < parentW / 2f -> minLeft
                else -> maxLeft
            }
            // The stored value is the distance above the bottom edge, so the bubble keeps its gap
            // to the bottom when the height changes. For example, with parentH = 2000, fabSize =
            // 168 and a stored value of 300, y = 2000 - 300 - 168 = 1532. A negative stored value
            // means nothing was saved yet.
            val stable = (
                if (storedBottomOffset < 0f) contentBottom - fabSize - outerMargin
                else parentH - storedBottomOffset - fabSize
                )
                .coerceIn(contentTop, contentBottom)
            mutableStateOf(Offset(edgeAware, stable))
        }

        // This is the inverse of the read above. X is saved as is, and Y as parentH - y - fabSize,
        // both in pixels.
        fun persist() {
            fabPrefs(ctx).edit()
                .putFloat(KEY_FAB_X, offset.x)
                .putFloat(KEY_FAB_Y, parentH - offset.y - fabSize)
                .apply()
        }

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
                    // Keyed on the parent size so the gesture lambda sees the current bounds after
                    // a resize.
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
                        // Each drag step is clamped, so the bubble never leaves the placement area
                        // while moving.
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
        // Closing also clears listening and the block-loaded flag, so the next open does not start
        // listening unless it comes from a tap.
        val close = remember(state) {
            { state.open = false; state.listenOnOpen = false; state.blockLoaded = false }
        }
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
private const val KEY_FAB_Y = "assistant.fab.y"
