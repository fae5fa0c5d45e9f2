package com.renmefen.mobile.ui.ged

// ── Clé par défaut des éléments de la liste : aucune ──
private object GedFolderPickerNullKey : (Any?) -> Nothing? {
    /**
     * A null key lets the lazy list fall back to its default key based on position.
     */
    override fun invoke(it: Any?): Nothing? = null
}
