/*
 * Pairs a quick-action label on a mail with its prompt; JulesMailLogic.asks holds four.
 */
package com.renmefen.mobile.ui.shell

data class JulesMailAsk(val label: String, val prompt: String)
