/*
 * Renders one toggle chip per address: the customer's known recipients first, then selected
 * addresses not among them. Selection lives in a shared snapshot list.
 */
package com.renmefen.mobile.ui.customers

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.renmefen.mobile.ui.components.KrmChip

internal class CustomerEmailRecipientChips(
    private val emailData: CustomerEmailData,
    private val selected: SnapshotStateList<String>,
) {
    @Composable
    fun FlowRowScope.Content() {
        // A label is "name <email>" when the name is non-blank; otherwise it is the bare email.
        val primary = emailData.recipients.orEmpty().map { recipient ->
            recipient.email to (
                recipient.name
                    ?.takeUnless { it.isBlank() }
                    ?.let { "$it <${recipient.email}>" }
                    ?: recipient.email
                )
        }
        // Selected addresses that are not among the customer's known recipients
        val custom = selected
            .filter { custom -> emailData.recipients.orEmpty().none { it.email == custom } }
            .map { it to it }
        (primary + custom).forEach { (email, label) ->
            KrmChip(label, email in selected) {
                // Tapping toggles membership in the shared list. Deselecting a custom address
                // drops its chip on recomposition, since it was shown only while selected.
                if (email in selected) selected.remove(email) else selected.add(email)
            }
        }
    }
}
