package com.renmefen.mobile.ui.expenses

import com.renmefen.mobile.ui.forms.ServerFormOption
import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.forms.ServerFormValues
import java.time.LocalDate

/**
 * Moteur générique **pur et testable** : transforme un [ServerFormSchema] en validation, labels et
 * contraintes d'upload. Aucun import Android/réseau.
 *
 * La garde de la description suit la VALEUR (longueur), pas le nom du champ : la borne vient de
 * [descriptionMax], donc du `maxLength` serveur quand il existe.
 */
object ExpenseLineForm {

    /** clé catalogue du formulaire. */
    const val FORM = "expense_line"
    /** capacité autorisant l'écran. */
    const val CAPABILITY = "forms.schema.expense_line"

    // ── Fallbacks de DERNIER RECOURS (schéma absent). Ils ne se substituent JAMAIS à une valeur
    //    serveur présente. ──
    const val DESCRIPTION_MAX = 255
    const val DEFAULT_RECEIPT_MAX_KB = 10_240

    // ══════════════════════════ Labels serveur ══════════════════════════

    /** Libellé depuis le schéma, sinon [fallback] (le fallback reste la règle de dernier recours). */
    fun label(schema: ServerFormSchema?, key: String, fallback: String): String =
        schema?.label(key, fallback) ?: fallback

    /** Siblings pour évaluer les conditionnelles du schéma. */
    private fun siblings(category: ExpenseCategory?): Map<String, Any?> =
        mapOf("category_id" to category?.id?.toString())

    private fun option(schema: ServerFormSchema?, category: ExpenseCategory?): ServerFormOption? {
        if (category == null || schema == null) return null
        val opts = schema.field("category_id")?.options ?: return null
        return opts.firstOrNull { it.value == category.id.toString() }
    }

    /** La catégorie active-t-elle le mode kilométrique ? Le schéma fait foi ; repli = booléen local. */
    fun isMileage(schema: ServerFormSchema?, category: ExpenseCategory?): Boolean {
        if (category == null) return false
        val serverFlag = option(schema, category)?.extra?.get("is_mileage")
        // Any server value other than "true" or "1" means false, even if the local category says
        // true. The local flag is used only when the server sends nothing.
        if (serverFlag != null) return serverFlag == "true" || serverFlag == "1"
        return category.isMileage == true
    }

    /**
     * Requis conditionnel par article de schéma ; sans schéma, clé inconnue ou catégorie absente,
     * le [fallback] (booléen local). Évalue la règle serveur avec la catégorie comme sibling.
     */
    private fun requiredBy(
        schema: ServerFormSchema?,
        key: String,
        category: ExpenseCategory?,
        fallback: Boolean,
    ): Boolean {
        // Without a category the local fallback is used even when the schema has the field,
        // because the rule needs `category_id` as a sibling.
        if (schema == null || !schema.has(key) || category == null) return fallback
        return schema.isRequired(key, siblings(category))
    }

    /** Le justificatif est exigé pour cette catégorie ? Schéma serveur, sinon booléen local. */
    fun requiresReceipt(schema: ServerFormSchema?, category: ExpenseCategory?): Boolean =
        requiredBy(schema, "receipt", category, category?.requiresReceipt == true)

    /** Plafond montant de la catégorie : schéma (par option de catégorie), sinon la catégorie locale. */
    fun maxAmount(schema: ServerFormSchema?, category: ExpenseCategory?): Double? {
        if (category == null) return null
        return schema?.maxByOption("amount", siblings(category)) ?: category.maxAmount
    }

    /** Taille max du justificatif (Ko) : champ receipt, settings, sinon défaut. */
    fun receiptMaxKb(schema: ServerFormSchema?): Int {
        // The field's `maxKb` is taken as it comes. The setting is tried as a number, then as a
        // string, and must be > 0 either way.
        schema?.field("receipt")?.maxKb?.let { return it }
        (schema?.setting("receipt_max_kb") as? Number)?.toInt()?.takeIf { it > 0 }?.let { return it }
        schema?.settingString("receipt_max_kb")?.toIntOrNull()?.takeIf { it > 0 }?.let { return it }
        return DEFAULT_RECEIPT_MAX_KB
    }

    /** Libellé de la taille max du justificatif. */
    fun receiptMaxLabel(schema: ServerFormSchema?): String =
        ServerFormValues.sizeLabel(receiptMaxKb(schema))

    /** Le serveur accepte-t-il le MIME JPEG (celui que le client émet) ? Vrai si aucune contrainte. */
    fun acceptsJpeg(schema: ServerFormSchema?): Boolean {
        val list = schema?.field("receipt")?.mimetypes
            ?: (schema?.setting("receipt_mimetypes") as? List<*>)?.filterIsInstance<String>()
        // A null or empty list means no MIME constraint, so JPEG is accepted.
        if (list.isNullOrEmpty()) return true
        return list.any { it.equals("image/jpeg", true) || it.equals("image/jpg", true) || it == "image/*" }
    }

    /** Borne de description serveur (`maxLength`), sinon le défaut. */
    fun descriptionMax(schema: ServerFormSchema?): Int =
        schema?.maxLength("description") ?: DESCRIPTION_MAX

    // ================= Schéma-driven =================

    /** Libellé décoré (obligatoire/optionnel) selon le schéma, conditionnelles évaluées. */
    fun labelWithMark(
        schema: ServerFormSchema?,
        key: String,
        fallback: String,
        category: ExpenseCategory?,
    ): String = schema?.labelWithMark(key, fallback, siblings(category)) ?: fallback

    /** Le champ peut rester vide ? (aucune autorité chargée ⇒ [fallback] : saisie libre par défaut). */
    fun isOptional(
        schema: ServerFormSchema?,
        key: String,
        category: ExpenseCategory?,
        fallback: Boolean = true,
    ): Boolean {
        if (schema == null || !schema.has(key)) return fallback
        return !schema.isRequired(key, siblings(category))
    }

    /** Le client propose-t-il la saisie (vs affichage seul / masqué) ? `true` sans autorité. */
    fun editable(schema: ServerFormSchema?, key: String): Boolean =
        schema?.isEditable(key) ?: true

    /** La soumission est-elle autorisée (`can_submit` serveur) ? `true` sans autorité. */
    fun canSubmit(schema: ServerFormSchema?): Boolean = schema?.canSubmit ?: true

    /** Valeur BOOLÉENNE d'un pivot de catégorie : `"true"`/`"1"` = true, autre valeur = false, null si absente. */
    private fun parseFlag(v: String?): Boolean? = v?.let { it == "true" || it == "1" }

    /**
     * Catégories du picker, enrichies serveur : options SERVEUR (value+label), étendues avec les pivots
     * `extra` (color/requires_receipt/is_mileage/max_amount). `extra` = overlay gagnant ; à défaut,
     * repli sur la catégorie locale de même id. Aucune option exploitable ⇒ liste locale.
     *
     * La sélection `current` est **toujours incluse**, sinon le picker afficherait un libellé
     * incohérent avec l'id soumis.
     */
    fun categories(
        schema: ServerFormSchema?,
        fallback: List<ExpenseCategory>,
        current: ExpenseCategory? = null,
    ): List<ExpenseCategory> {
        // Options whose value isn't a Long id are dropped. If none remain, the local list is used
        // whole.
        val srv = schema?.field("category_id")?.options?.takeIf { it.isNotEmpty() }?.mapNotNull { opt ->
            val id = opt.value.trim().toLongOrNull() ?: return@mapNotNull null
            val base = fallback.firstOrNull { it.id == id }
            ExpenseCategory(
                id = id,
                name = opt.label.takeIf { it.isNotBlank() } ?: base?.name,
                color = opt.extra["color"] ?: base?.color,
                requiresReceipt = parseFlag(opt.extra["requires_receipt"]) ?: base?.requiresReceipt,
                isMileage = parseFlag(opt.extra["is_mileage"]) ?: base?.isMileage,
                maxAmount = opt.extra["max_amount"]?.let { ServerFormValues.number(it) } ?: base?.maxAmount,
            )
        }?.takeIf { it.isNotEmpty() }
        val base = srv ?: fallback
        // `current` is added at the end only when its id isn't already listed, so ids never
        // repeat.
        return if (current != null && base.none { it.id == current.id }) base + current else base
    }

    /**
     * Corps de soumission gouverné par le serveur : garde uniquement les champs éditables selon le
     * schéma. Aucune autorité ⇒ corps inchangé.
     */
    fun body(schema: ServerFormSchema?, fields: Map<String, String>): Map<String, String> {
        if (schema == null) return fields
        return fields.filterKeys { schema.isEditable(it) }
    }

    /**
     * Justificatif à émettre : seulement si `receipt` est éditable selon le schéma.
     * Sans autorité ⇒ émis tel quel.
     */
    fun receiptToSend(schema: ServerFormSchema?, receipt: ByteArray?): ByteArray? =
        if (receipt != null && editable(schema, "receipt")) receipt else null

    /**
     * Borne la description saisie à [descriptionMax]. Une saisie qui ne s'allonge pas n'est jamais
     * bloquée ; une ancienne valeur déjà au-delà de la borne est conservée.
     */
    fun clipDescription(schema: ServerFormSchema?, old: String, new: String): String {
        val max = descriptionMax(schema)
        return when {
            new.length <= max -> new
            // A change that doesn't lengthen the text always passes, so trimming an over-long
            // description is never blocked. With max 255, going from 300 to 299 characters keeps
            // 299.
            new.length <= old.length -> new
            // If the old value was already over the bound and the new one is longer, the old one
            // is kept. With max 255, going from 300 to 301 keeps the 300 characters. Otherwise new
            // text is cut to the bound: going from 250 to 260 keeps the first 255.
            old.length >= max -> old
            else -> new.take(max)
        }
    }

    // ====================== Boucle de validation PURE (testable JVM) ======================

    /**
     * Assemble le tableau de valeurs pour `validate` : distance/puissance en mode kilométrique,
     * sinon montant/TVA ; la taille du justificatif est toujours portée.
     */
    fun values(input: ExpenseLineInput, mileage: Boolean): Map<String, Any?> = buildMap {
        put("category_id", input.categoryId?.toString())
        put("date", input.date)
        put("description", input.description)
        // Only the keys of the active mode are sent. In mileage mode, amount and VAT are never
        // validated, and the reverse holds too.
        if (mileage) {
            put("distance_km", input.distanceKm)
            put("vehicle_power_cv", input.vehiclePowerCv)
        } else {
            put("amount", input.amount)
            put("vat_rate", input.vatRate)
        }
        // `receipt` carries the byte size, not the content. Zero or null means no receipt.
        put("receipt", input.receiptBytes)
    }

    /**
     * Validation PURE (champ → message). Schéma présent ⇒ messages du serveur, plus la garde MIME
     * du justificatif. Sinon repli local : catégorie, date, description, montant/plafond, TVA,
     * distance et justificatif (exigé / trop lourd).
     */
    fun issues(schema: ServerFormSchema?, category: ExpenseCategory?, input: ExpenseLineInput): Map<String, String> {
        val mileage = isMileage(schema, category)
        // The schema takes over validation only if it describes `category_id`. Otherwise the local
        // rules below apply, even when a schema is loaded.
        if (schema != null && schema.has("category_id")) {
            val serverIssues = schema.validate(values(input, mileage)).toMutableMap()
            // Le client émet toujours du JPEG : si le serveur l'exclut, l'erreur porte sur le justificatif.
            if ((input.receiptBytes ?: 0L) > 0L && !acceptsJpeg(schema)) {
                serverIssues.putIfAbsent(
                    "receipt",
                    "Justificatif : format JPEG non accepté par le serveur.",
                )
            }
            return serverIssues
        }
        // Repli local (mêmes clés que le schéma ; borne description = défaut ≤ 255).
        val out = LinkedHashMap<String, String>()
        // Trimming makes a blank description count as empty, and the length is measured without
        // outer spaces.
        val desc = input.description.trim()
        if (category == null) out["category_id"] = "Choisissez une catégorie de frais."
        // Any text `LocalDate.parse` rejects (it expects ISO yyyy-MM-dd) gives a date error,
        // including a day that doesn't exist.
        if (runCatching { LocalDate.parse(input.date) }.isFailure) out["date"] = "Date invalide."
        when {
            desc.isEmpty() -> out["description"] = "Indiquez une description."
            // This local path always uses the fixed 255 bound, even if the schema has a
            // `maxLength` for `description`.
            desc.length > DESCRIPTION_MAX -> out["description"] = "Description : $DESCRIPTION_MAX caractères maximum."
        }
        if (category != null) {
            if (mileage) {
                val d = input.distanceKm.toNumber()
                // A distance of zero is rejected just like a missing one.
                if (d == null || d <= 0.0) out["distance_km"] = "Indiquez la distance parcourue (km)."
            } else {
                val a = input.amount.toNumber()
                // The schema is passed as null so the cap comes only from the local category.
                val cap = maxAmount(null, category)
                when {
                    a == null || a <= 0.0 -> out["amount"] = "Indiquez le montant de la dépense."
                    cap != null && a > cap -> out["amount"] =
                        "Montant supérieur au plafond de la catégorie (${expenseFmtMoney(cap)})."
                }
                val v = input.vatRate
                // VAT may be left blank. When given, it must be between 0 and 100, both included.
                if (v.isNotBlank()) {
                    val n = v.toNumber()
                    if (n == null || n < 0.0 || n > 100.0) out["vat_rate"] = "Taux de TVA invalide (0 à 100)."
                }
            }
        }
        // Justificatif : (a) exigé par la catégorie ; (b) poids maximal par défaut.
        val size = input.receiptBytes ?: 0L
        when {
            size <= 0L -> {
                // This reads only the category's local flag, never the schema rule.
                if (requiresReceipt(null, category)) {
                    out["receipt"] = "Cette catégorie exige un justificatif : ajoutez une photo du reçu."
                }
            }
            // The Ko bound becomes bytes to match the size: 10 240 × 1024 = 10 485 760 bytes. The
            // `1024L` makes the product a Long, like `size`.
            size > DEFAULT_RECEIPT_MAX_KB * 1024L ->
                out["receipt"] = "Justificatif trop lourd (${ServerFormValues.sizeLabel(DEFAULT_RECEIPT_MAX_KB)} maximum)."
        }
        return out
    }

    private fun String.toNumber(): Double? = ServerFormValues.number(this)
}
