package com.renmefen.mobile.ui.shell

/**
 * États visibles du bloc IA natif, chacun avec sa clé, son libellé et sa
 * couleur.
 */
enum class JulesBlockState(val key: String, val label: String, val colorHex: String) {
    /**
     * argb ORs in a full alpha byte, so "#4F8BFF" gives 0xFF4F8BFF. The hex must have six digits
     * with no alpha.
     */
    IDLE("idle", "Jules", "#4F8BFF"),
    LISTENING("listening", "Je vous écoute", "#22D3EE"),
    THINKING("thinking", "Je cherche…", "#8B5CF6"),
    ANSWERING("answering", "Je réponds", "#7DD3FC"),
    CONFIRM("confirm", "À confirmer", "#F59E0B"),
    DONE("done", "Fait", "#22C55E"),
    UNAVAILABLE("unavailable", "Indisponible", "#9CA3AF");

    /** Couleur ARGB opaque de l'état. */
    val argb: Long get() = colorHex.removePrefix("#").toLong(16) or 0xFF000000L
}
