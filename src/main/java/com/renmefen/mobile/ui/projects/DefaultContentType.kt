package com.renmefen.mobile.ui.projects

/** Type de contenu par défaut des items du sélecteur : toujours null. */
internal object DefaultContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null content type, so they all share one type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
