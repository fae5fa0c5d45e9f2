package com.renmefen.mobile.ui.customers

import java.util.Locale

/**
 * Identifiants d'entreprise français (SIREN/SIRET/TVA) : normalisation des
 * formats saisis et validation.
 */
object FrenchBusinessIds {
    private val SEPARATORS = Regex("[\\s.\\-\u00a0\u202f]") // espaces, - et . + insécables

    fun digits(v: String) = v.replace(SEPARATORS, "")
    fun vat(v: String) = v.replace(SEPARATORS, "").uppercase(Locale.ROOT)

    fun normalizeFor(f: CustomerFormField, v: String): String {
        // format takes precedence over formatRules.normalize. With neither, or an unknown format,
        // the input is returned unchanged.
        val fmt = f.format ?: f.formatRules?.normalize ?: return v
        return when (fmt) {
            "digits", "siren", "siret" -> digits(v)
            "vat" -> vat(v)
            else -> v
        }
    }

    fun luhn(number: String): Boolean {
        if (number.isEmpty() || !number.all { it.isDigit() }) return false
        var sum = 0
        number.reversed().forEachIndexed { i, c ->
            var digit = c - '0'
            // Every second digit from the right is doubled, minus 9 above 9: "18" gives 8 + 2 =
            // 10, which is valid.
            if (i % 2 == 1) {
                digit *= 2
                if (digit > 9) digit -= 9
            }
            sum += digit
        }
        return sum % 10 == 0
    }

    fun isValidSiren(siren: String) = siren.matches(Regex("^[0-9]{9}$")) && luhn(siren)

    fun isValidSiret(siret: String): Boolean {
        if (!siret.matches(Regex("^[0-9]{14}$"))) return false
        // SIRET commençant par 356000000 : somme des 14 chiffres multiple de 5
        // au lieu du contrôle Luhn
        if (siret.startsWith("356000000")) {
            val sum = siret.sumOf { it - '0' }
            return sum % 5 == 0
        }
        return luhn(siret)
    }

    /** Clé de TVA numérique FR : (12 + 3 × (SIREN mod 97)) mod 97, sur 2 chiffres */
    fun frVatKey(siren: String): String {
        // Non-digit input makes toLong throw. Example: 123456789 mod 97 = 39, so (12 + 117) mod 97
        // = 32, giving key "32".
        val key = (12 + 3 * (siren.toLong() % 97)) % 97
        return key.toString().padStart(2, '0')
    }

    fun isValidVat(vat: String): Boolean {
        if (vat.startsWith("FR")) {
            val match = Regex("^FR([0-9A-HJ-NP-Z]{2})([0-9]{9})$").matchEntire(vat) ?: return false
            val key = match.groupValues[1]
            val siren = match.groupValues[2]
            // Clé numérique → contrôle exact ; clé alphanumérique → acceptée
            return if (key.all { it.isDigit() }) key == frVatKey(siren) else true
        }
        // Other countries get only a shape check of two letters followed by 2 to 13 letters or
        // digits.
        return vat.matches(Regex("^[A-Z]{2}[0-9A-Z]{2,13}$"))
    }
}
