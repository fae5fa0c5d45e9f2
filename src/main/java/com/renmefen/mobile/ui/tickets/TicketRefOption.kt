package com.renmefen.mobile.ui.tickets

/** Option de référence (id, libellé, département facultatif). */
data class TicketRefOption(val id: Long, val label: String, val departmentId: Long? = null)
