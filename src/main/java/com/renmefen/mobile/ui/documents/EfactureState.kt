package com.renmefen.mobile.ui.documents

/**
 * Détermine si l'alerte « doute potentiel de doublon » doit
 * s'afficher avant soumission d'un document.
 */
object EfactureState {
  /**
   * Statuts considérés « jamais soumis — ré-envoi libre, sans
   * avertissement de doublon ». Tout autre statut (remis, accepté,
   * rejeté, prêt, en attente, en erreur, téléversé…) déclenche
   * l'alerte de doute potentiel de double emploi.
   */
  private val RESUBMITTABLE = setOf(
    "none", "draft", "brouillon",
    "rejetee", "rejetée", "annulee", "annulée",
    // Valeurs brutes en anglais.
    "rejected", "error", "failed",
    "cancelled", "canceled"
  )

  /** Vrai si `efacture_status` rend la garde anti-doublon pertinente. */
  fun isAlreadySubmitted(status: String?): Boolean {
    // Null, empty or whitespace-only status gives false. Lowercasing makes "Brouillon" match.
    val s = status?.trim()?.lowercase().orEmpty()
    if (s.isEmpty()) return false
    // Code numérique : seul 213 reste ré-envoyable.
    val n = s.toIntOrNull()
    // Any numeric status except 213 counts as submitted. For example, "213" gives false and "200"
    // gives true.
    if (n != null) return n != 213
    return s !in RESUBMITTABLE
  }
}
