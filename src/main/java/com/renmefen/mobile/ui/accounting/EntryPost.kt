/*
 * Posts an entry by handing only its id to the repository.
 */
package com.renmefen.mobile.ui.accounting

suspend fun postEntry(repository: AccountingRepository, entry: AcctEntry) {
    repository.post(entry.id)
}
