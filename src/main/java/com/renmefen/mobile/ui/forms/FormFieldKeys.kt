/*
 * Holds, per form, the set of field keys that form shows, as read-only sets in one singleton
 * object. When one of these sets is passed as shown to FormFieldErrors.unshown or banner, each
 * entry goes through group. Errors whose group is not in that result are moved into the banner
 * text. So a key missing from a set sends its server message to the banner instead of under a
 * field.
 */
package com.renmefen.mobile.ui.forms

/** Clés des champs de chaque formulaire. */
object FormFieldKeys {
    val TICKET_CREATE = setOf(
        "subject", "description", "priority", "type", "customer_id", "department_id",
        "category_id", "contact_id", "requester_name", "requester_email", "requester_phone",
    )
    /**
     * Differs from TICKET_CREATE: adds channel and tags and drops contact_id. An update error on
     * contact_id therefore lands in the banner.
     */
    val TICKET_UPDATE = setOf(
        "subject", "description", "priority", "type", "channel", "department_id",
        "category_id", "", "customer_id", "requester_name", "requester_email", "requester_phone",
        "tags",
    )
    val INTERVENTION = setOf(
        "customer_id", "category_id", "intervention_date", "assigned_to", "start_time",
        "end_time", "location", "description", "status", "items",
    )
    val CUSTOMER = setOf(
        "type", "company_name", "civility", "first_name", "last_name", "email", "phone",
        "mobile", "website", "siret", "vat_number", "public_service_code",
        "public_engagement_number", "status",
    )
    val CUSTOMER_CONTACT = setOf(
        "civility", "first_name", "last_name", "job_title", "department", "email",
        "phone", "mobile", "linkedin", "notes",
    )
    val AFFAIRE = setOf(
        "name", "customer_id", "category_id", "status", "priority", "manager_id",
        "start_date", "end_date", "budget", "reference", "contract_amount", "currency",
        "description", "site_address", "site_postal_code", "site_city", "surface_m2",
        "building_type", "permit_number", "notes",
    )
    val PERSONAL_INFO = setOf(
        "street", "postal_code", "city", "country", "iban",
        "", "attachment", "marital_status", "dependent_children",
    )
    val EXPENSE_REPORT = setOf("title", "notes", "affaire_id", "customer_id")
    /**
     * Repeats affaire_id and customer_id from EXPENSE_REPORT, so a line-level error on those keys
     * still has a field to sit under.
     */
    val EXPENSE_LINE = setOf(
        "receipt", "category_id", "date", "description", "distance_km", "vehicle_power_cv",
        "amount", "", "affaire_id", "customer_id",
    )
    val TIMESHEET_ENTRY = setOf(
        "entry_type", "project_id", "task_id", "affaire_id", "affaire_mo_category_id",
        "hours", "start_time", "end_time", "description", "is_billable",
    )
    val VEHICLE = setOf(
        "registration_number", "brand", "model", "fuel_type", "vehicle_type", "ownership",
        "status", "", "year", "color", "current_odometer", "notes",
    )
    val AGENDA_EVENT = setOf("title", "start_at", "end_at", "location", "description")
    /**
     * The first four keys are also declared as constants below. Renaming one means changing both
     * places, or lookups by constant stop matching this set.
     */
    val LEAVE_REQUEST = setOf("leave_type_id", "start_date", "end_date", "reason", "attachment")
    /** Clés individuelles de la demande de congé. */
    const val TYPE_ID = "leave_type_id"
    const val START_DATE = "start_date"
    const val END_DATE = "end_date"
    const val REASON = "reason"
    val PROJECT = setOf("name", "code", "customer_id", "status", "priority", "start_date", "end_date", "budget")
    /**
     * Compared with PROJECT, drops code and customer_id and adds description, contract_amount and
     * manager_id.
     */
    val PROJECT_UPDATE = setOf("name", "description", "status", "priority", "start_date", "end_date", "budget", "contract_amount", "manager_id")
    val PROJECT_TASK = setOf(
        "title", "description", "status", "priority", "assigned_to",
        "start_date", "", "estimated_hours", "", "milestone_id",
    )
}
