/*
 * Draws two views of a list of AffaireItem: a status Kanban board where a card is moved by
 * long-press dragging, and a light Gantt-style planning chart. On the board, AffairesKanban holds
 * all drag state: a BoardDrag with the dragged item and the pointer in root coordinates, plus the
 * measured root bounds of every column and of the board. KanbanCard only reports the drag start,
 * deltas, end and cancel upward, after turning its local start point into a root position using
 * its own measured origin. On drop, the column under the pointer's x is looked up in those bounds,
 * and onMove is called only for a movable status that differs from the item's own. The planning
 * view parses each item's dates into a day axis and places every row with a fixed width per day
 * inside one shared horizontal scroll.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/** Teinte de la barre gauche de carte selon le statut métier. */
@Composable
fun affaireStatusTint(status: String?): Color = when (status) {
    "en_cours" -> krmPrimary
    "termine" -> KrmTheme.success
    "perdu" -> KrmTheme.Gray.g400
    else -> KrmTheme.warning
}

/** État du glisser-déposer Kanban : l'item tiré + la position pointeur (coords racine). */
private data class BoardDrag(val item: AffaireItem, val pointer: Offset)

/**
 * Kanban Affaires — colonnes statut, cartes compactes, DÉPLACEMENT par maintien : on appuie
 * longuement sur une carte puis on la fait glisser vers la colonne cible. Une info-bulle (overlay) suit
 * le doigt et indique la colonne cible ; déposer applique le déplacement via onMove.
 * Repli "⋮ Déplacer" conservé dans la carte. Auto-défilement horizontal aux bords.
 */
@Composable
fun AffairesKanban(
    items: List<AffaireItem>,
    canMove: (AffaireItem) -> Boolean,
    onOpen: (AffaireItem) -> Unit,
    onMove: (AffaireItem, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val primary = krmPrimary
    val density = LocalDensity.current
    /**
     * Status keys taken from AFFAIRE_STATUSES. They are remembered with no key, so they are
     * computed once, and only these keys can ever be drop targets.
     */
    val movable = remember { AFFAIRE_STATUSES.map { it.first } }
    /**
     * Movable statuses come first in their declared order, followed by any other status found on
     * the items, without duplicates. For example, movable [p, q] and item statuses [q, x, null, x]
     * give [p, q, x]. Items with a null status appear in no column, and extra columns like x show
     * their cards but never accept a drop.
     */
    val columns = remember(items) {
        movable + items.mapNotNull { it.status }.filter { it !in movable }.distinct()
    }
    val hScroll = rememberScrollState()
    /**
     * Root bounds per status, written by each column's onGloballyPositioned. They are refreshed
     * whenever the row scrolls, so columnAt follows the horizontal scroll.
     */
    val colBounds = remember { mutableStateMapOf<String, Rect>() }
    /**
     * Root bounds of the whole board. They give the edges for auto-scroll and the origin for
     * placing the overlay.
     */
    var boardBounds by remember { mutableStateOf(Rect.Zero) }
    var drag by remember { mutableStateOf<BoardDrag?>(null) }
    /**
     * The card's pointerInput is keyed only on the uuid, so its drag-end lambda can outlive the
     * composition that created it. Reading onMove through this state makes a drop call the latest
     * callback.
     */
    val currentOnMove by rememberUpdatedState(onMove)

    /**
     * Only x is tested, so the finger's height does not matter. Left is inclusive and right
     * exclusive, and the 10.dp gaps between columns or any point outside them give null.
     */
    fun columnAt(x: Float): String? =
        colBounds.entries.firstOrNull { (_, r) -> x >= r.left && x < r.right }?.key

    // Colonne survolée : uniquement une colonne déplaçable ≠ statut d'origine.
    val hovered = drag?.let { d ->
        columnAt(d.pointer.x)?.takeIf { it in movable && it != d.item.status }
    }

    // Auto-défilement horizontal quand le doigt approche d'un bord du tableau.
    LaunchedEffect(drag != null) {
        // The effect restarts whenever a drag begins or ends. While a drag lasts, it checks the
        // pointer about every 16 ms and scrolls 22 px when the finger is within 56.dp of either
        // board edge. At density 3 the zone is 168 px, so on a 1080 px-wide board any x above 912
        // scrolls right at about 1375 px per second.
        val zone = with(density) { 56.dp.toPx() }
        val speed = 22f
        while (true) {
            // The loop ends as soon as the drag is cleared. Scrolling moves the columns under a
            // still finger, so hovered can change without any pointer movement.
            val x = drag?.pointer?.x ?: break
            when {
                x > boardBounds.right - zone -> hScroll.scrollBy(speed)
                x < boardBounds.left + zone -> hScroll.scrollBy(-speed)
            }
            delay(16)
        }
    }

    /**
     * This gives boardBounds for the auto-scroll edges and for turning the pointer into local
     * overlay coordinates.
     */
    Box(modifier.fillMaxSize().onGloballyPositioned { boardBounds = it.boundsInRoot() }) {
        Row(
            Modifier.fillMaxSize().horizontalScroll(hScroll).padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (status in columns) {
                val colItems = items.filter { it.status == status }
                val isOver = hovered == status
                // onGloballyPositioned comes before clip, so the recorded bounds cover the whole
                // 268.dp column that columnAt tests. The background and border switch to the
                // highlight while the column is the hovered target.
                Column(
                    Modifier.width(268.dp).fillMaxHeight()
                        .onGloballyPositioned { colBounds[status] = it.boundsInRoot() }
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (isOver) primary.copy(alpha = 0.12f) else KrmTheme.Gray.g100)
                        .border(2.dp, if (isOver) primary else Color.Transparent, RoundedCornerShape(12.dp)),
                ) {
                    Row(
                        Modifier.fillMaxWidth().padding(start = 10.dp, end = 10.dp, top = 10.dp, bottom = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        KrmBadge(status, affaireStatusLabel(status), domain = "affaire_status", key = affaireStatusKey(status))
                        Spacer(Modifier.weight(1f))
                        // Number of cards in this column.
                        Text("${colItems.size}", color = KrmTheme.Gray.g500, style = KrmTheme.font(12.5, FontWeight.SemiBold))
                    }
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 8.dp, top = 4.dp, end = 8.dp, bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Keying on uuid keeps each card's remembered origin and menu state
                        // attached to the same affaire when the lists change.
                        items(colItems, key = { it.uuid }) { a ->
                            val targets = if (canMove(a)) AFFAIRE_STATUSES.filter { it.first != status } else emptyList()
                            val key = a.uuid
                            // The targets are empty when canMove refuses the item, which turns off
                            // both the long-press drag and the menu in KanbanCard. Each onDrag
                            // delta is added to the stored pointer, so the pointer stays an
                            // accumulated root position starting at the long-press point.
                            // onDragEnd repeats the hovered test on the final pointer and clears
                            // drag whether or not a move happened. A menu choice calls onMove
                            // directly with any listed target.
                            KanbanCard(
                                a = a,
                                ghosted = drag?.item?.uuid == key,
                                moveTargets = targets,
                                onOpen = { onOpen(a) },
                                onMove = { currentOnMove(a, it) },
                                onDragStart = { pos: Offset ->
                                    drag = BoardDrag(a, pos)
                                },
                                onDrag = { delta ->
                                    drag = drag?.copy(pointer = drag!!.pointer + delta)
                                },
                                onDragEnd = {
                                    val d = drag ?: return@KanbanCard
                                    columnAt(d.pointer.x)
                                        ?.takeIf { it in movable && it != d.item.status }
                                        ?.let { currentOnMove(d.item, it) }
                                    drag = null
                                },
                                onDragCancel = { drag = null },
                            )
                        }
                        // An empty column still needs a visible line. It reads "Déposer ici" only
                        // while a drag is active and this column is a valid target for it.
                        if (colItems.isEmpty()) {
                            item {
                                // The delegated state is copied into a local so the null check
                                // also covers the later item access.
                                val d = drag
                                Text(
                                    if (d != null && status in movable && status != d.item.status) "Déposer ici" else "Aucune affaire",
                                    color = KrmTheme.Gray.g400,
                                    style = KrmTheme.captionFont,
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                                )
                            }
                        }
                    }
                }
            }
        }

        // Info-bulle qui suit le doigt (overlay, hors du flux des colonnes).
        drag?.let { d ->
            val overStatus = hovered
            // The pointer is stored in root coordinates, but offset places the overlay relative to
            // the board Box, so the board's root origin is subtracted.
            val x = d.pointer.x - boardBounds.left
            val y = d.pointer.y - boardBounds.top
            Box(
                Modifier
                    .offset {
                        // Subtracting 120.dp, half of the 240.dp width, centres the bubble on the
                        // finger, and 28.dp lifts it above the finger. For example, pointer x 500
                        // px with the board at left 0 and density 2 gives a left edge of 260 px.
                        IntOffset(
                            (x - 120.dp.toPx()).roundToInt(),
                            (y - 28.dp.toPx()).roundToInt(),
                        )
                    }
                    .width(240.dp)
                    .shadow(10.dp, RoundedCornerShape(10.dp))
                    .background(KrmTheme.cardBackground, RoundedCornerShape(10.dp))
                    .border(1.5.dp, primary, RoundedCornerShape(10.dp))
                    .padding(10.dp),
            ) {
                Column {
                    Text(
                        d.item.title, color = KrmTheme.Gray.g900, maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = KrmTheme.font(13.5, FontWeight.SemiBold),
                    )
                    // Shows the label of the target column while a valid one is hovered, and a
                    // hint otherwise.
                    Text(
                        if (overStatus != null) "→ ${affaireStatusLabel(overStatus)}" else "Glissez vers une colonne",
                        color = if (overStatus != null) primary else KrmTheme.Gray.g500,
                        style = KrmTheme.font(11.5, FontWeight.Medium),
                    )
                }
            }
        }
    }
}

/**
 * Carte Kanban compacte : barre gauche de teinte de statut, code, nom, sous-titre et barre de
 * progression. Appui long + glisser = DÉPLACEMENT ; appui court / tap = ouvrir. Le menu
 * "⋮ Déplacer" reste disponible en repli.
 */
@Composable
private fun KanbanCard(
    a: AffaireItem,
    ghosted: Boolean,
    moveTargets: List<Pair<String, String>>,
    onOpen: () -> Unit,
    onMove: (String) -> Unit,
    onDragStart: (Offset) -> Unit,
    onDrag: (Offset) -> Unit,
    onDragEnd: () -> Unit,
    onDragCancel: () -> Unit,
) {
    // This is refreshed on every placement. The drag detector reports its start relative to the
    // card, and the board needs that point in root coordinates.
    var cardOrigin by remember { mutableStateOf(Offset.Zero) } // position de la carte dans la racine
    var menu by remember { mutableStateOf(false) }
    val tint = affaireStatusTint(a.status)
    // A null progress counts as 0 and the value is clamped, so 130 shows 100 and -5 hides the bar.
    val pct = (a.progress ?: 0).coerceIn(0, 100)
    // Long-press drag and the tap to open sit on the same Box. A quick tap reaches clickable,
    // while a held press followed by movement goes to the drag detector.
    Box(
        Modifier.fillMaxWidth()
            .onGloballyPositioned { cardOrigin = it.positionInRoot() }
            .then(
                if (moveTargets.isNotEmpty()) {
                    // Appui long → démarre le déplacement ; la position de départ, relative à la carte,
                    // est convertie en position racine via cardOrigin.
                    Modifier.pointerInput(a.uuid) {
                        // Before the long press completes, nothing is reported. After it, start is
                        // a card-local point, and the callbacks are forwarded unchanged except for
                        // the move handling.
                        detectDragGesturesAfterLongPress(
                            onDragStart = { start -> onDragStart(cardOrigin + start) },
                            onDragEnd = onDragEnd,
                            onDragCancel = onDragCancel,
                            onDrag = { change, dragAmount ->
                                change.consume()
                                onDrag(dragAmount)
                            },
                        )
                    }
                } else {
                    // When there are no targets, no gesture detector is attached, so a card that
                    // cannot be moved only opens on tap.
                    Modifier
                },
            )
            .clip(RoundedCornerShape(10.dp))
            .background(if (ghosted) KrmTheme.cardBackground.copy(alpha = 0.45f) else KrmTheme.cardBackground)
            .border(1.dp, KrmTheme.border, RoundedCornerShape(10.dp))
            .clickable(onClick = onOpen),
    ) {
        Row(Modifier.fillMaxWidth()) {
            // Barre gauche de teinte de statut.
            Box(Modifier.width(4.dp).height(64.dp).background(tint))
            Column(
                Modifier.weight(1f).padding(start = 10.dp, top = 8.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // The code line is shown only when the affaire has a code.
                a.code?.let {
                    Text(
                        it, color = KrmTheme.Gray.g500, maxLines = 1,
                        style = KrmTheme.font(11, FontWeight.SemiBold),
                    )
                }
                // name is preferred and title is the fallback.
                Text(
                    a.name ?: a.title, color = KrmTheme.Gray.g900, maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = KrmTheme.font(14, FontWeight.SemiBold),
                )
                a.subtitle?.let {
                    Text(
                        it, color = KrmTheme.Gray.g500, maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = KrmTheme.font(11.5),
                    )
                }
                // The progress row is hidden at 0, which includes a null progress.
                if (pct > 0) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // pct is scaled to 0..1, so 40 becomes 0.4.
                        LinearProgressIndicator(
                            progress = { pct / 100f },
                            modifier = Modifier.weight(1f).height(4.dp).clip(CircleShape),
                            color = tint,
                            trackColor = KrmTheme.Gray.g100,
                        )
                        Text("$pct %", color = KrmTheme.Gray.g500, style = KrmTheme.font(10.5))
                    }
                }
            }
            // Menu "⋮ Déplacer" en repli du glisser-déposer.
            if (moveTargets.isNotEmpty()) {
                // Menu alternative to dragging, present only when the card has targets.
                Box {
                    IconButton(onClick = { menu = true }, modifier = Modifier.size(36.dp)) {
                        Icon(Icons.Filled.MoreVert, "Déplacer", tint = KrmTheme.Gray.g400)
                    }
                    DropdownMenu(menu, { menu = false }, containerColor = KrmTheme.cardBackground) {
                        // Each (status, label) pair becomes one item. Choosing it closes the menu
                        // first and then reports the status.
                        for ((target, label) in moveTargets) {
                            DropdownMenuItem(
                                text = { Text(label) },
                                onClick = { menu = false; onMove(target) },
                                leadingIcon = { Icon(Icons.AutoMirrored.Filled.ArrowForward, null, tint = KrmTheme.Gray.g500) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Une affaire planifiée + ses bornes de jour (LocalDate). */
private data class PlanRow(val item: AffaireItem, val start: java.time.LocalDate, val end: java.time.LocalDate)

/**
 * Only the first 10 characters are kept, so a value with a time part after the ISO yyyy-MM-dd day
 * still parses. Null or unparseable input gives null instead of throwing.
 */
private fun parseDay(iso: String?): java.time.LocalDate? =
    iso?.take(10)?.let { runCatching { java.time.LocalDate.parse(it) }.getOrNull() }

/**
 * Planning (Gantt léger) — une ligne par affaire à dates, axe des mois, défilement horizontal,
 * barre = période, trait vertical = aujourd'hui. Les affaires sans dates restent à l'onglet Liste.
 */
@Composable
fun AffairesPlanning(items: List<AffaireItem>, onOpen: (AffaireItem) -> Unit, modifier: Modifier = Modifier) {
    // A missing start takes the end, a missing end takes the start, and an end before the start is
    // clamped to the start. Items with neither date are dropped. The rest are sorted by start,
    // then by end, and recomputed only when items changes.
    val rows = remember(items) {
        items.mapNotNull { a ->
            val start = parseDay(a.startDate)
            val end = parseDay(a.endDate)
            val s = start ?: end ?: return@mapNotNull null
            val e = end ?: s
            PlanRow(a, s, if (e.isBefore(s)) s else e)
        }.sortedWith(compareBy({ it.start }, { it.end }))
    }
    // Counts the items dropped above for having no usable date.
    val undated = items.size - rows.size

    Column(modifier.fillMaxSize()) {
        if (rows.isEmpty()) {
            Text(
                if (items.isEmpty()) "Aucune affaire à planifier." else "Aucune affaire n'a de dates de début ou de fin.",
                style = KrmTheme.captionFont, color = KrmTheme.Gray.g500, modifier = Modifier.padding(KrmTheme.spacing),
            )
            // Returning from the Column lambda skips the chart and the undated note when nothing
            // can be drawn.
            return@Column
        }

        val today = java.time.LocalDate.now()
        // The axis runs from the first day of the month of the earliest start or today, whichever
        // is earlier, to the last day of the month of the latest end or today. This keeps the
        // today line inside the chart.
        val first = minOf(rows.minOf { it.start }, today).withDayOfMonth(1)
        val last = maxOf(rows.maxOf { it.end }, today)
        val lastDay = last.withDayOfMonth(last.lengthOfMonth())
        val dayW = 3.dp
        // The count is inclusive at both ends. A 30-day month followed by a 31-day month gives 61
        // days, so the chart is 183.dp wide.
        val totalDays = java.time.temporal.ChronoUnit.DAYS.between(first, lastDay).toInt() + 1
        val chartW = dayW * totalDays
        val hPad = 16.dp
        val hScroll = rememberScrollState()
        val density = androidx.compose.ui.platform.LocalDensity.current
        // Scrolls once so today lands 12 days, or 36.dp, past the left edge, clamped at 0. For
        // example, today 100 days after first scrolls to 264.dp, and the line at 16 + 300 = 316.dp
        // then shows at 52.dp. It runs again only if first changes.
        LaunchedEffect(first) {
            val targetPx = with(density) { (dayW * (java.time.temporal.ChronoUnit.DAYS.between(first, today).toInt() - 12).coerceAtLeast(0)).toPx() }
            hScroll.scrollTo(targetPx.roundToInt())
        }

        // Month names are formatted in French.
        val monthFmt = remember { DateTimeFormatter.ofPattern("MMM yyyy", Locale.FRANCE) }
        val dateFmt = remember { DateTimeFormatter.ofPattern("dd/MM/yy") }
        // Months are stepped from first, which is always day 1, up to lastDay. Because each header
        // is its month's length in days, the headers add up exactly to chartW.
        val months = remember(first, lastDay) {
            generateSequence(first) { it.plusMonths(1) }.takeWhile { !it.isAfter(lastDay) }.toList()
        }

        // Un seul défilement horizontal couvre l'en-tête mois et toutes les lignes.
        Box(Modifier.weight(1f).fillMaxWidth().horizontalScroll(hScroll)) {
            // A fixed width of chartW plus padding on both sides gives the single scroll its full
            // extent, for the header and every row together.
            Column(Modifier.width(chartW + hPad * 2).fillMaxHeight()) {
                // En-tête mois.
                Row(Modifier.padding(horizontal = hPad).height(30.dp)) {
                    for (mo in months) {
                        Box(
                            Modifier.width(dayW * mo.lengthOfMonth()).fillMaxHeight()
                                .background(if (mo.monthValue % 2 == 0) KrmTheme.Gray.g100 else Color.Transparent),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            Text(
                                mo.format(monthFmt), color = KrmTheme.Gray.g500,
                                style = KrmTheme.font(11, FontWeight.SemiBold),
                                modifier = Modifier.padding(start = 4.dp), maxLines = 1,
                            )
                        }
                    }
                }
                LazyColumn(
                    Modifier.fillMaxWidth().weight(1f),
                    contentPadding = PaddingValues(bottom = 24.dp),
                ) {
                    // Destructures the PlanRow into the item, its start day and its end day.
                    items(rows, key = { it.item.uuid }) { (a, s, e) ->
                        val tint = affaireStatusTint(a.status)
                        // The offset from the axis start becomes leading padding, so the title,
                        // bar and dates all begin at the start day.
                        val startDays = java.time.temporal.ChronoUnit.DAYS.between(first, s).toInt()
                        // The span is inclusive, so a one-day affaire is still 3.dp wide. For
                        // example, a start 10 days after first and a five-day period give 46.dp of
                        // padding and a 15.dp bar.
                        val span = java.time.temporal.ChronoUnit.DAYS.between(s, e).toInt() + 1
                        // clickable comes before padding, so the whole row width, including the
                        // empty lead-in, opens the affaire.
                        Column(
                            Modifier.fillMaxWidth()
                                .clickable { onOpen(a) }
                                .padding(start = hPad + dayW * startDays, end = hPad, top = 4.dp, bottom = 4.dp),
                        ) {
                            Text(
                                a.title, color = KrmTheme.Gray.g900, maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = KrmTheme.font(12.5, FontWeight.Medium),
                            )
                            // Barre de période, un pas par jour.
                            Box(
                                Modifier.width(dayW * span)
                                    .height(16.dp).clip(RoundedCornerShape(4.dp))
                                    .background(tint.copy(alpha = 0.85f)),
                            )
                            Text(
                                "${s.format(dateFmt)} → ${e.format(dateFmt)}",
                                color = KrmTheme.Gray.g500,
                                style = KrmTheme.font(10.5),
                            )
                        }
                    }
                }
            }
            // Trait aujourd'hui.
            Box(
                Modifier.padding(start = hPad + dayW * java.time.temporal.ChronoUnit.DAYS.between(first, today).toInt())
                    .width(1.5.dp).fillMaxHeight().background(KrmTheme.danger.copy(alpha = 0.60f)),
            )
        }
        // Points to the list view when some affaires could not be placed on the chart.
        if (undated > 0) {
            Text(
                "$undated affaire(s) sans dates : visibles en vue Liste.",
                style = KrmTheme.captionFont, color = KrmTheme.Gray.g500,
                modifier = Modifier.padding(horizontal = KrmTheme.spacing, vertical = 8.dp),
            )
        }
    }
}
