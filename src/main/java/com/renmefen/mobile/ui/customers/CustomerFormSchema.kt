package com.renmefen.mobile.ui.customers

/** Valeurs initiales du formulaire à partir d'un client existant (modification). */
fun CustomerDetail.formValues(): Map<String, String?> = mapOf(
    "type" to type,
    "status" to status,
    "civility" to civility,
    "company_name" to (companyName ?: if (CustomerFormRules.needsCompanyName(type)) name else null),
    "first_name" to firstName,
    "last_name" to lastName,
    "email" to email,
    "phone" to phone,
    "mobile" to mobile,
    "website" to website,
    "siret" to siret,
    "vat_number" to vatNumber,
    "public_service_code" to publicServiceCode,
    "public_engagement_number" to publicEngagementNumber,
)
