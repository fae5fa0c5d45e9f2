package com.renmefen.mobile.ui.customers

import com.renmefen.mobile.data.KrmEnums

/**
 * Validation de la fiche client.
 * Le SIRET est obligatoire pour le type « Collectivité » (identifiant du destinataire sur Chorus Pro).
 * Le code service et le n° d'engagement (Chorus Pro) ne sont vérifiés qu'avec ce type.
 */
object CustomerFormRules {
    /** Types de client : valeur et libellé par défaut. */
    val TYPES = listOf(
        "company" to "Entreprise",
        "individual" to "Particulier",
        "public" to "Collectivité",
    )

    /** Options de la liste déroulante « Type », via KrmEnums.options() avec [TYPES] comme base. */
    fun typeOptions(): List<Pair<String, String>> = KrmEnums.options("customer_type", TYPES)

    /** Le type « Entreprise » (et « Collectivité ») exige une raison sociale. */
    fun needsCompanyName(type: String?) = type == "company" || type == "public"

    /** Le type « Collectivité » exige le SIRET (le destinataire Chorus Pro). */
    fun needsSiret(type: String?) = type == "public"

    /** Le type « Collectivité » rend le code service et le n° d'engagement éligibles (Chorus Pro). */
    fun isPublic(type: String?) = type == "public"

    /** Longueur maximale du code service. */
    const val SERVICE_CODE_MAX = 100
    /**
     * \p{L} and \p{N} accept letters and digits from any script, and the class also allows an en
     * dash besides "-".
     */
    private val SERVICE_CODE = Regex("^[\\p{L}\\p{N}_\\-– ]+$")

    /** Longueur maximale du n° d'engagement. */
    const val ENGAGEMENT_MAX = 50

    /** Message d'erreur du code service, ou null. */
    fun serviceCodeError(code: String): String? {
        val v = code.trim()
        // An empty or all-space code is accepted, since the field is optional.
        if (v.isEmpty()) return null
        if (v.length > SERVICE_CODE_MAX) return "Code service : $SERVICE_CODE_MAX caractères maximum."
        if (!SERVICE_CODE.matches(v)) return "Code service : lettres, chiffres, espaces, « _ » et « - » seulement."
        return null
    }

    /** Message d'erreur du n° d'engagement, ou null. */
    fun engagementError(number: String): String? =
        if (number.trim().length > ENGAGEMENT_MAX)
            "N° d'engagement : $ENGAGEMENT_MAX caractères maximum." else null

    /**
     * Premier message d'erreur (null si la fiche est valide). Le code service et le n° d'engagement
     * ne sont vérifiés que pour le type « Collectivité ».
     */
    fun error(
        type: String,
        company: String,
        first: String,
        last: String,
        siret: String,
        serviceCode: String = "",
        engagement: String = "",
    ): String? = when {
        needsCompanyName(type) && company.isBlank() -> "La raison sociale est obligatoire."
        // Any type other than company or public, including an unknown one, needs a first or last
        // name.
        !needsCompanyName(type) && first.isBlank() && last.isBlank() -> "Le prénom ou le nom est obligatoire."
        // Any single digit satisfies this check, so "A1" passes and "abc" fails; length and
        // checksum are not tested here.
        needsSiret(type) && siret.none(Char::isDigit) ->
            "Le SIRET est obligatoire pour une collectivité (identifiant du destinataire sur Chorus Pro)."
        // The service code is checked before the engagement number, so the engagement length only
        // matters once the code passes; only the first message is returned.
        isPublic(type) -> serviceCodeError(serviceCode) ?: engagementError(engagement)
        else -> null
    }
}
