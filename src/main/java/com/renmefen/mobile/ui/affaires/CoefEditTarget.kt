package com.renmefen.mobile.ui.affaires

/** Cible d'une modification de coefficient : la nature entière ou un poste précis. */
sealed class CoefEditTarget {
    data class Nature(val section: CoefSection) : CoefEditTarget()
    /**
     * Keeps the section next to the post, since CoefPost holds no section itself.
     */
    data class Post(val section: CoefSection, val post: CoefPost) : CoefEditTarget()
}
