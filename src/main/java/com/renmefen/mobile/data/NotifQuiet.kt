package com.renmefen.mobile.data

/**
 * Stav tichých hodin.
 *
 * - `from`/`to` jsou volitelné hranice intervalu.
 */
data class NotifQuiet(
    val active: Boolean = false,
    val muted: Boolean = false,
    val from: String? = null,
    val to: String? = null,
)
