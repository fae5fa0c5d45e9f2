package com.renmefen.mobile.ui.customers

/** Un champ de la fiche client. */
data class CustomerFormField(
    val key: String,
    val label: String? = null,
    val section: String? = null,
    val type: String? = null,
    val required: Boolean = false,
    val requiredWhenField: String? = null,
    val requiredWhenIn: List<String> = emptyList(),
    val nullable: Boolean = true,
    val maxLength: Int? = null,
    val format: String? = null,
    val pattern: String? = null,
    val formatRules: CustomerFormRulesDto? = null,
    val options: List<CustomerFormOption>? = null,
    val optionsStrict: Boolean = false,
    val default: String? = null,
    val editable: Boolean = true,
    val lockedReason: String? = null,
)
