package com.renmefen.mobile.ui.shell

/** One render unit of a markdown line. Pure data — no styling decisions baked in. */
sealed class JulesMdSpan {
    /**
     * Also carries the list markers "•  " and "3.  " that are built by `lines`.
     */
    data class Plain(val text: String) : JulesMdSpan()
    /**
     * A heading becomes one Bold span with its `**` pairs removed.
     */
    data class Bold(val text: String) : JulesMdSpan()

    /**
     * A hyperlink. [url] is the destination that passed [JulesMarkdown.safeUrl]; a rejected
     * destination produces a [Plain] span with the label instead, so no broken tap target is
     * ever emitted.
     */
    data class Link(val label: String, val url: String) : JulesMdSpan()
}
