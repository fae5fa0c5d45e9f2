/*
 * Turns a list of JulesFillField suggestions into an immutable prefill for one JulesCreateForm
 * (Intervention, Ticket or Document), and builds the note that tells the user what was carried
 * over. make walks the fields once. Fields whose name identifies the customer are gathered into a
 * JulesCustomerRef (id, uuid or name). Every other field is checked by form and name with
 * validators such as isoDate, hhmm, ticketPriority, ticketType or length truncation, then put in
 * applied or skipped. openNote reads those two lists back and uses fieldLabel and shownValue to
 * render labels and readable values. The helpers are stateless companion functions.
 */
package com.renmefen.mobile.ui.shell

import java.text.Normalizer
import java.time.LocalDate

/**
 * Ce que Jules a lu et reporte dans le formulaire ouvert à l'utilisateur.
 *
 * Le client ne part JAMAIS en champ texte libre : il passe par un
 * JulesCustomerRef (id, uuid ou nom).
 */
data class JulesCreatePrefill(
    val customer: JulesCustomerRef? = null,
    val title: String? = null,
    val description: String? = null,
    val location: String? = null,
    val date: String? = null,
    val startTime: String? = null,
    val endTime: String? = null,
    val priority: String? = null,
    val ticketType: String? = null,
    val requesterName: String? = null,
    val requesterEmail: String? = null,
    val requesterPhone: String? = null,
    val applied: List<JulesFillField> = emptyList(),
    val skipped: List<JulesFillField> = emptyList(),
) {
    /**
     * Skipped fields are ignored here, so a prefill holding only skipped fields counts as empty:
     * openNote then uses the plain opening sentence but still appends the skipped sentence.
     */
    val isEmpty: Boolean get() = customer == null && applied.isEmpty()

    /** Note décrivant le formulaire ouvert, les champs reportés et ceux laissés de côté. */
    fun openNote(form: JulesCreateForm): String {
        val save = "${form.saveButton}"
        val parts = mutableListOf<String>()
        if (isEmpty) {
            parts.add("Formulaire « ${form.title} » ouvert : $save")
        } else {
            // Applied fields whose shown is null were still applied to the form, but they are left
            // out of the note.
            val filled = applied.mapNotNull { f ->
                f.shown?.let { "${fieldLabel(f.name)} : ${shownValue(f)}" }
            }.toMutableList()
            // Inserted at index 0 so the customer comes first; the text says the search is still
            // running because only a reference is carried, not a resolved customer.
            customer?.let { filled.add(0, "Client : ${it.shown} (recherche en cours)") }
            parts.add("Formulaire « ${form.title} » ouvert et pré-rempli par Jules — ${filled.joinToString("")}. Vérifiez : $save")
        }
        if (skipped.isNotEmpty()) {
            // Skipped values are shown as Jules read them (shown), not passed through shownValue,
            // since they failed normalisation.
            val left = skipped.mapNotNull { f -> f.shown?.let { "${fieldLabel(f.name)} : $it" } }
            parts.add("Non reporté (à saisir vous-même) : ${left.joinToString("")}.")
        }
        // At most two sentences are produced, joined with a single space.
        return parts.joinToString(" ")
    }

    companion object {
        /** Niveaux de priorité que ticketPriority peut rendre. */
        val TICKET_PRIORITIES = listOf("", "normal", "high", "urgent")

        /**
         * Compared against the lowercased field name; fields with these names never reach the
         * per-form switch.
         */
        private val CUSTOMER_NAMES = setOf("customer_id", "customer", "customer_uuid", "customer_name", "client", "client_id")

        /**
         * Fields are processed in input order, and each copy replaces the target field, so a later
         * valid value for the same target overwrites an earlier one.
         */
        fun make(fields: List<JulesFillField>, form: JulesCreateForm): JulesCreatePrefill {
            var p = JulesCreatePrefill()
            // cId and cUuid keep the last accepted value; cName keeps the first raw value, but any
            // display text overrides it.
            var cId: Long? = null
            var cUuid: String? = null
            var cName: String? = null
            val customerFields = mutableListOf<JulesFillField>()
            val applied = mutableListOf<JulesFillField>()
            val skipped = mutableListOf<JulesFillField>()

            for (f in fields) {
                val v = clean(f.value)
                val name = f.name.lowercase()

                if (name in CUSTOMER_NAMES) {
                    val disp = clean(f.display)
                    if (v != null) {
                        // For example, "42" under customer gives cId = 42, while "0" or "-3" is
                        // not an id and falls through to the uuid or name branches; under
                        // customer_uuid a number is never taken as an id.
                        val asInt = v.toLongOrNull()
                        when {
                            asInt != null && asInt > 0L && name != "customer_uuid" -> cId = asInt
                            looksLikeUuid(v) -> cUuid = v.lowercase()
                            name == "customer_id" || name == "client_id" ->
                                if (disp == null) cName = cName ?: v
                            else -> cName = cName ?: v
                        }
                    }
                    // The display always wins, even over a name taken from an earlier customer
                    // field.
                    disp?.let { cName = it }
                    // Kept so these fields can be reported as skipped if no customer reference can
                    // be built.
                    customerFields.add(f)
                    continue
                }

                // ok becomes true only when a validator accepts the value; names not handled by
                // the current form leave it false.
                var ok = false
                when (form) {
                    JulesCreateForm.Intervention -> {
                        when (name) {
                            "description" -> {
                                if (v != null) { p = p.copy(description = v); ok = true }
                            }
                            "lieu", "location" -> {
                                // Location is cut to 500 characters; the title, requester name and
                                // phone below are cut to 255, 150 and 20, while descriptions are
                                // kept whole.
                                if (v != null) { p = p.copy(location = v.take(500)); ok = true }
                            }
                            "date", "intervention_date" -> {
                                // isoDate gets the raw value and cleans it itself; an unparsable
                                // date leaves ok false.
                                isoDate(v)?.let { p = p.copy(date = it); ok = true }
                            }
                            "start_time" -> {
                                hhmm(v)?.let { p = p.copy(startTime = it); ok = true }
                            }
                            "end_time" -> {
                                hhmm(v)?.let { p = p.copy(endTime = it); ok = true }
                            }
                        }
                    }
                    JulesCreateForm.Ticket -> {
                        when (name) {
                            "subject", "objet", "title" -> {
                                if (v != null) { p = p.copy(title = v.take(255)); ok = true }
                            }
                            "description", "message" -> {
                                if (v != null) { p = p.copy(description = v); ok = true }
                            }
                            "priorite", "priority" -> {
                                ticketPriority(v)?.let { p = p.copy(priority = it); ok = true }
                            }
                            "requester_name" -> {
                                if (v != null) { p = p.copy(requesterName = v.take(150)); ok = true }
                            }
                            "requester_email", "email" -> {
                                // An email is accepted only if it contains '@' and no space;
                                // otherwise the field goes to skipped.
                                if (v != null && v.contains('@') && !v.contains(' ')) {
                                    p = p.copy(requesterEmail = v); ok = true
                                }
                            }
                            "requester_phone", "phone" -> {
                                if (v != null) { p = p.copy(requesterPhone = v.take(20)); ok = true }
                            }
                            "type" -> {
                                ticketType(v)?.let { p = p.copy(ticketType = it); ok = true }
                            }
                        }
                    }
                    is JulesCreateForm.Document -> {
                        when (name) {
                            "subject", "objet", "title" -> {
                                if (v != null) { p = p.copy(title = v.take(255)); ok = true }
                            }
                        }
                    }
                }

                // A field that was rejected and has no shown text lands in neither list, so it is
                // dropped without a trace.
                if (ok) applied.add(f)
                else if (f.shown != null) skipped.add(f)
            }

            val ref = JulesCustomerRef(cId, cUuid, cName)
            // When the reference is not empty, customer fields are in neither applied nor skipped;
            // the note reports them through the customer line instead.
            if (!ref.isEmpty) {
                p = p.copy(customer = ref, applied = applied, skipped = skipped)
            } else {
                // Without a usable reference, customer fields that have shown text are reported as
                // skipped so the user knows to enter the customer.
                val orphanCustomers = customerFields.filter { it.shown != null }
                p = p.copy(applied = applied, skipped = skipped + orphanCustomers) // rien d'important ne reste muet
            }
            return p
        }

        // ── Helpers ───────────────────────────────────────

        private fun clean(s: String?): String? {
            // Null or whitespace-only input becomes null, so blank values count as absent
            // everywhere.
            val t = s?.trim()
            return if (t.isNullOrEmpty()) null else t
        }

        /** Forme normalisée pour une comparaison souple. */
        fun fold(s: String): String =
            Normalizer.normalize(s, Normalizer.Form.NFD)
                .replace(Regex(""), "")
                .lowercase()
                .replace(Regex(""), " ")
                .trim()

        /**
         * Used by make to send customer values to the uuid slot, which is then stored lowercased.
         */
        fun looksLikeUuid(s: String): Boolean = Regex("").matches(s)

        fun isoDate(s: String?): String? {
            val t = clean(s) ?: return null
            // The first ten characters are tried as year-month-day; failing that, the whole
            // trimmed string is tried as day-month-year.
            val head = t.take(10)
            val ymd: Triple<Int, Int, Int> = when {
                Regex("").matches(head) -> {
                    val p = head.split(*charArrayOf()).map { it.toInt() }
                    Triple(p[0], p[1], p[2])
                }
                Regex("").matches(t) -> {
                    val p = t.split(*charArrayOf()).map { it.toInt() }
                    Triple(p[2], p[1], p[0])
                }
                else -> return null
            }
            val (y, m, d) = ymd
            // Année bornée à une fourchette sensée.
            if (y !in 1900..2200) return null
            // LocalDate.of throws for impossible dates such as month 13 or February 30, and
            // runCatching turns that into null; success yields the ISO yyyy-MM-dd text.
            return runCatching { LocalDate.of(y, m, d).toString() }.getOrNull()
        }

        fun hhmm(s: String?): String? {
            val t = clean(s)?.lowercase() ?: return null
            if (!Regex("").matches(t)) return null
            // Empty pieces are dropped; if only the hour remains, minutes default to 0, and an
            // unparsable minute becomes -1 so the range check below rejects it.
            val parts = t.split(*charArrayOf()).filter { it.isNotEmpty() }
            val h = parts.firstOrNull()?.toIntOrNull() ?: return null
            val mi = if (parts.size > 1) parts[1].toIntOrNull() ?: -1 else 0
            // For example, hour 24 or minute 60 returns null and the field is skipped.
            if (h !in 0..23 || mi !in 0..59) return null
            return "".format(h, mi)
        }

        /** Normalise vers un niveau de TICKET_PRIORITIES. */
        fun ticketPriority(s: String?): String? {
            // Low aliases map to the first TICKET_PRIORITIES entry; an unknown word returns null,
            // which leaves the field skipped.
            val v = clean(s)?.let(::fold) ?: return null
            return when (v) {
                "basse", "low", "faible" -> ""
                "normale", "normal", "medium", "moyenne" -> "normal"
                "haute", "high", "elevee", "importante", "important" -> "high"
                "urgente", "urgent", "critique", "critical" -> "urgent"
                else -> null
            }
        }

        fun ticketType(s: String?): String? {
            // Multi-word keys such as "demande d'evolution" are compared against the folded input;
            // any other value returns null.
            val v = clean(s)?.let(::fold) ?: return null
            return when (v) {
                "question" -> "question"
                "incident", "panne" -> "incident"
                "probleme", "problem" -> "problem"
                "evolution", "amelioration", "demande d'evolution", "feature_request" -> "feature_request"
                "task", "tache" -> "task"
                else -> null
            }
        }

        /**
         * Names are matched exactly and case-sensitively, while make lowercases them; a name with
         * capitals falls to the else branch and is returned unchanged.
         */
        fun fieldLabel(name: String): String = when (name) {
            "customer_name", "customer_uuid", "client_id", "customer_id", "customer", "client" -> "Client"
            "subject" -> "Sujet"
            "objet", "title" -> "Objet"
            "description" -> "Description"
            "lieu", "location" -> "Lieu"
            "date", "intervention_date" -> "Date"
            "start_time" -> "Début"
            "end_time" -> ""
            "priorite", "priority" -> "Priorité"
            "type" -> "Type"
            "requester_name" -> "Demandeur"
            "requester_email" -> "E-mail du demandeur"
            "email" -> "E-mail"
            "requester_phone" -> "Téléphone du demandeur"
            "phone" -> ""
            "first_name" -> "Prénom"
            "city" -> "Ville"
            "name", "company_name", "last_name" -> ""
            else -> name
        }

        /** valeur → libellé, pour afficher « Type : Incident » et non « incident ». */
        private fun shownValue(f: JulesFillField): String {
            // Lowercases the name itself and re-derives the normalised value from f.value; the
            // French label map falls back to the raw key.
            val name = f.name.lowercase()
            if (name == "priority" || name == "priorite") {
                ticketPriority(f.value)?.let { key ->
                    return mapOf(
                        "" to "Basse",
                        "normal" to "Normale",
                        "high" to "Haute",
                        "urgent" to "Urgente",
                    )[key] ?: key
                }
            }
            if (name == "type") {
                ticketType(f.value)?.let { key ->
                    return mapOf(
                        "question" to "Question",
                        "incident" to "Incident",
                        "problem" to "Problème",
                        "feature_request" to "Évolution",
                        "task" to "Tâche",
                    )[key] ?: key
                }
            }
            if (name == "date" || name == "intervention_date") {
                isoDate(f.value)?.let { iso ->
                    val p = iso.split(*charArrayOf())
                    // Reorders the ISO year, month and day parts into day/month/year for display.
                    return "${p[2]}/${p[1]}/${p[0]}"
                }
            }
            // openNote only calls this for fields with shown text, so the empty fallback is not
            // reached from there.
            return f.shown ?: ""
        }
    }
}
