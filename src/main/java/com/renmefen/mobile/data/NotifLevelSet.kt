package com.renmefen.mobile.data

/**
 * L'ensemble effectif des niveaux résolus + statut plage calme. Toujours complet
 * (par défauts fusionnés au serveur) → `of(key)` ne renvoie jamais vide.
 */
data class NotifLevelSet(
    val levels: Map<String, NotifLevel>,
    val quiet: NotifQuiet = NotifQuiet(),
) {
    /** Niveau d'une clé ; repli sur `normal` (toujours présent) si clé inconnue. */
    fun of(key: String?): NotifLevel = levels[key] ?: levels.getValue(NotifLevelKey.NORMAL)

    /** Niveaux dans l'ordre affichage (le plus urgent → discret). */
    val ordered: List<NotifLevel> get() = NotifLevelKey.ORDER.map { of(it) }
}
