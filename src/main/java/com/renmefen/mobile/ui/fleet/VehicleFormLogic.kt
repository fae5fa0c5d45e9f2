package com.renmefen.mobile.ui.fleet

/**
 * Logique PURE du formulaire véhicule : libellés des énumérations serveur, options de sélection,
 * validation, payload et dérivation des droits.
 *
 *  - `registration_number` / `brand` / `model` : obligatoires ;
 *  - `year` : on EXIGE un entier ;
 *  - `current_odometer` : entier après filtrage des séparateurs (espaces, espaces insécables) ;
 *  - enums (`fuel_type`/`vehicle_type`/`ownership`/`status`) : VALEUR DE CODE PUR. Valeur reçue
 *    hors de la liste ⇒ on la conserve ;
 *  - les `vin`/`color` VIDES sont ENVOYÉS `null` (effacement).
 */
object VehicleFormLogic {

  val FUEL_TYPES: List<Pair<String, String>> = listOf(
    "gasoline" to "Essence", "diesel" to "Diesel", "electric" to "Électrique",
    "hybrid" to "Hybride", "lpg" to "GPL", "cng" to "GNV",
  )

  val VEHICLE_TYPES: List<Pair<String, String>> = listOf(
    "car" to "Voiture", "van" to "Utilitaire", "truck" to "Camion",
    "motorcycle" to "Moto", "bus" to "Bus", "other" to "Autre",
  )

  val OWNERSHIPS: List<Pair<String, String>> = listOf(
    "owned" to "Propriété", "leased" to "LLD", "rented" to "LCD",
  )

  val STATUSES: List<String> = listOf("available", "in_use", "maintenance", "out_of_service", "sold")

  /** Message de confirmation après enregistrement. */
  const val CREATED_MESSAGE = "Véhicule enregistré."

  /** Libellé du [code] dans [list]. Null/blank ⇒ null ; code inconnu ⇒ le code lui-même. */
  fun labelOf(list: List<Pair<String, String>>, code: String?): String? {
    val c = code?.takeUnless { it.isBlank() } ?: return null
    // An unknown code is returned as its own label.
    return list.firstOrNull { it.first == c }?.second ?: c
  }

  /** Options de sélection ; une valeur courante absente de [list] y est ajoutée telle quelle. */
  fun options(list: List<Pair<String, String>>, current: String?): List<Pair<String, String>> {
    // The list's order is kept, and an unknown current value goes last, labelled with its own
    // code.
    if (current.isNullOrEmpty() || list.any { it.first == current }) return list
    return list + (current to current)
  }

  /** Pré-remplissage du formulaire d'édition ; enums vides ⇒ valeurs par défaut. */
  fun fromDetail(d: VehicleDetail): Input = Input(
    registration = d.registration ?: "",
    brand = d.brand ?: "",
    model = d.model ?: "",
    vin = d.vin ?: "",
    year = d.year?.toString() ?: "",
    color = d.color ?: "",
    fuelType = d.fuelType?.takeUnless { it.isEmpty() } ?: "diesel",
    vehicleType = d.vehicleType?.takeUnless { it.isEmpty() } ?: "car",
    ownership = d.ownership?.takeUnless { it.isEmpty() } ?: "owned",
    status = d.status?.takeUnless { it.isEmpty() } ?: "available",
    odometer = d.odometer?.toString() ?: "",
    notes = d.notes ?: "",
  )

  /** Retire les espaces, y compris les espaces insécables (séparateurs de milliers). */
  fun digitsOnly(s: String): String =
    s.trim().filter { !it.isWhitespace() && it != '\u202f' && it != '\u00a0' }

  /**
   * Returns the first error in insertion order: registration, brand, model, year, then odometer.
   */
  fun problem(i: Input): String? = problems(i).values.firstOrNull()

  /** Erreurs par clé de champ serveur. */
  fun problems(i: Input): Map<String, String> = buildMap {
    if (i.registration.isBlank()) put("registration_number", "L'immatriculation est obligatoire.")
    if (i.brand.isBlank()) put("brand", "La marque est obligatoire.")
    if (i.model.isBlank()) put("model", "Le modèle est obligatoire.")
    // A blank year is allowed. Decimals such as "2021.5" fail, since only whole integers parse.
    if (i.year.isNotBlank() && i.year.trim().toIntOrNull() == null) {
      put("year", "Année : nombre entier attendu (ex. 2021).")
    }
    // Parsed as Long, so large odometer readings are accepted once separators are stripped.
    if (i.odometer.isNotBlank() && digitsOnly(i.odometer).toLongOrNull() == null) {
      put("current_odometer", "Kilométrage : nombre entier attendu.")
    }
  }

  fun watched(i: Input): Map<String, Any> = mapOf(
    "registration_number" to i.registration, "brand" to i.brand, "model" to i.model,
    "vin" to i.vin, "year" to i.year, "color" to i.color, "fuel_type" to i.fuelType,
    "vehicle_type" to i.vehicleType, "ownership" to i.ownership, "status" to i.status,
    "current_odometer" to i.odometer, "notes" to i.notes,
  )

  /**
   * Création : notes envoyées seulement si non vides. Édition : envoyées seulement si modifiées,
   * vides ⇒ `null` (effacement). Renvoie vrai si la clé a été posée.
   */
  fun putNotes(into: MutableMap<String, Any?>, creating: Boolean, initial: String, current: String): Boolean {
    val blank = current.isBlank()
    if (creating) {
      if (blank) return false
      into["notes"] = current
      return true
    }
    // Unchanged notes are left out so the server keeps its value. The raw strings are compared, so
    // turning notes into spaces counts as a change and sends null.
    if (current == initial) return false
    into["notes"] = if (blank) null else current
    return true
  }

  fun payload(i: Input, creating: Boolean, initialNotes: String): Map<String, Any?> {
    // A linked map keeps keys in insertion order, so notes, year and odometer follow the fixed
    // fields.
    val f = linkedMapOf<String, Any?>(
      "registration_number" to i.registration.trim(),
      "brand" to i.brand.trim(),
      "model" to i.model.trim(),
      "fuel_type" to i.fuelType,
      "vehicle_type" to i.vehicleType,
      "ownership" to i.ownership,
      "status" to i.status,
      "vin" to i.vin.takeUnless { it.isBlank() },
      "color" to i.color.takeIf { it.isNotBlank() },
    )
    putNotes(f, creating, initialNotes, i.notes)
    // Blank or non-integer years become null here, so "" clears the field. " 2021 " is trimmed and
    // sent as 2021.
    f["year"] = i.year.trim().toIntOrNull()
    // Separators are stripped first, so "12 500" is sent as 12500. Blank or non-numeric input
    // becomes null.
    f["current_odometer"] = digitsOnly(i.odometer).toLongOrNull()
    return f
  }

  /** La valeur servie, si présente, prime sur la permission locale. */
  fun allowed(capability: Boolean, served: Boolean?, permission: Boolean): Boolean =
    capability && (served ?: permission)

  data class Input(
    val registration: String = "",
    val brand: String = "",
    val model: String = "",
    val vin: String = "",
    val year: String = "",
    val color: String = "",
    val fuelType: String = "diesel",
    val vehicleType: String = "car",
    val ownership: String = "owned",
    val status: String = "available",
    val odometer: String = "",
    val notes: String = "",
  )
}
