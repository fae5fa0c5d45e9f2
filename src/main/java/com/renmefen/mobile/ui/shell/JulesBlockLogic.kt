package com.renmefen.mobile.ui.shell

import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Logique PURE du bloc IA natif (testable sans Android ni réseau). Porte le
 * mapping des 7 états, les traductions canoniques (fallback si le serveur ne
 * fournit pas la clé) et le reducer des événements d'étapes.
 */
object JulesBlockLogic {

    /** État visible dérivé des flags (ordre = priorité). */
    fun state(s: JulesBlockInputs): JulesBlockState = when {
        // Order sets priority. UNAVAILABLE outranks everything, and LISTENING outranks an ongoing
        // stream.
        s.unavailable -> JulesBlockState.UNAVAILABLE
        s.listening -> JulesBlockState.LISTENING
        // This must come before the next branch. A stream with no text yet shows THINKING and
        // switches to ANSWERING once text arrives.
        s.streaming && !s.hasText -> JulesBlockState.THINKING
        s.streaming -> JulesBlockState.ANSWERING
        s.pendingConfirm -> JulesBlockState.CONFIRM
        // DONE is reached only when no stream and no confirmation is pending.
        s.doneRecently -> JulesBlockState.DONE
        // IDLE seulement quand aucun texte n'est affiché.
        s.hasText -> JulesBlockState.ANSWERING
        else -> JulesBlockState.IDLE
    }

    /** Secondes d'affichage par défaut de l'état DONE. */
    const val DEFAULT_DONE_SECONDS = 3

    /**
     * Phrases canoniques, utilisées quand le serveur ne fournit pas la clé
     * (cf. [text]).
     */
    val TEXTS: Map<String, String> = mapOf(
        "hint_idle" to "Parlez ou écrivez à Jules",
        "input_placeholder" to "Ou écrivez ici…",
        "step_generic" to "Je consulte les données…",
        "confirm_button" to "Confirmer",
        "cancel_button" to "Annuler",
        "confirm_voice" to "ou dites « oui »",
        "confirm_spoken" to "Je confirme ?",
        "cancelled" to "Annulé : rien n'a été fait.",
        "expired" to "Délai dépassé : retrouvez la demande dans « À valider ».",
        "done_spoken" to "C'est fait.",
        "open_button" to "Ouvrir",
        "undo_button" to "Annuler",
        "undone" to "Annulé",
        "undo_confirm_title" to "Annuler cette action ?",
        "undo_confirm_message" to "Jules défait ce qu'il a fait (par exemple, il supprime le brouillon créé). Rien d'autre ne change.",
        "undo_confirm_button" to "Annuler l'action",
        "undo_keep_button" to "Garder",
        "journal_title" to "Fait aujourd'hui",
        "journal_empty" to "Rien pour l'instant aujourd'hui.",
        "pending_title" to "À valider",
        "briefing_title" to "Briefing du jour",
        "stop_button" to "Arrêter",
        "minimize_button" to "Réduire",
        "close_button" to "Fermer",
        "mic_denied" to "Le micro est refusé : vous pouvez toujours écrire à Jules.",
        "ai_off" to "Jules n'est pas disponible pour votre compte."
    )

    /** Traduction par clé : le serveur prime, sinon la traduction canonique. */
    fun text(key: String, server: Map<String, String>? = null): String =
        server?.get(key) ?: TEXTS[key].orEmpty()

    /**
     * Réduit la liste des étapes d'une réponse à partir des événements
     * `Step` / `StepDone` ; les autres événements laissent la liste inchangée.
     */
    fun applyStep(steps: List<JulesStep>, ev: JulesEvent): List<JulesStep> = when (ev) {
        is JulesEvent.Step -> {
            // A repeated Step id is ignored, so the first label and position are kept and replayed
            // events add no duplicate.
            if (steps.any { it.id == ev.id }) steps
            else steps + JulesStep(id = ev.id, label = ev.label.ifBlank { text("step_generic") })
        }
        is JulesEvent.StepDone -> steps.map {
            // A StepDone with an unknown id leaves every step unchanged.
            if (it.id == ev.id) it.copy(done = true) else it
        }
        else -> steps
    }

    /** Libellé de l'étape « en cours » (dernière non terminée), s'il y en a une. */
    fun currentStep(steps: List<JulesStep>): String? = steps.lastOrNull { !it.done }?.label

    /**
     * Heure locale « HH:mm » d'un horodatage ISO 8601. ISO absent ou
     * invalide → chaîne vide.
     */
    fun timeLabel(iso: String?, zone: TimeZone = TimeZone.getDefault()): String {
        // Null or blank input returns "" without attempting a parse.
        if (iso.isNullOrBlank()) return ""
        return try {
            // The string must carry an offset. Without one, parsing throws and the result is "".
            // For example, 10:05 at offset +02:00 prints 08:05 when zone is UTC.
            val instant = OffsetDateTime.parse(iso).toInstant()
            // SimpleDateFormat is not thread-safe, so a new one is built on each call.
            val fmt = SimpleDateFormat("HH:mm", Locale.FRANCE).apply { timeZone = zone }
            fmt.format(Date.from(instant))
        } catch (_: Exception) {
            ""
        }
    }
}
