package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.messaging.relativeTime
import com.renmefen.mobile.ui.theme.KrmTheme

// Dry-run result card: the summary, the sample messages and what each sample would do.
@Composable
fun DryRunCard(r: DryRunResultDto) {
    KrmCard(padding = 14.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            r.message?.takeIf { it.isNotBlank() }?.let {
                Text(
                    it, color = KrmTheme.Gray.g600,
                    style = KrmTheme.captionFont,
                )
            }
            InstructionsLogic.dryRunSummary(T, r)?.let {
                Text(
                    it, color = KrmTheme.Gray.g900,
                    style = KrmTheme.font(14, FontWeight.SemiBold),
                )
            }
            val samples = r.samples.orEmpty()
            // The empty-state text appears only when there are no samples and the match count is
            // null or zero; if matches exist but no samples came back, nothing is shown here.
            if (samples.isEmpty() && (r.matched ?: 0) == 0) {
                T.find("dry_run_none")?.let {
                    Text(
                        it, color = KrmTheme.Gray.g500,
                        style = KrmTheme.captionFont,
                    )
                }
            }
            // The divider comes before each sample, so the first one is also set apart from the
            // summary above it.
            samples.forEach { s ->
                KrmDivider()
                // A null subject still draws an empty line, so every sample keeps the same layout
                // under its divider.
                Text(
                    s.mailSubject ?: "", color = KrmTheme.Gray.g900,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                    style = KrmTheme.font(13.5, FontWeight.SemiBold),
                )
                // The time is skipped when the timestamp is missing or formats to blank text.
                s.receivedAt?.let { relativeTime(it) }?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        it, color = KrmTheme.Gray.g500,
                        style = KrmTheme.captionFont,
                    )
                }
                s.would.orEmpty().forEach { w ->
                    Column(modifier = Modifier.padding(start = 8.dp)) {
                        // The label takes priority and the action is the fallback; with neither,
                        // only the arrow is drawn.
                        Text(
                            "\u2192 ${w.label ?: w.action.orEmpty()}",
                            color = KrmTheme.Gray.g800,
                            style = KrmTheme.font(13, FontWeight.Medium),
                        )
                        w.detail?.takeIf { it.isNotBlank() }?.let {
                            Text(
                                it, color = KrmTheme.Gray.g600,
                                style = KrmTheme.captionFont,
                            )
                        }
                        w.problem?.takeIf { it.isNotBlank() }?.let {
                            Text(
                                it, color = KrmTheme.danger,
                                style = KrmTheme.captionFont,
                            )
                        }
                    }
                }
            }
        }
    }
}
