package com.renmefen.mobile.ui.shell

/** One action a message offers. [action] defaults to `"navigate"`; other actions may carry [fields]. */
data class JulesLink(
    val label: String,
    /** Target of the action: a route or an absolute URL for navigation. */
    val url: String,
    val action: String = "navigate",
    val fields: List<JulesFillField> = emptyList(),
    /** Optional screen for the link. */
    val screen: String? = null,
    val params: Map<String, String> = emptyMap(),
)
