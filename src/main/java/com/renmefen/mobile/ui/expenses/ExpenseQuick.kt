package com.renmefen.mobile.ui.expenses

import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.ConfigSettings
import com.renmefen.mobile.data.UploadFile
import com.renmefen.mobile.ui.components.PickedFile
import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.forms.ServerFormValues
import java.security.MessageDigest
import java.time.LocalDate

/**
 * Capture express des notes de frais : r\u00e8gles pures de l'\u00e9cran (justificatifs
 * en s\u00e9lection multiple, cap lu depuis les r\u00e9glages expense.quickMaxReceipts,
 * cap 5 de secours).
 *
 * Le formulaire `expense_quick` porte les bornes ; l'\u00e9cran les lit via le
 * sch\u00e9ma (forms.schema.expense_quick) et retombe sur les d\u00e9fauts ci-dessous
 * s'il est absent.
 */
object ExpenseQuick {

    /** Cap de secours quand ni les r\u00e9glages ni le formulaire n'en donnent. */
    const val DEFAULT_MAX_RECEIPTS = 5

    /** Poids max d'un fichier en Ko par d\u00e9faut. */
    const val DEFAULT_MAX_KB = 10240

    /** Longueur max du commentaire par d\u00e9faut. */
    const val COMMENT_MAX = 1000

    /** Types admis quand le formulaire ne les expose pas. */
    val DEFAULT_MIMES = listOf(
        "application/pdf", "image/jpeg", "image/png", "image/webp", "image/heic", "image/heif",
    )

    /** Capability annon\u00e7ant la capture express. */
    const val CAPABILITY = "hr.expenses.quick"

    /** Capability exposant le sch\u00e9ma du formulaire `expense_quick`. */
    const val SCHEMA_CAPABILITY = "forms.schema.expense_quick"

    /**
     * Capture express si la capability est annonc\u00e9e et que le mode de capture
     * des r\u00e9glages (par d\u00e9faut `express`) vaut `express`.
     */
    fun isExpress(capabilityAnnounced: Boolean, settings: ConfigSettings?): Boolean =
        capabilityAnnounced && (settings?.expense?.captureMode ?: "express").equals("express", ignoreCase = true)

    /** Capacit\u00e9 du s\u00e9lecteur : bornes d\u00e9clar\u00e9es, cap 5 en filet, entre 1 et 10. */
    fun maxReceipts(settings: ConfigSettings?, schema: ServerFormSchema?): Int {
        // Precedence is the settings value, then the form's max_receipts setting, then the
        // receipts field's maxFiles. A missing form setting is passed on as an empty string.
        val v = settings?.expense?.quickMaxReceipts
            ?: ServerFormValues.number(schema?.settingString("max_receipts") ?: "")?.toInt()
            ?: schema?.field("receipts")?.maxFiles
        // Whatever the source, the cap stays between 1 and 10: 0 becomes 1, 25 becomes 10, and no
        // value at all gives 5.
        return (v ?: DEFAULT_MAX_RECEIPTS).coerceIn(1, 10)
    }

    /** Cap de poids expos\u00e9 (control max_kb, sinon le r\u00e9glage, sinon 10 Mo). */
    fun maxKb(schema: ServerFormSchema?): Int =
        schema?.field("receipts")?.maxKb
            ?: ServerFormValues.number(schema?.settingString("receipt_max_kb") ?: "")?.toInt()
            ?: DEFAULT_MAX_KB

    /** Types admis (liste du formulaire, sinon le r\u00e9glage, sinon les d\u00e9fauts). */
    fun mimes(schema: ServerFormSchema?): List<String> =
        schema?.field("receipts")?.mimetypes?.takeIf { it.isNotEmpty() }
            ?: ServerFormValues.list(schema?.setting("receipt_mimetypes"))
                .takeIf { it.isNotEmpty() } ?: DEFAULT_MIMES

    /** Longueur max du commentaire (maxlength du formulaire). */
    fun commentMax(schema: ServerFormSchema?): Int = schema?.maxLength("comment") ?: COMMENT_MAX

    /** Libell\u00e9 du commentaire ("Commentaire" par d\u00e9faut). */
    fun commentLabel(schema: ServerFormSchema?): String = schema?.label("comment", "Commentaire") ?: "Commentaire"

    /**
     * Borne le commentaire saisi : un texte qui s'allonge au-del\u00e0 du cap est
     * tronqu\u00e9, ou l'ancien est gard\u00e9 s'il atteignait d\u00e9j\u00e0 le cap ; un texte
     * qui raccourcit passe tel quel.
     */
    fun clipComment(schema: ServerFormSchema?, old: String, new: String): String {
        val limit = commentMax(schema)
        // Text within the limit, or not longer than before, passes as is, so an over-long comment
        // can still be shortened one edit at a time.
        if (new.length <= limit || new.length <= old.length) return new
        // Keeping the old text avoids cutting off its end when characters are inserted in the
        // middle. With limit 1000, old 1000 and new 1005, the old text stays; with old 990 and new
        // 1010, the first 1000 characters are kept.
        if (old.length >= limit) return old // cap d\u00e9j\u00e0 atteint
        return new.take(limit)
    }

    /** Fichiers encore ajoutables sous le cap. */
    fun slotsLeft(current: Int, max: Int): Int = (max - current).coerceAtLeast(0)

    /**
     * Ajoute les fichiers choisis dans la limite des places restantes. Renvoie
     * la liste \u00e9tendue et le nombre ignor\u00e9.
     */
    fun addPicked(current: List<PickedFile>, picked: List<PickedFile>, max: Int): Pair<List<PickedFile>, Int> {
        // slotsLeft is never negative, so a full list takes nothing. With max 5, 3 held and 4
        // picked, 2 are added and 2 are reported as ignored.
        val keep = picked.take(slotsLeft(current.size, max))
        return (current + keep) to (picked.size - keep.size)
    }

    /** Message affich\u00e9 quand le cap de justificatifs est d\u00e9pass\u00e9. */
    fun tooManyMessage(max: Int): String = "Vous pouvez joindre $max justificatif${if (max > 1) "s" else ""} au plus."

    /**
     * Erreurs bloquantes avant envoi : au moins un justificatif, et les liens
     * affich\u00e9s et requis \u00e0 l'envoi. Un champ masqu\u00e9 ne bloque rien.
     */
    fun issues(schema: ServerFormSchema?, files: List<PickedFile>, affaireId: Long?, customerId: Long?): Map<String, String> {
        val out = mutableMapOf<String, String>()
        if (files.isEmpty()) out["receipts"] = "Ajoutez au moins une photo ou un fichier."
        // A link is checked only when it is both shown and required on submit. A hidden field
        // never blocks, even when required.
        if (ExpenseLinks.shown(schema, "affaire_id") && ExpenseLinks.requiredOnSubmit(schema, "affaire_id") && affaireId == null) {
            out["affaire_id"] = "Choisissez une affaire."
        }
        if (ExpenseLinks.shown(schema, "customer_id") && ExpenseLinks.requiredOnSubmit(schema, "customer_id") && customerId == null) {
            out["customer_id"] = "Choisissez un client."
        }
        return out
    }

    /**
     * Champs texte de l'envoi : le commentaire s'il n'est pas vide, les liens
     * via [ExpenseLinks], la date du jour.
     */
    fun fields(schema: ServerFormSchema?, comment: String, affaireId: Long?, customerId: Long?, today: LocalDate): Map<String, String> {
        val m = mutableMapOf<String, String>()
        val c = comment.trim()
        if (c.isNotEmpty()) m["comment"] = c
        ExpenseLinks.addTo(m, schema, affaireId, customerId)
        // The date is set last, so it replaces any date key added earlier. It is always today's
        // date in ISO yyyy-MM-dd form.
        m["date"] = today.toString()
        return m
    }

    /** Parts multipart `receipts[]` ; un nom vide devient justificatif_N.jpg. */
    fun uploadFiles(files: List<PickedFile>): List<UploadFile> = files.mapIndexed { i, f ->
        UploadFile(
            "receipts[]",
            f.name.ifBlank { "justificatif_${i + 1}.jpg" },
            f.bytes,
            f.mime,
        )
    }

    /**
     * Empreinte SHA-256 des octets, des mimes et des champs de l'envoi :
     * m\u00eames justificatifs, commentaire et rattachements donnent la m\u00eame
     * empreinte ; toute modification en donne une nouvelle.
     */
    fun fingerprint(files: List<PickedFile>, comment: String, affaireId: Long?, customerId: Long?): String {
        val md = MessageDigest.getInstance("SHA-256")
        // File order changes the digest. File names are not hashed, so renaming a receipt keeps
        // the same fingerprint.
        files.forEach {
            md.update(it.bytes)
            md.update(it.mime.toByteArray())
        }
        // The comment is trimmed as in fields(), and null links hash as empty text, so
        // whitespace-only edits do not change the fingerprint.
        md.update("|${comment.trim()}|${affaireId ?: ""}|${customerId ?: ""}".toByteArray())
        // Each byte becomes two lowercase hex digits, and negative bytes are formatted unsigned,
        // giving 64 characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Message de carte d'erreur d'envoi. */
    fun sendError(e: Throwable): String? = when {
        e is ApiException && e.code == "NETWORK" ->
            "Pas de r\u00e9seau : vos photos sont conserv\u00e9es. R\u00e9essayez d\u00e8s que la connexion est revenue."
        e is ApiException && e.code == "NO_RECEIPT" -> "Ajoutez au moins une photo ou un fichier."
        // The server message is passed through and may be null, which is why the result is
        // nullable.
        e is ApiException && e.code == "TOO_MANY_FILES" -> e.message
        else -> e.message ?: "Envoi impossible."
    }

    /** Erreur r\u00e9seau (code NETWORK). */
    fun isNetwork(e: Throwable): Boolean = e is ApiException && e.code == "NETWORK"

    /**
     * Erreurs par champ de l'\u00e9cran : les cl\u00e9s `receipt*` sont regroup\u00e9es sous
     * `receipts`, seules les cl\u00e9s des champs de l'\u00e9cran (`receipts`,
     * `comment`, `affaire_id`, `customer_id`) sont gard\u00e9es.
     */
    fun fieldErrors(e: Throwable): Map<String, String> =
        ((e as? ApiException)?.fieldErrors ?: emptyMap()).mapKeys { (k, _) ->
            if (k.startsWith("receipt")) "receipts" else k
        }.filterKeys { it in setOf("receipts", "comment", "affaire_id", "customer_id") }

    // ── Lecture du montant en attente ────────────────────
    const val POLL_INTERVAL_MS = 4000L
    /**
     * If attempts are counted from 0, this allows 8 polls 4 s apart, about 32 s before polling
     * stops.
     */
    const val POLL_MAX_ATTEMPTS = 8

    /** Code d'erreur renvoy\u00e9 quand le montant manque. */
    const val AMOUNT_MISSING = "AMOUNT_MISSING"

    /** Relance tant que le montant est en attente et que la borne n'est pas atteinte. */
    fun shouldPoll(amountPending: Boolean?, attempt: Int): Boolean =
        amountPending == true && attempt < POLL_MAX_ATTEMPTS

    /**
     * Libell\u00e9 du total d'une note : "Montant en cours de lecture" tant que le
     * montant est en attente, rien pour une capture rapide sans montant
     * positif, sinon le montant format\u00e9.
     */
    fun totalText(amountPending: Boolean?, total: Double?, captureMode: String?, isMine: Boolean?): String? = when {
        // A pending reading takes priority over any total already known.
        amountPending == true -> "Montant en cours de lecture"
        // A null isMine counts as the user's own note. Someone else's quick note with no amount
        // still shows "0,00 €".
        captureMode == "quick" && isMine != false && (total ?: 0.0) <= 0.0 -> null
        else -> expenseFmtMoney(total)
    }

    /** Montant d'une ligne : vide en attente de lecture, "À compléter" tant que la revue est requise sans montant. */
    fun lineAmountText(line: ExpenseLine, noteAmountPending: Boolean?, isMine: Boolean?): String? = when {
        // This is checked before needsReview, so a line still being read shows nothing rather than
        // "À compléter".
        noteAmountPending == true && isMine != false && (line.amount ?: 0.0) <= 0.0 -> null
        line.needsReview == true && (line.amount ?: 0.0) <= 0.0 -> "À compléter"
        else -> expenseFmtMoney(line.amount)
    }

    /** Badge des lignes \u00e0 compl\u00e9ter, avec leur nombre au-del\u00e0 d'une. */
    fun reviewBadge(needsReviewCount: Int?): String? {
        // A null or zero count shows no badge; a count of 3 gives "Montant à compléter (3)".
        val n = needsReviewCount ?: return null
        if (n <= 0) return null
        return if (n == 1) TO_COMPLETE else "$TO_COMPLETE ($n)"
    }

    /**
     * Total d'une note dans la liste : un total nul avec des lignes \u00e0 revoir
     * devient "Montant \u00e0 compl\u00e9ter" au lieu d'un faux "0,00 \u20ac".
     */
    fun listTotalText(total: Double?, needsReviewCount: Int?): String =
        if ((needsReviewCount ?: 0) > 0 && (total ?: 0.0) <= 0.0) TO_COMPLETE else expenseFmtMoney(total)

    // ── Compl\u00e9tion du montant ──
    const val FORM = "expense_quick"

    const val COMPLETE_LABEL = "Compl\u00e9ter le montant"
    const val PENDING_LABEL = "Montant en cours de lecture"
    const val TO_COMPLETE = "Montant \u00e0 compl\u00e9ter"

    /** Compl\u00e9tion possible si la note autorise `review` et que la ligne attend une revue. */
    fun canComplete(noteCan: Map<String, Boolean>?, line: ExpenseLine): Boolean =
        noteCan?.get("review") == true && line.needsReview == true

    /** Montant saisi strictement positif et fini, sinon null. */
    fun parseAmount(text: String): Double? {
        val value = ServerFormValues.number(text) ?: return null
        // NaN fails every comparison, so value <= 0 does not catch it and it needs its own check.
        // Zero, negatives and infinities are rejected as well.
        if (value <= 0 || value.isInfinite() || value.isNaN()) return null
        return value
    }

    /** Corps de compl\u00e9tion : montant arrondi au centime. */
    fun reviewBody(amount: Double): Map<String, Any> =
        mapOf("amount" to Math.round(amount * 100.0) / 100.0)

    /**
     * A null error is never treated as a missing amount.
     */
    fun isAmountMissing(e: Throwable?): Boolean = e is ApiException && e.code == AMOUNT_MISSING

    /** Message d'un montant manquant ou nul. */
    fun reviewMissingAmount(): String = "Saisissez un montant sup\u00e9rieur \u00e0 0."
}
