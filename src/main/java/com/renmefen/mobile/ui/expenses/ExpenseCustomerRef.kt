package com.renmefen.mobile.ui.expenses

import com.squareup.moshi.JsonClass

/**
 * With a blank or missing name and no id, label reads "Client #" with nothing after it.
 */
@JsonClass(generateAdapter = false)
data class ExpenseCustomerRef(
  val id: Long? = null,
  val uuid: String? = null,
  val name: String? = null,
) {
  /** Libellé : le nom s'il n'est pas vide, sinon « Client #id ». */
  val label: String
    get() = name?.takeIf { it.isNotBlank() } ?: "Client #${id ?: ""}"
}
