package com.renmefen.mobile.ui.tickets

// Turns ticket options into value/label pairs; options without a value are skipped, a blank label
// falls back to the value, and an empty result becomes null.
fun List<TicketOption>?.toPairs(): List<Pair<String, String>>? {
    // A null list also returns null, the same as a list with no usable options.
    return this
        ?.mapNotNull { option ->
            val code = option.value ?: return@mapNotNull null
            val label = option.label?.takeIf { it.isNotBlank() } ?: code
            code to label
        }
        ?.takeIf { it.isNotEmpty() }
}
