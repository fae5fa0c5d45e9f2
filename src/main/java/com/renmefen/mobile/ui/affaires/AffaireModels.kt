/*
 * Shared status and paging helpers for the affaires screens. Labels come from KrmEnums first and
 * fall back to fixed French text.
 */
package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.data.KrmEnums
import com.renmefen.mobile.data.ListMetaDto

/** Selectable statuses. */
val AFFAIRE_STATUSES: List<Pair<String, String>> = listOf(
    "en_cours" to "En cours",
    "termine" to "Terminé",
    "perdu" to "Perdu",
)

/** Label resolved from [KrmEnums], with a French fallback for known statuses. */
fun affaireStatusLabel(status: String?): String =
    KrmEnums.label("affaire_status", status)
        ?: when (status) {
            "en_cours" -> "En cours"
            "termine" -> "Terminé"
            "perdu" -> "Perdu"
            "appel_offre" -> "Appel d'offre"
            // Null and empty both show a dash; other unknown codes get a capital first letter, so
            // "archive" becomes "Archive".
            null, "" -> "—"
            else -> status.replaceFirstChar { it.uppercase() }
        }

/**
 * Two status vocabularies map to one key set, so "termine" and "cloture" both give "completed";
 * unknown codes pass through and null gives "".
 */
fun affaireStatusKey(status: String?): String = when (status) {
    "en_cours" -> "active"
    "termine" -> "completed"
    "perdu" -> "cancelled"
    "appel_offre" -> "submitted"
    "actif" -> "active"
    "cloture" -> "completed"
    "abandonne" -> "cancelled"
    "draft" -> "draft"
    else -> status ?: ""
}

/**
 * An explicit hasMore wins; otherwise lastPage 3 with no currentPage and page 2 gives true. Null
 * meta gives false.
 */
fun affairesHasMore(meta: ListMetaDto?, page: Int): Boolean =
    meta?.hasMore ?: (meta?.lastPage?.let { it > (meta.currentPage ?: page) } ?: false)

/**
 * Keeps the first item for each uuid, puts unread items first, then sorts lastActivityAt
 * descending as text, missing values last.
 */
fun mergeAffairePages(items: List<AffaireItem>): List<AffaireItem> =
    items.distinctBy(AffaireItem::uuid)
        .sortedWith(
            compareByDescending<AffaireItem> { (it.unreadCount ?: 0) > 0 }
                .thenByDescending { it.lastActivityAt ?: "" }
        )

const val AFFAIRES_MAX_PAGES = 20
