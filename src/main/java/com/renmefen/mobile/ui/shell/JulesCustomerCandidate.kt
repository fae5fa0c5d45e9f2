/*
 * Customer match identified by a numeric id; uuid and name may be absent.
 */
package com.renmefen.mobile.ui.shell

data class JulesCustomerCandidate(
    val id: Long,
    val uuid: String?,
    val name: String?,
)
