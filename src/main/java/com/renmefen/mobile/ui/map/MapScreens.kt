/*
 * Shows the map points of the signed-in session as a searchable list and opens a bottom sheet with
 * details for the tapped point. MapListScreen loads marker layers from a MapRepository built from
 * the session. It flattens the layers not switched off into rows, filters the rows by the search
 * text and, once the user asks for the phone position, sorts them by distance. Its load routine is
 * shared by the first launch, pull-to-refresh and the vehicle position refresh. MapPointSheet
 * fetches the point's detail when it opens and reports the user's choice back through callbacks.
 * Each callback clears the selection before navigating to a native screen, a deep link, a browser
 * URL or directions.
 */
package com.renmefen.mobile.ui.map

import android.content.Intent
import android.location.Location
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Directions
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.Emulator
import com.renmefen.mobile.data.GeoFix
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.data.rememberGeoFixProvider
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.shell.ModuleRegistry
import com.renmefen.mobile.ui.shell.deepLinkRoute
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.KrmTheme.Gray
import com.renmefen.mobile.ui.theme.krmPrimary
import com.renmefen.mobile.util.MapsLauncher
import java.util.Locale
import kotlinx.coroutines.launch

/** Montant en euros (format français) ; vide si absent. */
private fun fmtEur(v: Double?): String = v?.let { String.format(Locale.FRANCE, "%,.2f €", it) } ?: ""

/**
 * Any colour string that parseColor rejects yields the fallback instead of throwing, so a
 * malformed layer colour just draws with the primary colour.
 */
private fun hex(c: String, fallback: Color): Color =
    runCatching { Color(android.graphics.Color.parseColor(c)) }.getOrDefault(fallback)

/**
 * Below 1000 m the metres are truncated down to a multiple of ten: 437.8 becomes 43.78, then 43,
 * then "430".
 */
internal fun fmtDistance(m: Float): String =
        if (m < 1000) "${(m / 10).toInt() * 10}" else "".format(Locale.FRANCE, m / 1000f)

/** Route de l'écran natif lié au point, si le module correspondant est visible. */
private fun nativeRoute(m: MapMarker, visible: Set<String>): String? {
    // A null or blank ref means no native route whatever the type. Otherwise the route joins a
    // module path and the ref, only when that module id is visible: refType "vehicle", ref "12"
    // and "fleet" visible give "fleet/12". An unknown refType returns null, so the sheet falls
    // back to the point's web link.
    val ref = m.ref?.takeIf { it.isNotBlank() } ?: return null
    return when (m.refType) {
        "project" -> if ("projects" in visible) "projects/$ref" else null
        "vehicle" -> if ("fleet" in visible) "fleet/$ref" else null
        "customer" -> if ("customers" in visible) "customers/$ref" else null
        else -> null
    }
}

/**
 * All screen state lives in remembered Compose state inside this function, so it resets when the
 * screen leaves composition. Loads and location requests run in the composition's coroutine scope.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapListScreen(nav: NavController) {
    val store = LocalAuthStore.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val primary = krmPrimary
    // Rebuilt only when the session object changes. It is null without a session, in which case
    // load() returns at once and the vehicle button is hidden.
    val repo = remember(store.session) { store.session?.let { MapRepository(it) } }
    val snackbar = remember { SnackbarHostState() }
    var layers by remember { mutableStateOf<List<MapLayer>>(emptyList()) }
    // Holds the ids of layers the user switched off. An empty set shows every layer, including
    // ones that arrive on a later load.
    var hidden by remember { mutableStateOf<Set<String>>(emptySet()) }
    var query by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var selected by remember { mutableStateOf<MapMarker?>(null) }
    var refreshingVehicles by remember { mutableStateOf(false) }
    // Recomputed only when modules, permissions or layout change; nativeRoute uses it to decide
    // which points can open a native screen.
    val visibleIds = remember(store.modules, store.permissions, store.layout) {
        ModuleRegistry.visible(store).map { it.id }.toSet()
    }
    val geo = rememberGeoFixProvider()
    var me by remember { mutableStateOf<GeoFix?>(null) }
    var locating by remember { mutableStateOf(false) }

    // « Près de moi » : la position n'est demandée qu'à l'action de l'utilisateur ; un second appui l'efface.
    fun toggleNearMe() {
        // A tap while a fix is held only clears it, which restores the unsorted list and hides
        // distances. A tap while a request is still running is ignored, so only one location
        // request runs at a time.
        if (me != null) {
            me = null
            return
        }
        if (locating) return
        scope.launch {
            locating = true
            val fix = geo.fix(false)
            // A failed fix shows an error banner and leaves me null; in both cases locating is
            // reset afterwards so the button label returns to normal.
            if (fix == null) {
                error = "Position du t\u00e9l\u00e9phone indisponible (permission refus\u00e9e ou localisation d\u00e9sactiv\u00e9e)."
            } else {
                me = fix
            }
            locating = false
        }
    }

    // Returns null when there is no fix or the marker lacks a coordinate. Otherwise
    // Location.distanceBetween writes the great-circle distance in metres into r[0].
    fun distanceM(m: MapMarker): Float? {
        val here = me ?: return null
        val lat = m.lat ?: return null
        val lng = m.lng ?: return null
        val r = FloatArray(1)
        Location.distanceBetween(here.lat, here.lng, lat, lng, r)
        return r[0]
    }

    suspend fun load() {
        if (repo == null) return
        // The spinner shows only while no layers exist yet, so a refresh keeps the current list on
        // screen. On failure the previous layers are kept and only the error text changes; a null
        // layers field becomes an empty list.
        loading = layers.isEmpty(); error = null
        try {
            layers = repo.layers().layers ?: emptyList()
        } catch (e: Exception) {
            error = store.errorText(e)
        }
        loading = false
    }

    fun refreshVehicles() {
        val r = repo ?: return
        scope.launch {
            refreshingVehicles = true
            try {
                // The snackbar runs in its own coroutine so load() starts without waiting for it.
                // Reloading right after the refresh brings the new vehicle positions into the
                // list. Errors from load() are caught inside load(), so this catch only sees
                // refresh failures.
                val res = r.refreshVehicles()
                scope.launch { showVehicleRefreshSnackbar(snackbar, res) }
                load()
            } catch (e: Exception) {
                error = store.errorText(e)
            }
            refreshingVehicles = false
        }
    }

    // Runs on first composition and again whenever repo is replaced, so a new session reloads the
    // layers.
    LaunchedEffect(repo) { load() }
    val q = query.trim()
    val shownLayers = layers.filter { it.id !in hidden }
    // Rows pair each marker with its layer so the dot can use the layer colour. The search matches
    // title, subtitle or address ignoring case. Markers without coordinates get Float.MAX_VALUE
    // and sort last, and the stable sort keeps layer order among equal distances.
    KrmScaffold(snackbarHostState = snackbar) { padding ->
        // Points des couches affichées, filtrés par la recherche ; triés par distance quand « Près de moi » est actif.
        val rows = shownLayers
            .flatMap { layer -> layer.markers.orEmpty().map { layer to it } }
            .filter { (_, m) ->
                q.isEmpty() || listOfNotNull(m.title, m.subtitle, m.address).any { it.contains(q, ignoreCase = true) }
            }
            .let { list -> if (me != null) list.sortedBy { (_, m) -> distanceM(m) ?: Float.MAX_VALUE } else list }
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                scope.launch {
                    // Only the pull indicator reflects this refresh, because load() shows its own
                    // spinner only when the list is empty.
                    refreshing = true
                    load()
                    refreshing = false
                }
            },
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(KrmTheme.spacing),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        placeholder = { Text("Rechercher") },
                    )
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The label checks the held fix before the pending request, so it reads
                        // "Tous les points" whenever a fix exists.
                        KrmSecondaryButton(
                            text = if (me != null) "Tous les points" else if (locating) "Localisation\u2026" else "Pr\u00e8s de moi",
                            onClick = { toggleNearMe() },
                        )
                        if (repo != null) {
                            KrmSecondaryButton(
                                text = if (refreshingVehicles) "Actualisation\u2026" else "Positions v\u00e9hicules",
                                onClick = { if (!refreshingVehicles) refreshVehicles() },
                            )
                        }
                    }
                }
                item {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Chips list every loaded layer, hidden ones included, keyed by id. A chip
                        // is selected while its layer is shown, and a tap adds or removes the id
                        // from hidden.
                        items(layers, key = { it.id }) { layer ->
                            FilterChip(
                                selected = layer.id !in hidden,
                                onClick = { hidden = if (layer.id in hidden) hidden - layer.id else hidden + layer.id },
                                label = { Text(layer.label ?: layer.id) },
                            )
                        }
                    }
                }
                // The error banner and the spinner sit above the rows, so a failed refresh still
                // shows the last loaded points below the message.
                error?.let { e -> item { KrmErrorBanner(e) } }
                if (loading) item { KrmLoading() }
                items(rows) { (layer, m) ->
                    Row(
                        Modifier.fillMaxWidth().clickable { selected = m }.padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Layer colour when it parses, otherwise the primary colour.
                        Box(Modifier.size(10.dp).background(layer.color?.let { hex(it, primary) } ?: primary, CircleShape))
                        Column(Modifier.weight(1f).padding(start = 10.dp)) {
                            Text(m.title ?: "Point", style = KrmTheme.bodyFont, color = Gray.g900, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            m.address?.let {
                                Text(it, style = KrmTheme.captionFont, color = Gray.g500, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                        // The distance appears only while a fix is held, because distanceM returns
                        // null otherwise.
                        distanceM(m)?.let { Text(fmtDistance(it), style = KrmTheme.captionFont, color = Gray.g500) }
                    }
                }
            }
        }
    }
    // The sheet is shown while a marker is selected. Every callback except directions clears the
    // selection first, and navigate is wrapped in runCatching so a route the graph rejects does
    // not crash.
    selected?.let { m ->
        val target = nativeRoute(m, visibleIds)
        MapPointSheet(
            m, repo, target,
            onDismiss = { selected = null },
            onNavigate = { route ->
                selected = null
                runCatching { nav.navigate(route) }
            },
            onWeb = { url ->
                selected = null
                val route = deepLinkRoute(url)
                val navigated = route != null && runCatching { nav.navigate(route) }.isSuccess
                if (!navigated) {
                    // Reached when the URL has no in-app route or navigating to it failed. A URL
                    // containing "://" is used as is; any other is appended to the session base
                    // URL after Emulator.rewrite, so "x/y" becomes the base followed by "/x/y".
                    val base = store.session?.baseUrl?.let { Emulator.rewrite(it) }?.trimEnd(*charArrayOf()) ?: ""
                    val abs = if (url.contains("://")) url else base + "/" + url.trimStart(*charArrayOf())
                    // runCatching keeps the screen alive when no activity can handle the view
                    // intent.
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(abs))) }
                }
            },
            onDirections = { MapsLauncher.open(context, m.lat, m.lng, m.title, m.address) },
        )
    }
}

/** Fiche d'un point : détail chargé à l'ouverture, itinéraire et lien vers l'écran natif ou la page web. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MapPointSheet(
    m: MapMarker,
    repo: MapRepository?,
    nativeRoute: String?,
    onDismiss: () -> Unit,
    onNavigate: (String) -> Unit,
    onWeb: (String) -> Unit,
    onDirections: () -> Unit,
) {
    val store = LocalAuthStore.current
    // Keyed on the point id, so opening another point resets the detail, the spinner and the
    // error.
    var detail by remember(m.id) { mutableStateOf<MapDetail?>(null) }
    var loading by remember(m.id) { mutableStateOf(true) }
    var err by remember(m.id) { mutableStateOf<String?>(null) }
    // The detail is fetched once per point id, and only when a repository, refType and ref all
    // exist. Otherwise the spinner simply stops with no detail shown. loading is cleared on
    // success, failure and skip alike.
    LaunchedEffect(m.id) {
        val type = m.refType; val ref = m.ref
        if (repo != null && type != null && ref != null) {
            try {
                detail = repo.detail(type, ref)
            } catch (e: Exception) {
                err = store.errorText(e)
            }
        }
        loading = false
    }
    // skipPartiallyExpanded opens the sheet fully rather than at half height.
    KrmModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = KrmTheme.pageBackground,
    ) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding()) {
            Row(Modifier.fillMaxWidth().padding(start = KrmTheme.spacing, end = 8.dp, top = 6.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(m.title ?: "Point", style = KrmTheme.font(17, FontWeight.Bold), color = Gray.g900, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // The subtitle line is hidden when both values are missing or the joined text
                    // is blank.
                    listOfNotNull(m.subtitle, m.address).joinToString("").takeIf { it.isNotBlank() }?.let {
                        Text(it, style = KrmTheme.captionFont, color = Gray.g500, maxLines = 2)
                    }
                }
                IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, contentDescription = "Fermer", tint = Gray.g500) }
            }
            // The body is capped at 560 dp and scrolls beyond that, with the header row kept fixed
            // above it.
            Column(
                    Modifier
                            .fillMaxWidth()
                            .heightIn(max = 560.dp)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = KrmTheme.spacing).padding(bottom = KrmTheme.spacing),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Bouton d'itinéraire dès qu'on a des coordonnées ou une adresse.
                if (MapsLauncher.canOpen(m.lat, m.lng, m.address)) {
                    KrmPrimaryButton(
                            text = "Itin\u00e9raire", icon = Icons.Filled.Directions,
                            onClick = onDirections,
                    )
                }
                // A native route takes precedence. The web button appears only when there is no
                // native route and the point's URL is not blank.
                if (nativeRoute != null) {
                    KrmSecondaryButton(text = "", onClick = { onNavigate(nativeRoute) }, icon = Icons.Filled.ChevronRight)
                } else m.url?.takeIf { it.isNotBlank() }?.let { url ->
                    KrmSecondaryButton(text = "", onClick = { onWeb(url) }, icon = Icons.Filled.OpenInNew)
                }
                err?.let { KrmErrorBanner(it) }
                if (loading) KrmLoading()
                // Fields with blank values are dropped; if none remain, neither the section title
                // nor the card is drawn.
                detail?.let { d ->
                    d.fields?.filter { !it.value.isNullOrBlank() }?.takeIf { it.isNotEmpty() }?.let { fields ->
                        d.sectionTitle?.let { Text(it.uppercase(), style = KrmTheme.labelFont, color = Gray.textMuted) }
                        KrmCard(padding = 12.dp) {
                            Column {
                                fields.forEachIndexed { i, f ->
                                    Row(Modifier.fillMaxWidth().padding(vertical = 7.dp), verticalAlignment = Alignment.Top) {
                                        // Labels take 45% of the row and values 55%.
                                        Text(f.label ?: "", style = KrmTheme.captionFont, color = Gray.g500, modifier = Modifier.weight(0.45f))
                                        Text(f.value ?: "", style = KrmTheme.captionFont.copy(fontWeight = FontWeight.SemiBold), color = Gray.g800, modifier = Modifier.weight(0.55f))
                                    }
                                    // Dividers go between rows only, never after the last one.
                                    if (i < fields.lastIndex) HorizontalDivider(thickness = 0.5.dp, color = Gray.g200)
                                }
                            }
                        }
                    }
                    // Groups without items are skipped. A missing title still draws an empty
                    // header above the card.
                    d.groups?.filter { !it.items.isNullOrEmpty() }?.forEach { g ->
                        Text(g.title.orEmpty().uppercase(), style = KrmTheme.labelFont, color = Gray.textMuted)
                        KrmCard(padding = 0.dp) {
                            Column {
                                g.items.orEmpty().forEachIndexed { i, it ->
                                    Row(Modifier.fillMaxWidth().padding(vertical = 9.dp), verticalAlignment = Alignment.Top) {
                                        Column(Modifier.weight(1f)) {
                                            Text(it.title ?: "", style = KrmTheme.captionFont.copy(fontWeight = FontWeight.SemiBold), color = Gray.g900, maxLines = 1)
                                            // Date, number and tag are joined with a middle dot,
                                            // skipping null parts; the line is hidden when the
                                            // result is blank.
                                            listOfNotNull(it.date, it.number, it.tag).joinToString(" \u00b7 ").takeIf { s -> s.isNotBlank() }?.let { s ->
                                                Text(s, style = KrmTheme.captionFont, color = Gray.g500, maxLines = 1)
                                            }
                                            it.address?.takeIf { a -> a.isNotBlank() }?.let { a ->
                                                Text(a, style = KrmTheme.captionFont, color = Gray.g500, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                            }
                                        }
                                        // Amounts use French formatting with grouped thousands and
                                        // a comma decimal, e.g. 1234.5 gives "1 234,50 €". A null
                                        // amount gives an empty string, so the column shows
                                        // nothing.
                                        Text(fmtEur(it.amount), style = KrmTheme.bodyFont.copy(fontWeight = FontWeight.Bold), color = krmPrimary)
                                    }
                                    if (i < g.items.orEmpty().lastIndex) HorizontalDivider(thickness = 0.5.dp, color = Gray.g200)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
