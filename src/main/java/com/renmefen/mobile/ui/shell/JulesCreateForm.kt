/*
 * Maps an admin creation URL to the native form that stands in for it, and gives that form's
 * French title and save-button label. from accepts only the three-segment path
 * admin/<kind>/create, while isCreationUrl is looser, so a URL can count as a creation page yet
 * map to no form.
 */
package com.renmefen.mobile.ui.shell

import java.net.URI

/** Le formulaire natif couvert exactement par une page web de création. */
sealed class JulesCreateForm {
    data object Intervention : JulesCreateForm()
    data object Ticket : JulesCreateForm()

    data class Document(
        val type: String,
    ) : JulesCreateForm()

    /**
     * Only quote and invoice get a specific title; other valid types, such as proforma, use the
     * generic one.
     */
    val title: String
        get() = when (this) {
            Intervention -> "Nouvelle intervention"
            Ticket -> "Nouveau ticket"
            is Document -> when (type) {
                "quote" -> "Nouveau devis"
                "invoice" -> "Nouvelle facture"
                else -> "Nouveau document"
            }
        }

    val saveButton: String
        get() = when (this) {
            Intervention -> "Créer l'intervention"
            Ticket -> "Créer le ticket"
            is Document -> createDocumentLabel(type)
        }

    companion object {
        /**
         * Only the keys are used here, to validate the type query parameter.
         */
        private val DOC_TYPE_LABELS = mapOf(
            "quote" to "Devis",
            "invoice" to "Facture",
            "proforma" to "Proforma",
            "delivery_note" to "Bon de livraison",
            "purchase_order" to "Bon de commande",
            "credit_note" to "Avoir",
        )

        private val DOC_TYPE_WITH_ARTICLE = mapOf(
            "quote" to "le devis",
            "invoice" to "la facture",
            "proforma" to "la proforma",
            "delivery_note" to "le bon de livraison",
            "purchase_order" to "le bon de commande",
            "credit_note" to "l'avoir",
        )

        fun isCreationUrl(u: URI): Boolean {
            val segments = KrmNativeRoutes.pathSegmentsOf(u)
            // Example: admin/documents/x/create passes here, but from returns null for it.
            return segments.size >= 3 && segments.first() == "admin" && segments.last() == "create"
        }

        fun from(u: URI): JulesCreateForm? {
            val segments = KrmNativeRoutes.pathSegmentsOf(u)
            if (segments.size != 3 || segments[0] != "admin" || segments[2] != "create") return null
            // A missing or unknown type query value becomes quote, e.g. ?type=foo gives
            // Document("quote").
            return when (segments[1]) {
                "interventions" -> Intervention
                "tickets" -> Ticket
                "documents" -> Document(
                    type = KrmNativeRoutes.queryOf(u)["type"]
                        ?.takeIf(DOC_TYPE_LABELS::containsKey) ?: "quote"
                )
                else -> null
            }
        }

        /**
         * Types without an article entry give "Créer le document".
         */
        fun createDocumentLabel(type: String): String =
            "Créer ${DOC_TYPE_WITH_ARTICLE[type] ?: "le document"}"
    }
}
