package com.renmefen.mobile.ui.accounting

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * KPI comptables.
 *
 * Les champs sont nommés selon le contrat serveur ; tous optionnels.
 */
@JsonClass(generateAdapter = false)
data class AcctKpis(
    @FlexibleDouble @Json(name = "ca_mois_courant") val caMois: Double? = null,
    @FlexibleDouble @Json(name = "ca_mois_precedent") val caMoisPrec: Double? = null,
    @FlexibleDouble @Json(name = "ca_ytd") val caYtd: Double? = null,
    @FlexibleDouble @Json(name = "charges_mois") val chargesMois: Double? = null,
    @FlexibleDouble @Json(name = "charges_ytd") val chargesYtd: Double? = null,
    @FlexibleDouble @Json(name = "marge_brute_mois") val margePct: Double? = null,
    @FlexibleDouble @Json(name = "marge_brute_valeur") val margeValeur: Double? = null,
    @FlexibleDouble @Json(name = "creances_clients") val creances: Double? = null,
    @FlexibleDouble @Json(name = "creances_en_retard") val creancesRetard: Double? = null,
    @FlexibleDouble @Json(name = "dettes_fournisseurs") val dettes: Double? = null,
    @FlexibleDouble val tresorerie: Double? = null,
    @FlexibleDouble @Json(name = "tva_a_reverser") val tvaAReverser: Double? = null,
    @Json(name = "nb_devis_en_cours") val nbDevis: Int? = null,
    @Json(name = "nb_factures_impayees") val nbImpayees: Int? = null,
    @Json(name = "nb_factures_mois") val nbFacturesMois: Int? = null,
)
