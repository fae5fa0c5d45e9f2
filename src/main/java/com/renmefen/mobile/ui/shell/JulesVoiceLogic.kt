/*
 * Turns an assistant chat's Markdown replies and voice transcriptions into speech decisions.
 * parseReadAloud and shouldReadAloud decide whether a reply is read aloud. speakable, sentences
 * and spokenSummary clean the Markdown into prose and trim it to a sentence-bounded summary;
 * lastSentenceBoundary finds a clean cut point in text that is still arriving. voiceTarget picks
 * the action a spoken yes or no would apply to, and decide combines that target with localCommand
 * to classify a transcription. The rest picks a French voice and maps recognizer error codes to
 * messages; the only shared state is the fixed phrase sets.
 */
package com.renmefen.mobile.ui.shell

import android.speech.SpeechRecognizer
import java.text.Normalizer
import java.util.Locale

object JulesVoiceLogic {
    /**
     * Character budget for spokenSummary; each kept sentence costs its length plus one for the
     * joining space.
     */
    const val SPOKEN_BUDGET = 320

    /**
     * Appended by spokenSummary only when it drops at least one sentence.
     */
    const val REST_ON_SCREEN = "Le reste est à l'écran."

    const val NO_FRENCH_VOICE =
        "Aucune voix française installée sur ce téléphone : Jules répond par écrit."

    /**
     * The stored string is matched against each entry's stored value; a null or unknown value
     * falls back to the legacy flag, and a null flag gives VOICE.
     */
    fun parseReadAloud(stored: String?, legacyReadAloud: Boolean? = null): JulesReadAloud {
        JulesReadAloud.entries.firstOrNull { it.stored == stored }?.let { return it }
        // Migration : l'ancien réglage booléen à false devient NEVER, tout autre cas VOICE.
        return if (legacyReadAloud == false) JulesReadAloud.NEVER else JulesReadAloud.VOICE
    }

    /** Lecture à voix haute : toujours en ALWAYS, seulement si la demande était vocale en VOICE. */
    fun shouldReadAloud(mode: JulesReadAloud, askedByVoice: Boolean): Boolean =
        when (mode) {
            JulesReadAloud.ALWAYS -> true
            JulesReadAloud.VOICE -> askedByVoice
            JulesReadAloud.NEVER -> false
        }

    // ─── Commandes vocales locales ───────────────────────────────────────

    /** Minuscules sans accents, ponctuation remplacée par des espaces simples. */
    fun normalize(s: String): String {
        // NFD splits an accented letter into a base letter and combining marks (category Mn),
        // which the next line strips, so "é" becomes "e".
        val decomposed = Normalizer.normalize(s, Normalizer.Form.NFD)
        val withoutAccents = decomposed.replace(Regex("\\p{Mn}+"), "")
        // Each character that is not a letter or digit becomes a space, then split and filter
        // collapse runs of spaces and trim the ends: "D'accord !" becomes "d accord", which
        // matches confirmPhrases.
        return withoutAccents.lowercase(Locale.FRENCH)
            .map { if (it.isLetterOrDigit()) it else ' ' }
            .joinToString("")
            .split(' ')
            .filter { it.isNotEmpty() }
            .joinToString(" ")
    }

    // Phrases closes, comparées telles quelles au texte normalisé.
    private val confirmPhrases = setOf(
        "oui", "ouais", "ok", "okay", "d accord", "confirme", "confirmer",
        "je confirme", "valide", "je valide", "vas y", "go", "fais le", "fais la",
        "c est bon", "exactement", "tout a fait", "oui confirme", "oui vas y",
        "oui fais le", "oui valide", "oui c est bon", "affirmatif", "envoie",
        "lance", "lance le", "oui je confirme",
    )

    private val cancelPhrases = setOf(
        "non", "annule", "annuler", "j annule", "laisse tomber", "abandonne",
        "oublie", "non merci", "pas maintenant", "surtout pas", "non annule",
        "non laisse tomber", "arrete", "arrete ca",
    )

    /**
     * Stop phrases are the only ones checked when no confirmation is pending.
     */
    private val stopPhrases = setOf(
        "stop", "tais toi", "silence", "chut", "ca suffit", "coupe", "pause",
        "stop jules", "jules stop",
    )

    /**
     * Matching is on the whole normalized phrase, so "oui merci" gives null and is sent on as
     * ordinary text. Stop is tested first, so it wins even during a confirmation.
     */
    fun localCommand(text: String, pendingConfirmation: Boolean): JulesVoiceCommand? {
        val phrase = normalize(text)
        if (phrase.isEmpty()) return null
        if (phrase in stopPhrases) return JulesVoiceCommand.STOP
        if (!pendingConfirmation) return null
        return when {
            phrase in confirmPhrases -> JulesVoiceCommand.CONFIRM
            phrase in cancelPhrases -> JulesVoiceCommand.CANCEL
            else -> null
        }
    }

    // ─── Prose vocale et résumé dicté ────────────────────────────────────

    /** Relit un Markdown comme on le dirait à voix haute. */
    fun speakable(markdown: String): String {
        var text = markdown
        // The lazy match removes each fenced block separately. This must run before the backtick
        // strip below, or the code inside the fences would be read aloud.
        text = text.replace(Regex("```[\\s\\S]*?```"), " ")
        // The link keeps its visible text and loses its parenthesised target; this runs before the
        // bare-URL removal.
        text = text.replace(Regex("\\[([^\\]]+)\\]\\([^)]*\\)"), "$1")
        text = text.replace(Regex("https?://\\S+"), "")
        text = text.replace(Regex("(?m)^\\s{0,3}#{1,6}\\s*"), "")
        text = text.replace(Regex("(?m)^\\s*>\\s?"), "")
        text = text.replace(Regex("(?m)^\\s*[-*•]\\s+"), "")
        // "**" and "__" come before "*" and "_" in the list. Every occurrence is removed,
        // including ones inside words.
        for (mark in listOf("**", "__", "*", "_", "`", "~~")) {
            text = text.replace(mark, "")
        }
        // Tableaux : les lignes de séparation disparaissent, les cellules sont séparées par des virgules.
        text = text.replace(Regex("(?m)^\\s*\\|?[-: |]{3,}\\|?\\s*$"), "")
        text = text.replace(Regex("\\s*\\|\\s*"), ", ")
        // Symboles dits en toutes lettres.
        text = text.replace(" € ", " euros ").replace("€", " euros")
        text = text.replace("→", ", ").replace("&", " et ")
        // Each run of newlines becomes ". ", so headings and list items are spoken as separate
        // sentences. The next two lines collapse the doubled punctuation this creates, so "Titre
        // :\nSuite" becomes "Titre : Suite".
        text = text.replace(Regex("\\s*\n+\\s*"), ". ")
        text = text.replace(Regex("([.!?…:])\\s*\\.(\\s*\\.)*"), "$1")
        text = text.replace(Regex("\\.(\\s*\\.)+"), ".")
        // Strips leading punctuation left over when the text began with a blank or removed line.
        text = text.replace(Regex("^[,.\\s]+"), "")
        text = text.replace(Regex("\\s{2,}"), " ")
        return text.trim()
    }

    /** Découpe une prose déjà propre en phrases complètes. */
    fun sentences(text: String): List<String> {
        // A sentence ends at . ! ? or … followed by a space or newline, or at the end of the text.
        // A dot between two digits does not end it, so "3.5 kg. Ok" gives "3.5 kg." and "Ok".
        val out = mutableListOf<String>()
        val current = StringBuilder()
        for (index in text.indices) {
            val ch = text[index]
            current.append(ch)
            val endsSentence = ch in ".!?…" &&
                !(ch == '.' && index > 0 && index + 1 < text.length &&
                    text[index - 1].isDigit() && text[index + 1].isDigit())
            if (endsSentence) {
                // The end of the text counts as a space, so final punctuation closes the last
                // sentence.
                val next = if (index + 1 < text.length) text[index + 1] else ' '
                if (next == ' ' || next == '\n') {
                    out.add(current.toString().trim())
                    current.clear()
                }
            }
        }
        val tail = current.toString().trim()
        if (tail.isNotEmpty()) out.add(tail)
        // Drops fragments with no letter or digit, such as a stray ". ".
        return out.filter { sentence -> sentence.any { it.isLetterOrDigit() } }
    }

    /**
     * Résumé aux frontières de phrase dans la limite de [budget] caractères ;
     * la première phrase est toujours gardée.
     */
    fun spokenSummary(markdown: String, budget: Int = SPOKEN_BUDGET): String {
        // Stops at the first sentence that does not fit and never skips ahead to a shorter one.
        // With a budget of 320 and sentences of 200 and 150 characters, used becomes 201 and 201 +
        // 150 > 320, so the first sentence plus REST_ON_SCREEN is returned.
        val all = sentences(speakable(markdown))
        if (all.isEmpty()) return ""
        val kept = mutableListOf<String>()
        var used = 0
        for (sentence in all) {
            if (kept.isNotEmpty() && used + sentence.length > budget) break
            kept.add(sentence)
            used += sentence.length + 1
        }
        val summary = kept.joinToString(" ")
        return if (kept.size < all.size) "$summary $REST_ON_SCREEN" else summary
    }

    /**
     * Dernière frontière de phrase (ou de ligne) : tout ce qui précède peut
     * être remis au moteur vocal sans couper un mot. Un saut de ligne compte
     * aussi comme frontière.
     */
    fun lastSentenceBoundary(s: String): Int? {
        // Returns the index just past the last boundary, or null if there is none. Punctuation at
        // the very end of s is not a boundary, since the next character has not arrived yet:
        // "Bonjour. Il fait" gives 8.
        var boundary: Int? = null
        for (index in s.indices) {
            val ch = s[index]
            if (ch == '\n') {
                boundary = index + 1
            } else if (ch in ".!?…" && index + 1 < s.length) {
                if (ch == '.' && index > 0 && s[index - 1].isDigit() && s[index + 1].isDigit()) continue
                if (s[index + 1] == ' ' || s[index + 1] == '\n') boundary = index + 1
            }
        }
        return boundary
    }

    /**
     * Question de confirmation vocale : nomme la première action à confirmer.
     */
    fun confirmQuestion(labels: List<String>): String? = when {
        // Only the first label is spoken; with several labels the count is announced too.
        labels.isEmpty() -> null
        labels.size == 1 -> "Je confirme : ${labels[0]} ? Dites oui ou non."
        else -> "J'ai ${labels.size} actions à confirmer. Première : " +
            "${labels[0]}. On y va ? Dites oui ou non."
    }

    // ─── Décisions d'interface ───────────────────────────────────────────

    /** Action encore « à portée de voix » : premier pending avec token, non expiré. */
    fun voiceTarget(messages: List<AssistantMessage>, now: Long = System.currentTimeMillis()): JulesVoiceTarget? {
        // Only the last message counts, and only once it is a finished assistant message. Its
        // actions are scanned in order, and the first pending, unexpired one with a non-blank
        // token wins. The label falls back to the action name, then to a generic phrase.
        val last = messages.lastOrNull() ?: return null
        if (last.role != "assistant" || last.streaming) return null
        last.actions.forEachIndexed { index, action ->
            val token = action.dto.token
            if (action.status == JulesActionStatus.PENDING &&
                !token.isNullOrBlank() && !action.isExpired(now)
            ) {
                return JulesVoiceTarget(
                    last.localId,
                    index,
                    token,
                    action.dto.label?.takeIf { it.isNotBlank() }
                        ?: action.dto.action
                        ?: "l'action proposée",
                )
            }
        }
        return null
    }

    /**
     * atStart is the target when listening began and now is the current one. Text that is not a
     * local command is sent trimmed.
     */
    fun decide(text: String, atStart: JulesVoiceTarget?, now: JulesVoiceTarget?): JulesVoiceDecision {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return JulesVoiceDecision.Ignore
        val command = localCommand(trimmed, pendingConfirmation = atStart != null || now != null)
            ?: return JulesVoiceDecision.Send(trimmed)
        return when (command) {
            JulesVoiceCommand.STOP -> JulesVoiceDecision.Stop
            JulesVoiceCommand.CONFIRM -> {
                // A yes or no applies only when both targets are non-null and equal by equals;
                // otherwise the answer is Stale and is not applied to a different action. For
                // example, atStart null and now set makes "oui" Stale.
                if (now == null || atStart != now) JulesVoiceDecision.Stale
                else JulesVoiceDecision.Confirm(now)
            }
            JulesVoiceCommand.CANCEL -> {
                if (now == null || atStart != now) JulesVoiceDecision.Stale
                else JulesVoiceDecision.Cancel(now)
            }
        }
    }

    // ─── Sélection de la voix et tri des erreurs ─────────────────────────

    fun bestVoice(voices: List<JulesVoiceCandidate>): JulesVoiceCandidate? = voices
        .filter { it.language.lowercase() in setOf("fr", "fra") && !it.networkRequired && it.installed }
        .sortedWith(
            compareByDescending<JulesVoiceCandidate> { it.country.uppercase() in setOf("FR", "FRA") }
                .thenByDescending { it.quality }
                .thenBy { it.latency }
                .thenBy { it.name },
        )
        .firstOrNull()

    /** Voix parlée : OBLIGATOIREMENT française ; sinon null (écriture seule). */
    fun speechVoice(languageAvailable: Boolean, voices: List<JulesVoiceCandidate>): JulesVoiceCandidate? =
        if (languageAvailable) bestVoice(voices) else null

    /**
     * Null means no message is shown: these codes cover a client-side stop, silence, no match or a
     * disconnected server. Codes not listed get the generic failure text.
     */
    fun recognitionErrorText(code: Int): String? = when (code) {
        SpeechRecognizer.ERROR_NETWORK,
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
        ->
            "Reconnaissance vocale indisponible sans réseau : installez le français hors " +
                "connexion (Réglages › Système › Langues › Reconnaissance vocale). " +
                "Vous pouvez toujours écrire."
        SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE,
        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
        ->
            "Le français n'est pas disponible pour la reconnaissance vocale sur cet appareil."
        SpeechRecognizer.ERROR_AUDIO -> "Le micro n'a pas pu démarrer (déjà utilisé ?)."
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY ->
            "La reconnaissance vocale est occupée : réessayez dans un instant."
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
            "Le micro est refusé pour KRM. Vous pouvez toujours écrire à Jules."
        // Pas de message : arrêt côté client, silence, rien reconnu ou serveur déconnecté.
        SpeechRecognizer.ERROR_CLIENT,
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
        SpeechRecognizer.ERROR_NO_MATCH,
        SpeechRecognizer.ERROR_SERVER_DISCONNECTED,
        -> null
        else -> "La reconnaissance vocale a échoué. Vous pouvez toujours écrire."
    }
}
