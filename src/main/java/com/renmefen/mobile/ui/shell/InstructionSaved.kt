/*
 * Pairs a saved instruction with an optional warning message.
 */
package com.renmefen.mobile.ui.shell

data class InstructionSaved(val instruction: InstructionDto, val warning: String?)
