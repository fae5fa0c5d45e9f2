/*
 * Composables that hold an edit lock on one object for as long as a screen is shown, and that show
 * the lock's status. rememberEditLock keeps one EditLockController per type and id. It acquires
 * the lock once, sends a heartbeat on a timed loop while the state is Editor, and releases the
 * lock when it leaves composition. EditLockBanner reads the controller's state and shows one of
 * three things: a reader warning with view and takeover buttons, an editor notice with a button
 * that opens the compare dialog, or a plain notice. Any error follows. The compare dialog steps
 * through the controller's drafts and sends apply, keep and discard to coroutines launched in its
 * own composition scope.
 */
package com.renmefen.mobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.EditLockLogic
import com.renmefen.mobile.data.EditLockState
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Prend le verrou d'édition de l'objet, l'entretient et le libère à la sortie. */
@Composable
fun rememberEditLock(
    type: String,
    id: String?,
    label: String? = null,
    draft: () -> Map<String, Any?> = { emptyMap() },
): EditLockController {
    val store = LocalAuthStore.current
    // Keyed on type and id only, so a new id creates a new controller and disposes of the old one.
    // A changed label alone keeps the first controller and its first label.
    val controller = remember(type, id) {
        EditLockController(store.session, type, id, label)
    }
    // Reassigned on every recomposition, so the controller always calls the latest lambda, which
    // captures the current form values rather than those of the first composition.
    controller.draftProvider = draft

    // Runs once per controller instance, not on every recomposition.
    LaunchedEffect(controller) { controller.acquire() }

    // Auto-battement pendant l'édition.
    val editor = controller.state as? EditLockState.Editor
    // Keyed on whether the state is Editor, so the loop starts when the state turns Editor and is
    // cancelled when it stops being Editor. If heartbeatSeconds returns 30, each beat waits 30000
    // ms. The interval comes from the lock captured when the effect launched.
    LaunchedEffect(controller, editor != null) {
        if (editor == null) return@LaunchedEffect
        // Checked again after each beat, so the loop ends as soon as a beat or any other call
        // moves the state out of Editor.
        while (controller.state is EditLockState.Editor) {
            delay(EditLockLogic.heartbeatSeconds(editor.lock) * 1000L)
            controller.beat()
        }
    }
    // Libération à la sortie.
    DisposableEffect(controller) {
        // Runs when the composable leaves or when a new type or id replaces the controller.
        onDispose { controller.release() }
    }
    return controller
}

@Composable
fun EditLockBanner(
    lock: EditLockController,
    onApply: ((Map<String, Any?>) -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    // Read once, so the when branches smart-cast one consistent value.
    val st = lock.state

    when (st) {
        is EditLockState.Reader -> {
            Box(KrmTheme.warning, Icons.Filled.Lock) {
                // A notice, when set, takes the place of the standard reader text.
                Text(
                    st.notice ?: EditLockLogic.readerText(st.lock, lock.label),
                    color = KrmTheme.warningText, style = KrmTheme.captionFont,
                )
                // If a notice is shown and the state is not waiting, the standard reader text
                // follows it. While waiting, only the notice is shown.
                if (st.notice != null && !st.waiting) {
                    Text(EditLockLogic.readerText(st.lock, lock.label),
                         color = KrmTheme.warningText, style = KrmTheme.captionFont)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    // Disabled while the controller is busy, so a second request cannot start
                    // during one that is running.
                    KrmSecondaryButton(
                        "Voir ses modifications", modifier = Modifier.weight(1f),
                        enabled = !lock.busy, compact = true,
                        onClick = { scope.launch { openDrafts(lock) } },
                    )
                    // The takeover button appears only when EditLockLogic allows it for this
                    // reader state.
                    if (EditLockLogic.canTakeover(st)) {
                        KrmSecondaryButton(
                            EditLockLogic.takeoverLabel(st.lock),
                            modifier = Modifier.weight(1f),
                            enabled = !lock.busy, accent = KrmTheme.warningText, compact = true,
                            onClick = { scope.launch { takeOver(lock) } },
                        )
                    }
                }
            }
        }
        is EditLockState.Editor -> {
            lock.notice?.let {
                Box(KrmTheme.info, Icons.Filled.Info) {
                    Text(it, color = KrmTheme.Gray.g900, style = KrmTheme.captionFont)
                }
            }
            // Hidden while the dialog is open, so the list of drafts is offered only once.
            if (lock.drafts.isNotEmpty() && !lock.showCompare) {
                KrmSecondaryButton(
                    "${lock.drafts.size} version(s) mise(s) de côté — Comparer",
                    compact = true,
                    onClick = { lock.showCompare = true },
                )
            }
        }
        else -> {
            lock.notice?.let {
                Box(KrmTheme.info, Icons.Filled.Info) {
                    Text(it, color = KrmTheme.Gray.g900, style = KrmTheme.captionFont)
                }
            }
        }
    }

    // Shown after whichever state branch was drawn.
    lock.error?.let { KrmErrorBanner(it) }

    // The dialog indexes drafts directly, so it must only open with at least one draft.
    if (lock.showCompare && lock.drafts.isNotEmpty()) {
        EditLockCompareDialog(lock, onApply)
    }
}

@Composable
private fun Box(tone: Color, icon: ImageVector, content: @Composable () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(KrmTheme.radiusControl))
            .background(KrmTheme.soft(tone))
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(icon, null, tint = tone, modifier = Modifier.size(18.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            content()
        }
    }
}

@Composable
private fun EditLockCompareDialog(
    lock: EditLockController,
    onApply: ((Map<String, Any?>) -> Unit)?,
) {
    val scope = rememberCoroutineScope()
    // The index is kept across recompositions but is never clamped when it is stored. Reads go
    // through coerceIn, so if the index is 2 and the list shrinks to two drafts, drafts[1] is
    // shown.
    var index by remember { mutableIntStateOf(0) }
    var confirmDiscard by remember { mutableStateOf(false) }
    val drafts = lock.drafts
    val current = drafts[index.coerceIn(0, drafts.size - 1)]
    // Buttons that act on a draft appear only when the controller is editor and the dialog is not
    // in read-only mode.
    val canAct = !lock.compareReadOnly && lock.isEditor

    // Tapping outside or pressing back is ignored while a request is running.
    AlertDialog(
        onDismissRequest = { if (!lock.busy) lock.showCompare = false },
        title = {
            Text(
                if (lock.compareReadOnly) "Ses modifications (non enregistrées)"
                else "Version mise de côté",
                style = KrmTheme.headingFont,
            )
        },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The position line is shown only when there is more than one draft, using the
                // same clamped index as current.
                if (drafts.size > 1) {
                    Text("Version ${index.coerceIn(0, drafts.size - 1) + 1} sur ${drafts.size}",
                        color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                }
                // A heading for the selected draft, then each of its warnings in danger colour.
                Text(EditLockLogic.header(current),
                    color = KrmTheme.Gray.g900, style = KrmTheme.font(13, FontWeight.SemiBold))
                (current.warnings ?: emptyList()).forEach {
                    Text(it, color = KrmTheme.dangerText, style = KrmTheme.font(13, FontWeight.Bold))
                }
                // Then at most 60 changes are listed. A change is shown in danger colour if it
                // empties a field or has the kind line_deleted.
                Text("Comparée à la version enregistrée :",
                    color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                (current.changes ?: emptyList()).take(60).forEach { c ->
                    Text(
                        "• ${EditLockLogic.describe(c)}",
                        color = if (c.emptied == true || c.kind == "line_deleted") KrmTheme.dangerText
                        else KrmTheme.Gray.g900,
                        style = KrmTheme.captionFont,
                    )
                }
                if (canAct) {
                    Text(
                        "Rien n'est enregistré tant que vous n'avez pas choisi puis cliqué sur Enregistrer.",
                        color = KrmTheme.Gray.g500, style = KrmTheme.captionFont,
                    )
                    // Resuming a draft needs a handler from the caller. Without onApply, only keep
                    // and discard are offered.
                    if (onApply != null) {
                        KrmPrimaryButton(
                            "Reprendre ses modifications",
                            enabled = !lock.busy,
                            onClick = { scope.launch { applyDraft(lock, current, onApply) } },
                        )
                    }
                    KrmSecondaryButton(
                        "Garder de côté", enabled = !lock.busy,
                        onClick = { scope.launch { keepDraft(lock, current) } },
                    )
                    // Discarding takes two taps. The first only arms the confirmation, and the
                    // second disarms it before it launches the discard.
                    if (!confirmDiscard) {
                        KrmSecondaryButton("Écarter", accent = KrmTheme.danger,
                            enabled = !lock.busy, onClick = { confirmDiscard = true })
                    } else {
                        KrmSecondaryButton("Confirmer : écarter cette version",
                            accent = KrmTheme.danger, enabled = !lock.busy,
                            onClick = {
                                confirmDiscard = false
                                scope.launch { discardDraft(lock, current) }
                            })
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { lock.showCompare = false }, enabled = !lock.busy) { Text("Fermer") }
        },
        dismissButton = if (drafts.size > 1) {{
            // Moves to the next draft and wraps around: with three drafts the index goes 0, 1, 2,
            // 0. The button exists only when there is more than one draft.
            TextButton(
                onClick = { index = (index + 1) % drafts.size },
            ) { Text("Suivante") }
        }} else null,
    )
}
