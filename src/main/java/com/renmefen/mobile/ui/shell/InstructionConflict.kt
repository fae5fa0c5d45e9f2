/*
 * Pairs a possibly absent global rule id with its title and an explanation.
 */
package com.renmefen.mobile.ui.shell

data class InstructionConflict(
    val globalUuid: String?,
    val globalTitle: String,
    val explanation: String,
)
