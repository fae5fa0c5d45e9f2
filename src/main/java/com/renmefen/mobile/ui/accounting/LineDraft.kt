/*
 * Holds one form line's draft values, with debit and credit kept as strings that default to empty.
 */
package com.renmefen.mobile.ui.accounting

private data class LineDraft(
    val key: Int,
    val account: AcctFormRef? = null,
    val description: String = "",
    val debit: String = "",
    val credit: String = "",
)
