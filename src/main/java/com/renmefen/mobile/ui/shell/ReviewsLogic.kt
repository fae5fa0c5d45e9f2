package com.renmefen.mobile.ui.shell

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.ApiErrorMessages
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.decodeEnvelope
import com.squareup.moshi.Types

/** Logique pure de l’écran Contrôle du rattrapage : point d’entrée, sélection, comptes, liens, teintes et issue d’une décision. */
internal object ReviewsLogic {

    /** Les 6 statuts d’une proposition. */
    val STATUSES = listOf("pending", "approved", "applied", "rejected", "identical", "failed")

    /** Le point d’entrée n’apparaît que sur un déclencheur par mail, où l’on peut modifier ou rattraper, et dont le rattrapage a un état autre que « none ». */
    fun canOpenReviews(i: InstructionDto): Boolean {
        if (i.trigger != "mail_received") return false
        // A missing backfill status counts as "none", so it hides the entry point.
        return i.can?.let { it.update == true || it.backfill == true } == true && (i.backfillStatus ?: "none") != "none"
    }

    /**
     * A review without a mail gives an empty subject, never null.
     */
    fun subject(r: InstructionReviewDto): String = r.mail?.subject ?: ""
    /** Seule une proposition marquée sélectionnable peut être validée. */
    fun selectable(r: InstructionReviewDto): Boolean = r.selectable == true
    /** Une proposition ne se tranche qu’une fois : seule une proposition « en attente » offre le choix. */
    fun canDecide(r: InstructionReviewDto): Boolean = r.status == "pending"

    /** Les uuid cochés et sélectionnables à valider en lot, ou null s’il n’y en a aucun. */
    fun approveManyPayload(selected: Set<String>, items: List<InstructionReviewDto>): List<String>? =
        items.filter { it.uuid in selected && selectable(it) }.map { it.uuid }.ifEmpty { null }

    /** Un compte robuste aux trous de l’API : une clé manquante compte pour 0. */
    fun count(counts: Map<String, Any?>?, status: String): Int = (counts?.get(status) as? Number)?.toInt() ?: 0

    /** Remplace les `{statut}` et `{total}` du texte par lot par les comptes. */
    fun countsText(tpl: String?, counts: Map<String, Any?>?): String? {
        tpl ?: return null
        var s: String = tpl
        // Placeholders outside this list stay as literal text. With pending=3 and total=10,
        // "{pending}/{total}" gives "3/10".
        for (k in listOf("pending", "approved", "rejected", "identical", "failed", "applied", "total")) {
            // Every occurrence of the placeholder is replaced, and a missing count shows as 0.
            s = s.replace("{$k}", count(counts, k).toString())
        }
        return s
    }

    /** Les champs d’un objet, « nom : valeur », ou null s’il n’y en a aucun. */
    fun fieldsText(o: ReviewObjectDto): String? {
        val fields = o.fields.orEmpty()
        // Fields with a null value are skipped. If none are left, the result is null rather than
        // an empty string.
        return fields.mapNotNull { (k, v) -> v?.toString()?.let { "$k : $it" } }.joinToString(" · ").ifEmpty { null }
    }

    /** Le premier lien non vide des objets d’origine, sinon des lignes de diff. */
    fun objectUrl(r: InstructionReviewDto): String? =
        r.before?.objects?.firstNotNullOfOrNull { it.url?.takeIf { u -> u.isNotBlank() } }
            ?: r.diff?.firstNotNullOfOrNull { it.url?.takeIf { u -> u.isNotBlank() } }

    /** La teinte d’une ligne de diff selon son genre. */
    fun diffTone(kind: String?): String = when (kind) {
        "add", "new_object" -> "success"
        "remove" -> "danger"
        "change" -> "warning"
        else -> "neutral"
    }

    /** La teinte d’un statut de proposition. */
    fun statusTone(status: String?): String = when (status) {
        "pending" -> "pending"
        "approved", "applied" -> "done"
        "rejected" -> "draft"
        "failed" -> "rejected"
        else -> "archived"
    }

    /** L’issue d’une décision selon le code et le corps de la réponse. Un 422 `REVIEW_FAILED` rend la proposition relue avec son message ; toute autre erreur est levée. */
    fun outcome(code: Int, body: String): ReviewOutcome {
        if (code in 200..299) {
            val r: InstructionReviewDto = decodeEnvelope(body, InstructionReviewDto::class.java)
            // Only an explicit `ok: false` counts as a failure. A missing result or flag counts as
            // success.
            return ReviewOutcome(r, r.result?.ok != false, r.result?.message)
        }
        // A code of 0 means no HTTP response came back, so it is reported as a network error and
        // the body is never read.
        if (code == 0) throw ApiException("NETWORK", ApiErrorMessages.network(null))
        @Suppress("UNCHECKED_CAST")
        val type = Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
        // A body that is not a JSON object gives a null root. It then falls through to the generic
        // error below instead of throwing here.
        val root = runCatching { ApiClient.moshi.adapter<Map<String, Any?>>(type).fromJson(body) }.getOrNull()
        val err = root?.get("error") as? Map<String, Any?>
        // Only a 422 whose error code is REVIEW_FAILED becomes an outcome rather than an
        // exception. It is always reported as not ok, and the review is null when the details
        // carry none.
        if (code == 422 && err?.get("code") == "REVIEW_FAILED") {
            val details = err?.get("details") as? Map<String, Any?>
            val review = (details?.get("review") as? Map<String, Any?>)?.let {
                ApiClient.moshi.adapter(InstructionReviewDto::class.java).fromJsonValue(it)
            }
            return ReviewOutcome(review, false, err?.get("message") as? String)
        }
        throw ApiClient.errorOf(code, body)
    }

    /** Les messages à remonter d’une approbation groupée : les échecs d’abord (liste triée). */
    fun manyMessages(r: ReviewApproveManyDto): List<String> =
        (r.results.orEmpty()).sortedBy { it.ok == true }.mapNotNull { it.message?.takeIf { m -> m.isNotBlank() } }

    /** Les libellés de repli quand l’API n’en fournit pas. */
    object Fallback {
        const val TITLE = "Contrôle du rattrapage"
        const val OPEN = "Contrôler les mails déjà reçus"
        const val BEFORE = "Traité à l'origine"
        const val PROPOSAL = "Jules propose"
        const val APPROVE = "Valider"
        const val REJECT = "Rejeter"
        const val OPEN_MAIL = "Ouvrir le mail"
        const val OPEN_OBJECT = "Ouvrir l'objet"
        const val APPROVE_SELECTION = "Valider la sélection"
        const val REMOVE_HINT = "à supprimer à la main si vous êtes d'accord"
    }
}
