/*
 * Describes the open screen for the Jules chat. The label maps a module code to a French name and
 * is the last fallback for every title. screenMap sends screenContent when it is present, or else
 * a generated one-sentence summary, and then adds the declared actions and form. screenSnapshot
 * pairs a non-empty declaration with screenRef.
 */
package com.renmefen.mobile.ui.shell

/**
 * Contexte d'écran envoyé au chat Jules.
 */
data class AiScreenContext(
    val module: String,
    val type: String?,
    val uuid: String?,
    val id: Long? = null,
    val title: String? = null,
    val route: String? = null,
    /** Titre de l'écran ouvert. */
    val screenTitle: String? = null,
    /** Contenu textuel lisible de l'écran ouvert (dates, montants, statuts, description…). */
    val screenContent: String? = null,
    /** Plan d'actions exécutables sur l'écran + formulaires déclarés. */
    val screenDecl: JulesScreenDecl? = null,
    /** Référence de l'écran, utilisée pour le snapshot. */
    val screenRef: String? = null,
) {
    /**
     * Null unless screenDecl is non-empty and screenRef is set; the title falls back from
     * screenTitle to title to label, with no blank check.
     */
    val screenSnapshot: JulesScreenSnapshot?
        get() = screenDecl?.takeUnless { it.isEmpty }?.let { decl ->
            screenRef?.let { ref ->
                JulesScreenSnapshot(ref, screenTitle ?: title ?: label, decl)
            }
        }

    /**
     * Unknown modules return the raw code; for the maintenance modules, only type "intervention"
     * picks the intervention label.
     */
    val label: String
        get() = when (module) {
            "maintenance", "maintenance-contract" ->
                if (type == "intervention") "Intervention de maintenance" else "Contrat de maintenance"
            "interventions" -> "Intervention"
            "timesheets" -> "Suivi des heures"
            "media", "ged" -> "GED"
            "communication" -> "Boîte mail"
            "projects" -> "Projet"
            "affaires" -> "Affaire"
            "ticketing" -> "Ticket"
            "messaging" -> "Conversation"
            "appels_offres" -> "Appel d'offre"
            "documents" -> "Document"
            "customers" -> "Client"
            "home" -> "Tableau de bord"
            else -> module
        }

    /** Libellé d'accroche « À propos de ». */
    val aboutLabel: String
        get() {
            val name = screenTitle?.takeIf { it.isNotBlank() }
                ?: title?.takeIf { it.isNotBlank() }
                ?: label
            // Long names are cut, so a 100-character title keeps its first 80.
            return "À propos de : ${name.take(80)}"
        }

    /**
     * A non-blank uuid or any id marks a single record; otherwise the screen counts as a list.
     */
    val isRecord: Boolean
        get() = !uuid.isNullOrBlank() || id != null

    fun toMap(): Map<String, Any?> = mapOf(
        "module" to module,
        "type" to type,
        "uuid" to uuid,
        "id" to id,
        "title" to title,
    )

    /** Carte `screen` pour le chat IA. */
    fun screenMap(): Map<String, Any?> {
        val base = baseScreenMap()
        // A missing or empty declaration adds nothing, so the base map is returned unchanged.
        val decl = screenDecl?.takeUnless { it.isEmpty } ?: return base
        val extra = buildMap<String, Any?> {
            // At most 80 actions are sent, and the key is left out when there are none.
            if (decl.actions.isNotEmpty()) put("actions", decl.actions.take(80).map { it.toMap() })
            decl.form?.let { put("form", it.toMap()) }
        }
        return base + extra
    }

    private fun baseScreenMap(): Map<String, Any?> {
        val contextText = screenContent
        // Explicit content wins even when blank; only null falls through to the generated summary.
        if (contextText != null) {
            val url = route?.let { "krm-android://$it" }
            val pageTitle = (screenTitle?.takeIf { it.isNotBlank() } ?: title?.takeIf { it.isNotBlank() } ?: label).take(200)
            return mapOf(
                "url" to url,
                "title" to pageTitle,
                "content" to contextText.take(12_000),
            )
        }
        // With module "ticketing", no uuid or id and a null title, the content is "Application
        // mobile KRM (Android). Écran affiché : liste « Ticket »."
        val subject = if (isRecord) "fiche « $label »" else "liste « $label »"
        val content = buildString {
            append("Application mobile KRM (Android). Écran affiché : $subject")
            if (!title.isNullOrBlank()) append(" — $title")
            if (!uuid.isNullOrBlank()) append(" (uuid $uuid)")
            append('.')
        }
        val url = route?.let { "krm-android://$it" }
        return mapOf(
            "url" to url,
            "title" to (title?.takeIf { it.isNotBlank() } ?: label).take(200),
            "content" to content.take(12_000),
        )
    }
}
