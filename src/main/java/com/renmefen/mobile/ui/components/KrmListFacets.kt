package com.renmefen.mobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.FacetDto
import com.renmefen.mobile.data.SortOptionDto
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.documents.docFmtMoney
import com.renmefen.mobile.ui.ged.humanSize
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.KrmTheme.Gray
import com.renmefen.mobile.ui.theme.krmPrimary
import java.util.Locale

// ─────────────────────────────────────────────────────────────────────────
//  ListFacets — filtres à facettes MULTI-select + tri, via le contrôleur
//  générique `ListQuery` : plusieurs valeurs sélectionnables simultanément
//  par groupe → `facet[i]=…` côté API quand `lists.facets.array`,
//  repli un-seul-à-la-fois (`single`) sinon.
// ─────────────────────────────────────────────────────────────────────────

/**
 * Capacité serveur : filtres à facettes paramètres **tableau** (`facet[i]`).
 * Quand l'API ne la déclare pas, l'app garde le repli compatible un-seul-à-la-fois.
 */
internal const val CAP_FACETS_ARRAY = "lists.facets.array"

/**
 * Facettes **à valeurs libres** (dossier, catégorie, famille, service) : leurs `key`
 * sont des libellés affichés tels quels, pas des codes internes.
 */
internal val FREE_VALUE_FACETS = setOf("folder", "category", "family", "department")

// ─── Multi-select — helpers purs testables hors Compose ──────────────────────

/**
 * Sérialise des sélections en paramètres **tableau** (`base[0]`, `base[1]`…),
 * sans valeurs vides ni doublons.
 */
internal fun arrayParams(name: String, values: List<String>): Map<String, String> =
    values.filter { it.isNotBlank() }.distinct()
        .mapIndexed { i, v -> "$name[$i]" to v }
        .toMap()

/**
 * `true` si [key] porte le paramètre scalaire **ou** tableau de la facette [facet]
 * (`facet` ou `facet[i]`).
 */
internal fun isParamOf(key: String, facet: String): Boolean =
    key == facet || key.startsWith("$facet[")

/** `true` quand l'app doit utiliser les facettes fournies par l'API (déjà disponibles). */
internal fun useServerFacets(facets: Map<String, List<FacetDto>>?): Boolean = facets != null

// ─── sortDir par défaut intelligent ──────────────────────────────────────────

/** Clés de tri dont le premier appui doit être « plus récent / plus grand / plus cher d'abord ». */
private val DESC_FIRST_SORTS =
    setOf("date", "created", "updated", "received", "recu", "activity",
        "size", "amount", "budget", "total_ttc", "amount_due")

/**
 * `desc` au 1er appui pour les tris « le plus récent / le plus grand / le plus cher
 * d'abord » (dates, montants, taille, et toute clé se terminant par `_at` ou `date`) ;
 * `asc` sinon (nom, référence…).
 */
internal fun defaultSortDir(key: String): String =
    if (key in DESC_FIRST_SORTS || key.endsWith("_at") || key.endsWith("date")) "desc" else "asc"

// ─── État des facettes ───────────────────────────────────────────────────────

/**
 * État mémorisé d'un [ListControls] multi-facettes :
 * détermine le mode de sérialisation (tableau `facet[i]` si `lists.facets.array`,
 * sinon un-seul-à-la-fois `single`).
 */
@Composable
internal fun rememberListControls(
    singleSelect: Array<String>,
    initial: ListQuery = ListQuery(),
): ListControls {
    // Annoncée par l'API ; le repli un-seul-à-la-fois reste la porte de secours si absente.
    val arrayFacets = LocalAuthStore.current.hasCapability(CAP_FACETS_ARRAY)
    // remember has no keys, so singleSelect and initial are read only on the first composition,
    // and later changes to them are ignored. Only arrayFacets is refreshed afterwards, by the
    // SideEffect.
    val controls = remember {
        ListControls(singleSelect = singleSelect.toSet()).also {
            it.query = initial
            // The capability is set here as well, so reads during the first composition see it
            // before the SideEffect has run.
            it.arrayFacets = arrayFacets
        }
    }
    // Resynchronise la capacité après chaque composition réussie.
    SideEffect { controls.arrayFacets = arrayFacets }
    return controls
}

// ─── Rendu — barre de facettes ──────────────────────────────────────────────

/** Libellés de groupe par défaut. */
private val FACET_GROUP_LABELS = mapOf(
    "status" to "Statut", "type" to "Type", "priority" to "Priorité",
    "category" to "Catégorie", "folder" to "Dossier", "capture_type" to "Classement",
    "department" to "Service", "kind" to "Nature", "family" to "Famille",
    "fuel_type" to "Carburant", "direction" to "Sens",
)

/** Libellé de groupe : table ci-dessus, sinon la clé « humanisée » (capitalisée). */
internal fun facetGroupLabel(facet: String): String =
    FACET_GROUP_LABELS[facet]
        ?: facet.replace('_', ' ').let { it.replaceFirstChar { c -> c.titlecase(Locale.FRANCE) } }

/**
 * Libellé affiché d'une puce de valeur : le `label` envoyé par l'API prime ; sinon
 * [localLabel] (traduction locale) ; à défaut la `key` brute. Suffixe le `count` s'il
 * est connu. [preferLocal] force la traduction locale (pour les champs à valeurs libres
 * dont le `label` API duplique la `key`) plutôt que le `label`.
 */
internal fun facetChipText(f: FacetDto, localLabel: String? = null, preferLocal: Boolean = false): String {
    val apiLabel = f.label?.takeIf { it.isNotBlank() }
    // A blank API label counts as absent. With preferLocal the local label comes first, otherwise
    // the API label does, and the raw key is the last resort in both cases.
    val text = (if (preferLocal) localLabel ?: apiLabel else apiLabel ?: localLabel) ?: f.key
    // Only a null count drops the suffix. A count of 0 still appears, e.g. "Brouillon 0".
    return if (f.count != null) "$text ${f.count}" else text
}

/**
 * Barre de **filtres à facettes** alimentée par les `facets` de la réponse de la
 * requête courante : un groupe par facette (libellé · « Tous » · valeurs). **Multi-select
 * lorsque possible** : si le serveur expose [CAP_FACETS_ARRAY], plusieurs valeurs
 * s'allument en même temps par groupe (`facet[i]`) ; sinon le repli est un-seul-à-la-fois.
 * Un groupe ne s'affiche que s'il a ≥ 2 valeurs OU porte une sélection active.
 *
 * @param valueLabel libellé optionnel (clé → texte) quand le serveur n'envoie pas `label`.
 * @param preferLocalLabels facettes à valeurs libres dont le `label` API duplique la `key`
 *   → leur `valueLabel` local l'emporte.
 * @param hidden clés de facettes explicitement **non rendues**.
 */
@Composable
internal fun KrmFacetBar(
    controls: ListControls,
    modifier: Modifier = Modifier,
    hidden: Set<String> = emptySet(),
    valueLabel: (facet: String, key: String) -> String? = { _, _ -> null },
    preferLocalLabels: Set<String> = emptySet(),
) {
    // Nothing is drawn until facets have been received. An empty map draws an empty Column.
    val facets = controls.facets ?: return
    // Both the "Tous" click and the chip display use this snapshot, taken at composition time.
    val query = controls.query
    Column(modifier = modifier) {
        for ((facet, options) in facets) {
            if (facet in hidden) continue
            val sel = query.selectedIn(facet)
            // Garde les valeurs sélectionnées même hors facettes serveur.
            val merged = options + sel.filter { s -> options.none { it.key == s } }
                .map { FacetDto(it, null, 0) }
            if (merged.isEmpty()) continue
            // A lone unselected value offers no real choice, so its group is hidden. A lone
            // selected value stays visible so it can be cleared.
            if (merged.size < 2 && sel.isEmpty()) continue   // inutile sans choix réel
            Row(
                modifier = Modifier.fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = KrmTheme.spacing)
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(facetGroupLabel(facet), color = Gray.g500,
                    style = KrmTheme.font(12, FontWeight.SemiBold))
                // « Tous » = ancre multi : efface la sélection du groupe.
                KrmChip("Tous", selected = sel.isEmpty(), onClick = { controls.query = query.clear(facet) })
                // Server options come first, in API order, followed by selected values the server
                // no longer lists, in selection order.
                for (f in merged)
                    // The selected state compares the raw key, never the displayed text, so a
                    // label change does not lose the selection.
                    KrmChip(facetChipText(f, valueLabel(facet, f.key), preferLocal = facet in preferLocalLabels),
                        selected = f.key in sel, onClick = { controls.toggle(facet, f.key) })
            }
        }
    }
}

// ─── Rendu — menu de tri (kebab « Trier ») ──────────────────────────────────
/**
 * Bouton ⇅ + menu déroulant de tri : « Ordre par défaut » puis les options de
 * [ListControls.sortOptions], ou [fallback] quand la liste n'en fournit pas.
 * Rien n'est rendu s'il n'y a aucune option.
 */
@Composable
internal fun KrmSortMenuButton(
    controls: ListControls,
    fallback: List<SortOptionDto> = emptyList(),
) {
    // Options from the list replace the fallback entirely, and the two are never merged.
    val options = controls.sortOptions.ifEmpty { fallback }
    if (options.isEmpty()) return
    var open by remember { mutableStateOf(false) }
    val q = controls.query
    // With no explicit sort, the list's applied default still marks its option as active.
    val effKey = q.sortKey ?: controls.appliedSort?.key     // libellé : explicite > défaut liste
    // The direction follows the same precedence as the key. It is "asc" when there is neither an
    // explicit nor an applied sort.
    val effDir = if (q.sortKey != null) q.sortDir else controls.appliedSort?.dir ?: "asc"
    Box {
        IconButton(onClick = { open = true }) {
            // Only an explicit sort tints the icon; the list default leaves it grey.
            Icon(Icons.Filled.SwapVert, "Trier",
                tint = if (q.sortKey != null) krmPrimary else Gray.g700)
        }
        // The reset item always closes the menu. It writes the query only when an explicit sort
        // exists, so a click while already on the default order changes nothing.
        DropdownMenu(expanded = open, onDismissRequest = { open = false },
            containerColor = KrmTheme.cardBackground) {
            // Réinitialise le tri courant ; sans effet si aucun tri explicite n'est actif.
            DropdownMenuItem(
                text = {
                    Text("Ordre par défaut",
                        fontWeight = if (q.sortKey == null) FontWeight.SemiBold else FontWeight.Normal)
                },
                trailingIcon = if (q.sortKey == null) ({ Icon(Icons.Filled.Check, contentDescription = null) }) else null,
                onClick = {
                    open = false
                    if (q.sortKey != null) controls.query = q.resetSort()
                },
            )
            // With no explicit sort, "Ordre par défaut" shows the check while the applied default
            // option can also show its arrow.
            options.forEach { opt ->
                val active = opt.key == effKey
                DropdownMenuItem(
                    text = {
                        Text(opt.label ?: opt.key,
                            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal)
                    },
                    trailingIcon = if (active) ({ Text(if (effDir == "desc") "↓" else "↑") }) else null,
                    onClick = { open = false; controls.query = q.sortBy(opt.key, controls.appliedSort) },
                )
            }
        }
    }
}

// ─── Rendu — bandeau de synthèse ────────────────────────────────────────────

/** Clés de synthèse formatées en montant (EUR). */
private val SUMMARY_MONEY = setOf("total_ttc", "total_ht", "amount_due", "budget", "total_amount", "amount")

/** Libellés des clés de synthèse connues. */
private val SUMMARY_LABELS = mapOf(
    "count" to "Nombre", "total_ttc" to "Total TTC", "total_ht" to "Total HT",
    "amount_due" to "Encours", "budget" to "Budget", "total_amount" to "Montant",
    "total_size" to "Taille", "unread" to "Non lus", "factured" to "Facturées",
    "signed" to "Signées",
)

/**
 * Paires (libellé, valeur formatée) de la synthèse, hors clés [skip] et valeurs nulles :
 * montants en EUR, `total_size` en taille lisible, entiers groupés, décimaux à 2 chiffres,
 * texte non vide tel quel.
 */
internal fun summaryEntries(summary: Map<String, Any?>?, skip: Set<String> = emptySet()): List<Pair<String, String>> =
    (summary ?: emptyMap()).mapNotNull { (key, value) ->
        if (key in skip || value == null) return@mapNotNull null
        // Unknown keys are humanised like facet groups: "amount_paid" becomes "Amount paid".
        val label = SUMMARY_LABELS[key]
            ?: key.replace('_', ' ').let { it.replaceFirstChar { c -> c.titlecase(Locale.FRANCE) } }
        // Numbers are used as they are, and numeric strings may use a decimal comma ("12,5"
        // becomes 12.5). Any other string, including grouped text like "1 234,5", fails to parse
        // and takes the plain-text branch.
        val d = (value as? Number)?.toDouble() ?: (value as? String)?.replace(',', '.')?.toDoubleOrNull()
        when {
            // A blank string, or a value that is neither a Number nor a String, yields null here,
            // so mapNotNull drops the whole entry.
            d == null -> (value as? String)?.takeIf { it.isNotBlank() }?.let { label to it }
            // Money keys are tested before any other formatting. If docFmtMoney returns null, the
            // entry disappears rather than falling back to a raw number.
            key in SUMMARY_MONEY -> docFmtMoney(d, "EUR")?.let { label to it }
            else -> label to when {
                // total_size is checked before the whole-number test, so it always goes through
                // humanSize, with any fraction truncated by toLong. Other whole values get French
                // grouping (1234.0 becomes "1 234"), and the rest get two decimals ("3,456"
                // becomes "3,46").
                key == "total_size" -> humanSize(d.toLong())
                // Espaces insécables du groupement français remplacées par des espaces simples.
                d % 1.0 == 0.0 -> String.format(Locale.FRANCE, "%,d", d.toLong())
                    .replace('\u202f', ' ').replace('\u00a0', ' ')
                else -> String.format(Locale.FRANCE, "%.2f", d)
            }
        }
    }

/** Bandeau horizontal de cartes « libellé / valeur » issues de [summaryEntries]. */
@Composable
internal fun KrmSummaryStrip(
    summary: Map<String, Any?>?,
    modifier: Modifier = Modifier,
    skip: Set<String> = setOf("count"),
) {
    // count is skipped by default, so the strip shows only totals unless the caller passes another
    // skip set.
    val entries = summaryEntries(summary, skip)
    // The strip takes no space at all when there is nothing to show.
    if (entries.isEmpty()) return
    Row(
        modifier = modifier.fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = KrmTheme.spacing)
            .padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        for ((label, value) in entries) {
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(KrmTheme.cardBackground)
                    .border(1.dp, KrmTheme.border, RoundedCornerShape(10.dp))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            ) {
                Text(label, color = Gray.g500, style = KrmTheme.captionFont)
                Text(value, color = Gray.g900, style = KrmTheme.font(14, FontWeight.SemiBold))
            }
        }
    }
}
