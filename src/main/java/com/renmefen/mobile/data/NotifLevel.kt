package com.renmefen.mobile.data

/** Un niveau de notification résolu (défauts fusionnés à la réponse serveur, cf. [NotifLevels]). */
data class NotifLevel(
    val key: String,
    val rank: Int,
    val label: String,
    val color: String,
    val behavior: LevelBehavior,
)
