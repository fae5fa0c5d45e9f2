package com.renmefen.mobile.ui.customers

/** Une option de liste. */
data class CustomerFormOption(
    val value: String,
    val label: String,
    val parentId: String? = null,
)
