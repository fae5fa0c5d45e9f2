/*
 * Holds the mail and optional prompt that JulesMailBus.ask publishes and take consumes once.
 */
package com.renmefen.mobile.ui.shell

data class JulesMailRequest(val mail: JulesMailFocus, val prompt: String?)
