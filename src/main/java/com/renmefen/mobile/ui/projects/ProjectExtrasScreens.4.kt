package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.documents.docFmtDate

/** Matériel projet : imputation (`materials_create`) puis consultation et édition des lignes
 *  imputées (`materials_update` / `materials_delete`). */
@Composable
fun ProjectMaterialsScreen(nav: NavController, uuid: String) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // Rebuilt whenever the session changes, and null with no session; the sheets receive it as it
    // is.
    val repo = remember(store.session) { store.session?.let { ProjectRepository(it) } }
    // Keeps the loaded detail and the list's reload callback so the sheet, drawn outside
    // ProjSubScreen, can refresh the list after a confirm; null means no sheet is shown.
    var adding by remember { mutableStateOf<Pair<ProjectDetail, () -> Unit>?>(null) }
    var editing by remember { mutableStateOf<Triple<ProjectDetail, ProjectMaterial, () -> Unit>?>(null) }
    var filter by remember { mutableStateOf("") }
    ProjSubScreen(nav, uuid, "Matériel", Icons.Filled.Build,
        fetch = { it.materials(uuid) },
        bottomBar = { detail, reload ->
            // Bouton « Imputer du matériel » réservé à `materials_create`.
            if (detail != null && detail.allows(store, "materials_create")) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .background(KrmTheme.cardBackground)
                        .navigationBarsPadding()
                        .padding(KrmTheme.spacing),
                    contentAlignment = Alignment.TopStart,
                ) {
                    KrmPrimaryButton("Imputer du matériel", icon = Icons.Filled.Add) { adding = detail to reload }
                }
            }
        }) { detail, items, reload, _ ->
        val visible = run {
            // A blank or whitespace-only query shows every row. Matching ignores case, so "VIS"
            // and "vis" give the same rows.
            val q = filter.trim().lowercase()
            if (q.isEmpty()) {
                items
            } else {
                items.filter {
                    // A row is kept if any of these four fields contains the query.
                    sequenceOf(it.reference, it.label)
                        .any { s -> s?.contains(q, ignoreCase = true) == true }
                }
            }
        }
        // Liste vide : un message « Empty » (icône, titre, sous-titre) au lieu d'un texte brut.
        if (items.isNotEmpty()) {
            // The search field appears only when there are rows to filter, so it never sits above
            // an empty-list message.
            item {
                KrmTextField(
                    value = filter,
                    onValueChange = { filter = it },
                    placeholder = "Rechercher article, code, libellé…",
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        // An empty list tells apart "no `materials_read` right" from "nothing imputed yet".
        if (items.isEmpty()) {
            when {
                // Sans `materials_read`, un message dédié remplace la liste vide.
                detail?.allows(store, "materials_read") != true -> item {
                    EmptyMessage(
                        title = "Accès restreint",
                        body = "Vous n'avez pas les droits nécessaires pour consulter le suivi de matériel de ce projet.",
                        icon = Icons.Filled.Lock,
                    )
                }

                else -> item {
                    SectionBlock("Matériel imputé") {
                        EmptyMessage(
                            title = "AUCUN MATÉRIEL IMPUTÉ",
                            body = "Ouvrez un projet puis l’onglet Matériel pour imputer du matériel depuis le stock (réserve) ou une ligne externe.",
                            icon = Icons.Filled.Inventory2,
                        )
                    }
                }
            }
        } else if (visible.isEmpty()) {
            // Rows exist but the current query matches none of them.
            item {
                EmptyMessage(
                    "AUCUN RÉSULTAT",
                    "Aucune ligne ne correspond à la recherche.",
                    Icons.Filled.Search,
                )
            }
        } else {
            visible.forEach { row ->
                item {
                    // Tapping does nothing until the project detail has loaded, because the edit
                    // sheet needs it.
                    Clickable(
                        onClick = { if (detail != null) editing = Triple(detail, row, reload) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        SectionBlock(title = null) {
                            val nature = articleNatureFor(row.status)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(nature.icon, null, Modifier.size(17.dp), tint = nature.color)
                                Text(
                                    row.label ?: row.reference ?: "Matériel",
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier
                                        .weight(1f)
                                        .padding(horizontal = KrmTheme.spacingSmall),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // An empty status shows the article nature's label instead.
                                Text(
                                    nature.label,
                                    style = KrmTheme.captionFont,
                                    fontWeight = FontWeight.SemiBold,
                                    color = nature.color,
                                )
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(KrmTheme.spacingSmall)) {
                                Info("Qté", row.quantity)
                                if (!row.unit.isNullOrEmpty()) Info("Unité", row.unit)
                                Info("Unité", row.costPrice)
                                Info("Date", docFmtDate(row.createdAt))
                            }
                        }
                    }
                }
            }
        }
    }
    // On confirm the state is cleared before reload(), so the sheet closes and the list then shows
    // the new line.
    adding?.let { (detail, reload) ->
        ProjectMaterialSheet(
            repo, detail,
            onDismiss = { adding = null },
            onSaved = {
                adding = null
                reload()
            })
    }
    // Update and delete rights are worked out separately each time, so the sheet can allow editing
    // without deleting, or the reverse.
    editing?.let { (detail, row, reload) ->
        val perms = detail.allowsOr(store, "materials_update", "projects.update")
        // Deleting checks `materials_delete` with `projects.delete` as the alternative, passed
        // together to allowsOr.
        val canDelete = detail.allowsOr(store, "materials_delete", "projects.delete")
        ProjectMaterialEditSheet(
            repo,
            uuid,
            row,
            canUpdate = perms,
            canDelete = canDelete,
            onDismiss = { editing = null },
            onConfirm = {
                editing = null
                reload()
            },
        )
    }
}
