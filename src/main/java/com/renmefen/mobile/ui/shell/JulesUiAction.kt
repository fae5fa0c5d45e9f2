/*
 * Describes one UI action and the title to show for it.
 */
package com.renmefen.mobile.ui.shell

data class JulesUiAction(
    val action: String,
    val label: String? = null,
    val key: String? = null,
    val writes: Boolean? = null,
    val tab: String? = null,
    val fields: List<JulesFillField> = emptyList()
) {
    /**
     * Only a blank label is skipped; key or tab is used whenever non-null, even if blank.
     */
    val title: String
        get() = label?.takeIf { it.isNotBlank() } ?: key ?: tab ?: action
}
