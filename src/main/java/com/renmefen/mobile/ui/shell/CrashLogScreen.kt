/*
 * Shows the crash reports that CrashLog keeps on the device, lets the user read one and pass it to
 * another app, and lets them delete all of them. The file list is read once into state, and each
 * row shows the file's modification time and a short summary from CrashLog.summary. Tapping a row
 * stores that file in open, which opens a dialog that loads the full text with CrashLog.read. The
 * delete action sets confirmClear; only after confirmation does CrashLog.clear run and the list
 * get read again, so the screen switches to its empty state.
 */
package com.renmefen.mobile.ui.shell

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.renmefen.mobile.Brand
import com.renmefen.mobile.R
import com.renmefen.mobile.data.CrashLog
import com.renmefen.mobile.ui.components.EmptyState
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.theme.KrmTheme
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Journal des plantages.
 *
 * Lists the crash report files stored on the device so they can be read and
 * sent to support.
 */

private val crashDateFmt = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy 'à' HH:mm", Locale.FRENCH)

@Composable
fun CrashLogScreen(nav: NavController) {
    val context = LocalContext.current
    // Read once when the screen enters composition; it is only refreshed by the clear dialog, so
    // reports written while the screen is shown do not appear.
    var files by remember { mutableStateOf(CrashLog.entries(context)) }
    // Null means no report dialog is shown; setting a file opens the dialog for it.
    var open by remember { mutableStateOf<File?>(null) }
    var confirmClear by remember { mutableStateOf(false) }

    KrmScaffold(
        title = "Journal des plantages",
        onBack = { nav.popBackStack() },
        actions = {
            if (files.isNotEmpty()) {
                // Only shown when there is something to delete.
                IconButton(onClick = { confirmClear = true }) {
                    Icon(Icons.Filled.Delete, contentDescription = "Effacer", tint = KrmTheme.danger)
                }
            }
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
        ) {
            // With no files, a single empty-state item is shown instead of the card.
            if (files.isEmpty()) {
                item {
                    EmptyState(
                        iconRaw = R.raw.empty_state,
                        title = "Aucun plantage",
                        message = "Rien à signaler pour l'instant. Si l'application s'arrête brutalement, un rapport apparaîtra ici.",
                    )
                }
            } else {
                item {
                    // Zero padding lets each row's click area and ripple span the full card width,
                    // with the padding applied inside the row instead.
                    KrmCard(padding = 0.dp) {
                        files.forEachIndexed { i, f ->
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                modifier = Modifier.fillMaxWidth().clickable { open = f }
                                    .padding(horizontal = 14.dp, vertical = 10.dp),
                            ) {
                                Icon(Icons.Filled.BugReport, null, tint = KrmTheme.danger, modifier = Modifier.size(20.dp))
                                Column(Modifier.weight(1f)) {
                                    // The French pattern gives a lowercase weekday, so
                                    // replaceFirstChar turns "jeudi" into "Jeudi" at the start of
                                    // the label.
                                    Text(
                                        Instant.ofEpochMilli(f.lastModified())
                                            .atZone(ZoneId.systemDefault()).format(crashDateFmt)
                                            .replaceFirstChar { it.uppercase() },
                                        style = KrmTheme.font(14, FontWeight.SemiBold),
                                        color = KrmTheme.Gray.g900,
                                    )
                                    // The summary is capped at two lines and ends with an ellipsis
                                    // when longer.
                                    Text(
                                        CrashLog.summary(f), style = KrmTheme.captionFont,
                                        color = KrmTheme.Gray.g500, maxLines = 2,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                                Icon(Icons.Filled.ChevronRight, null, tint = KrmTheme.Gray.g300, modifier = Modifier.size(16.dp))
                            }
                            // Dividers go only between rows: with three files they follow indices
                            // 0 and 1. The 46dp indent is 14dp row padding + 20dp icon + 12dp
                            // spacing, so it lines up with the text column.
                            if (i < files.lastIndex) KrmDivider(indent = 46.dp)
                        }
                    }
                }
            }
        }
    }

    // remember is keyed on the file, so the report is read once per opened file rather than on
    // every recomposition.
    open?.let { file ->
        val body = remember(file) { CrashLog.read(file) }
        // Dismissing, or pressing "Fermer", clears open and closes the dialog. Sending leaves it
        // open.
        AlertDialog(
            onDismissRequest = { open = null },
            confirmButton = {
                TextButton(onClick = {
                    val send = Intent(Intent.ACTION_SEND).apply {
                        // A plain-text MIME type lets the chooser offer apps that accept plain
                        // text, such as mail apps.
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, "${Brand.NAME} Android — plantage")
                        // The full report text loaded above goes in as the message body.
                        putExtra(Intent.EXTRA_TEXT, body)
                    }
                    runCatching { context.startActivity(Intent.createChooser(send, "Transmettre au support")) }
                }) { Text("Transmettre au support") }
            },
            dismissButton = { TextButton(onClick = { open = null }) { Text("Fermer") } },
            title = { Text("Rapport de plantage") },
            text = {
                Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState())) {
                    // Monospace keeps stack-trace columns aligned. The enclosing column is capped
                    // at 460dp and scrolls, so long reports scroll inside the dialog.
                    Text(
                        body,
                        style = KrmTheme.font(11).copy(fontFamily = FontFamily.Monospace, lineHeight = 14.sp),
                        color = KrmTheme.Gray.g800,
                    )
                }
            },
        )
    }

    // The count shown comes from the current list, before anything is deleted. On confirm, the
    // entries are read again, so the list falls back to the empty state and the delete action
    // disappears.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(onClick = {
                    CrashLog.clear(context)
                    files = CrashLog.entries(context)
                    confirmClear = false
                }) { Text("Effacer", color = KrmTheme.danger) }
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("Annuler") } },
            title = {},
            text = {
                Text(
                    "Les ${files.size} rapport(s) de plantage enregistrés sur cet appareil seront supprimés.",
                    style = KrmTheme.bodyFont,
                )
            },
        )
    }
}
