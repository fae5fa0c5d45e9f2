package com.renmefen.mobile.ui.shell

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.graphics.Color

/**
 * Minimal, dependency-free markdown renderer for Jules' chat replies. It covers
 * headings, `**bold**`, `[label](url)`, bullets and numbered lists.
 *
 * The parsing is factored into [lines]: a pure function over plain data ([JulesMdSpan]) so
 * it can be tested without the Compose runtime. [annotated] then maps that
 * structure onto an [AnnotatedString] for display.
 *
 * [safeUrl] filters link destinations: only `http(s)` URLs and same-origin paths are kept.
 */
object JulesMarkdown {

    // Bullet markers: `-`, `*` or `•`.
    private val BULLET = Regex("""^\s*[-*•]\s+""")
    /**
     * At most three digits, then `.` or `)` and whitespace. "1000. x" stays plain text, and "2)"
     * is shown as "2.".
     */
    private val NUMBERED = Regex("""^\s*(\d{1,3})[.)]\s+""")
    /**
     * Whitespace is required after the hashes, so "#tag" and seven hashes are not headings.
     */
    private val HEADING = Regex("""^\s*#{1,6}\s+""")

    // Either `**bold**` (group 1) or `[label](url)` (groups 2 and 3).
    private val INLINE = Regex("""\*\*([^*\n]+)\*\*|\[([^\]\n]+)]\(([^)\s]+)\)""")

    /**
     * Parse [text] into one row of [JulesMdSpan]s per source line. Every source line yields a
     * single row (bullets/numbers keep their leading marker as a [JulesMdSpan.Plain], headings drop
     * their `#`s and become one bold span).
     */
    fun lines(text: String): List<List<JulesMdSpan>> =
        text.replace("\r\n", "\n").split('\n').map { line ->
            when {
                // Order matters: heading wins over bullet, bullet over number. Heading text is not
                // inline-parsed, so a link inside a heading shows as raw text.
                HEADING.containsMatchIn(line) ->
                    listOf(JulesMdSpan.Bold(line.replace(HEADING, "").replace("**", "")))
                // `[-*•]\s+` needs whitespace after the marker, so a line starting with `**bold**`
                // is not taken as a bullet.
                BULLET.containsMatchIn(line) ->
                    listOf(JulesMdSpan.Plain("•  ")) + inline(line.replace(BULLET, ""))
                NUMBERED.containsMatchIn(line) -> {
                    // The `!!` cannot fail, because the same regex just matched this same line.
                    val number = NUMBERED.find(line)!!.groupValues[1]
                    listOf(JulesMdSpan.Plain("$number.  ")) + inline(line.replace(NUMBERED, ""))
                }
                else -> inline(line)
            }
        }

    /** Split one line into plain / bold / link spans. */
    fun inline(s: String): List<JulesMdSpan> {
        val out = mutableListOf<JulesMdSpan>()
        var last = 0
        // Matches come in order and never overlap, so `last` only moves forward. An unclosed `**`
        // or `[` is left as plain text.
        INLINE.findAll(s).forEach { m ->
            if (m.range.first > last) out += JulesMdSpan.Plain(s.substring(last, m.range.first))
            val bold = m.groups[1]?.value
            if (bold != null) {
                out += JulesMdSpan.Bold(bold)
            } else {
                val label = m.groupValues[2]
                // The URL group excludes `)` and whitespace, so a destination containing
                // parentheses is cut at the first `)`.
                val safe = safeUrl(m.groupValues[3])
                // An unsafe destination degrades to its label — never to a live link.
                out += if (safe != null) JulesMdSpan.Link(label, safe) else JulesMdSpan.Plain(label)
            }
            // `range.last` is inclusive. In "a **b** c" the match covers 2..6, so `last` becomes 7
            // and " c" follows.
            last = m.range.last + 1
        }
        // An empty line yields an empty row, which is kept so blank lines survive.
        if (last < s.length) out += JulesMdSpan.Plain(s.substring(last))
        return out
    }

    /**
     * Returns the trimmed [u] only when it is an `http(s)` URL or a relative path starting with a
     * single `/`; otherwise null (degrade to label-only). Backslashes and control characters are
     * always rejected.
     */
    fun safeUrl(u: String): String? {
        val url = u.trim()
        if (url.isEmpty() || url.contains('\\')) return null
        if (url.any { it.code < 0x20 }) return null // also covers an embedded real newline
        if (url.startsWith("/")) return url.takeIf { !it.startsWith("//") } // same-origin path; `//host` is rejected
        val scheme = url.substringBefore(':', "").lowercase()
        return url.takeIf { scheme == "http" || scheme == "https" }
    }

    /** Render [text] for display, tagging link spans so the bubble can route them. */
    fun annotated(
        text: String,
        linkColor: Color,
        onLink: (JulesLink) -> Unit,
    ): AnnotatedString = buildAnnotatedString {
        // Rows are joined by newlines only between them, so "a\n" renders as "a" plus a trailing
        // newline.
        lines(text).forEachIndexed { i, spans ->
            if (i > 0) append('\n')
            spans.forEach { span ->
                when (span) {
                    is JulesMdSpan.Plain -> append(span.text)
                    is JulesMdSpan.Bold -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                        append(span.text)
                    }
                    is JulesMdSpan.Link -> withLink(
                        LinkAnnotation.Clickable(
                            tag = span.url,
                            styles = TextLinkStyles(
                                SpanStyle(
                                    color = linkColor,
                                    fontWeight = FontWeight.SemiBold,
                                    textDecoration = TextDecoration.Underline,
                                ),
                            ),
                        ) { onLink(JulesLink(span.label, span.url)) },
                    ) { append(span.label) }
                }
            }
        }
    }
}
