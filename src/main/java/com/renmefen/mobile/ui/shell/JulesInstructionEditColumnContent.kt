/*
 * Renders the edit form for one instruction draft as a Compose column of text fields, option
 * buttons, action checkboxes and an auto-send switch. Every edit builds a new draft by copying the
 * `currentDraft` snapshot and writes it into `draftState`. Most edits also clear `dryRunState`, so
 * an earlier dry-run result is not kept for a changed draft. A non-null `busyAction` disables
 * every input, and messages from `fieldErrors` appear under the field whose key they carry. The
 * conditions block and the auto-send switch appear only when the draft's trigger or
 * `InstructionsLogic.canAutoSend` allows them.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmButton
import com.renmefen.mobile.ui.components.KrmButtonVariant
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Each handler copies the `currentDraft` snapshot received by this composition, so an edit is
 * built from what was drawn, not from whatever `draftState` holds at that moment.
 */
@Composable
internal fun InstructionEditForm(
    currentDraft: InstructionDraft,
    modules: Map<String, String>,
    triggers: Map<String, String>,
    draftState: MutableState<InstructionDraft?>,
    dryRunState: MutableState<DryRunResultDto?>,
    busyAction: MutableState<String?>,
    fieldErrors: MutableState<Map<String, String>>,
) {
    // Writing the holder is the only way an edit leaves this form; the draft it holds comes back
    // through `currentDraft`.
    fun setDraft(d: InstructionDraft) {
        draftState.value = d
    }

    // Passing null drops the dry-run result so it no longer describes a draft that has changed.
    fun setDryRun(r: DryRunResultDto?) {
        dryRunState.value = r
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Titre
        KrmTextField(
            label = t("fields.title", "Titre"),
            value = currentDraft.title,
            onValueChange = { setDraft(currentDraft.copy(title = it)); setDryRun(null) },
            enabled = busyAction.value == null,
        )
        // Errors are looked up by the `draft.`-prefixed field key; a missing key shows nothing.
        fieldErrors.value["draft.title"]?.let { err ->
            Text(text = err, color = KrmTheme.danger, style = KrmTheme.captionFont)
        }

        // Instruction
        KrmTextField(
            label = t("fields.instruction", "Consigne"),
            value = currentDraft.instruction,
            onValueChange = { setDraft(currentDraft.copy(instruction = it)); setDryRun(null) },
            singleLine = false,
            minLines = 3,
            enabled = busyAction.value == null,
        )
        fieldErrors.value["draft.instruction"]?.let { err ->
            Text(text = err, color = KrmTheme.danger, style = KrmTheme.captionFont)
        }

        // Module
        if (modules.isNotEmpty()) {
            // `FieldCaption` draws nothing when `T.find` gives null, so the caption may be absent
            // while the buttons still show.
            FieldCaption(T.find("fields.module"))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Map entries are read as code to label; the button shows the label and the draft
                // stores the code.
                modules.forEach { (code, label) ->
                    val selected = currentDraft.module == code
                    // The button whose code matches the draft's module uses the Accent variant.
                    // Unlike most other edits, choosing a module leaves the dry-run result in
                    // place.
                    KrmButton(
                        text = label,
                        onClick = { setDraft(currentDraft.copy(module = code)) },
                        enabled = busyAction.value == null,
                        variant = if (selected) KrmButtonVariant.Accent else KrmButtonVariant.Secondary,
                    )
                }
            }
        }

        // Trigger
        if (triggers.isNotEmpty()) {
            FieldCaption(T.find("fields.trigger"))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                triggers.forEach { (code, label) ->
                    val selected = currentDraft.trigger == code
                    // Choosing a trigger also decides whether the mail conditions block below is
                    // drawn.
                    KrmButton(
                        text = label,
                        onClick = {
                            setDraft(currentDraft.copy(trigger = code))
                            setDryRun(null)
                        },
                        enabled = busyAction.value == null,
                        variant = if (selected) KrmButtonVariant.Accent else KrmButtonVariant.Secondary,
                    )
                }
            }
        }

        // Conditions filtre (declenchement automatique)
        if (currentDraft.trigger == "mail_received") {
            // A draft without conditions is edited against an empty conditions object, and the
            // first edit stores that object in the draft.
            val conditions = currentDraft.conditions ?: InstructionConditionsDto()
            FieldCaption(T.find("fields.conditions"))
            T.find("fields.any_value_hint")?.let { hint ->
                Text(text = hint, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
            }
            // The field shows the term list joined into one string, and each keystroke splits the
            // text back into a list through `InstructionsLogic`. Only the subject terms change;
            // the other condition lists are copied over unchanged.
            KrmTextField(
                label = t("fields.subject_contains", "Objet"),
                value = InstructionsLogic.joinTerms(conditions.subjectContains),
                onValueChange = {
                    setDraft(currentDraft.copy(conditions = conditions.copy(subjectContains = InstructionsLogic.splitTerms(it))))
                    setDryRun(null)
                },
                enabled = busyAction.value == null,
            )
            KrmTextField(
                label = t("fields.from_contains", "Expéditeur"),
                value = InstructionsLogic.joinTerms(conditions.fromContains),
                onValueChange = {
                    setDraft(currentDraft.copy(conditions = conditions.copy(fromContains = InstructionsLogic.splitTerms(it))))
                    setDryRun(null)
                },
                enabled = busyAction.value == null,
            )
            KrmTextField(
                label = t("fields.body_contains", "Contenu"),
                value = InstructionsLogic.joinTerms(conditions.bodyContains),
                onValueChange = {
                    setDraft(currentDraft.copy(conditions = conditions.copy(bodyContains = InstructionsLogic.splitTerms(it))))
                    setDryRun(null)
                },
                enabled = busyAction.value == null,
            )
            fieldErrors.value["draft.conditions"]?.let { err ->
                Text(text = err, color = KrmTheme.danger, style = KrmTheme.captionFont)
            }
        }

        // Allowed actions
        FieldCaption(T.find("fields.allowed_actions"))
        // The hint key depends on whether any action is allowed yet; a null lookup shows no hint.
        val actionsHint = T.find(
            if (currentDraft.allowedActions.isEmpty()) "allowed_actions_none" else "allowed_actions_help",
        )
        actionsHint?.let { hint ->
            Text(text = hint, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
        }
        val actionCatalog = JulesInstructionsEvents.actionCatalog
        // The checkbox list and its error message are drawn only when at least one of the three
        // sources has an entry.
        if (currentDraft.allowedActions.isNotEmpty() || currentDraft.actionLabels.isNotEmpty() ||
            actionCatalog.isNotEmpty()
        ) {
            // `distinct` keeps first-seen order, so allowed actions come first. Example: allowed
            // [a], label keys {b}, catalog keys {a, c} gives [a, b, c].
            val knownActions =
                (currentDraft.allowedActions + currentDraft.actionLabels.keys + actionCatalog.keys).distinct()
            knownActions.forEach { action ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val checked = currentDraft.allowedActions.contains(action)
                    Checkbox(
                        checked = checked,
                        onCheckedChange = { c ->
                            val next = if (c) {
                                // The result is passed through `distinct` below, so checking an
                                // action that is already listed does not add it twice.
                                currentDraft.allowedActions + action
                            } else {
                                // Unchecking can take away the last mail-send action. `autoSend`
                                // then becomes false: it stays true only if it was true and `next`
                                // still holds an entry from `MAIL_SEND_ACTIONS`. Checking an
                                // action never turns auto-send on.
                                currentDraft.allowedActions - action
                            }
                            setDraft(
                                currentDraft.copy(
                                    allowedActions = next.distinct(),
                                    // Retirer l'envoi = desactiver l'envoi auto
                                    autoSend = currentDraft.autoSend &&
                                        next.any { it in InstructionsLogic.MAIL_SEND_ACTIONS },
                                ),
                            )
                            setDryRun(null)
                        },
                        enabled = busyAction.value == null,
                    )
                    // The label comes from the draft's own labels first, then the catalog, and
                    // falls back to the raw action code.
                    Text(
                        text = currentDraft.actionLabels[action]
                            ?: actionCatalog[action]
                            ?: action,
                        color = KrmTheme.Gray.g800,
                        style = KrmTheme.bodyFont,
                    )
                }
            }
            fieldErrors.value["draft.allowed_actions"]?.let { err ->
                Text(text = err, color = KrmTheme.danger, style = KrmTheme.captionFont)
            }
        }

        // Envoi automatique, seulement si InstructionsLogic.canAutoSend l'autorise
        if (InstructionsLogic.canAutoSend(currentDraft)) {
            // When `canAutoSend` returns false the switch is not drawn, but the draft's `autoSend`
            // value is not changed here.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = t("fields.auto_send", "Envoi automatique des mails"),
                    modifier = Modifier.weight(1f),
                    color = KrmTheme.Gray.g800,
                    style = KrmTheme.bodyFont,
                )
                // Toggling auto-send updates the draft but does not clear the dry-run result.
                Switch(
                    checked = currentDraft.autoSend,
                    onCheckedChange = {
                        setDraft(currentDraft.copy(autoSend = it))
                    },
                    enabled = busyAction.value == null,
                )
            }
            // The help text appears only when the lookup finds a string.
            T.find("auto_send_help")?.let { hint ->
                Text(text = hint, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
            }
        }

    }
}

/** Libellé de champ du formulaire ; rien n'est affiché sans texte. */
@Composable
internal fun FieldCaption(text: String?) {
    // A null text draws nothing and takes no space in the column.
    text?.let { Text(it, color = KrmTheme.Gray.g600, style = KrmTheme.captionFont) }
}
