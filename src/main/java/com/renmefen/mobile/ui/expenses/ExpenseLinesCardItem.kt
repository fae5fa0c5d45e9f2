/*
 * Renders a set of expense lines as one lazy-list item, wiring each row's actions to screen-level
 * state. The row callbacks never run an action themselves: they store the target line or file in a
 * state holder for the screen to act on. Receipt files are cached in a map keyed by uuid, so a row
 * reuses a file that is already resolved. While busy is true, delete, edit and complete are
 * disabled.
 */
package com.renmefen.mobile.ui.expenses

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository

/**
 * One "KrmCard" carrying every line, separated by a thin divider.
 *
 * Screen state is read and written through the given [MutableState] holders.
 */
internal class ExpenseLinesCardItem(
    private val lines: List<ExpenseLine>,
    private val detail: ExpenseDetail,
    private val canEdit: Boolean,
    private val canModify: Boolean,
    private val gedRepo: GedRepository?,
    private val receiptFilesState: MutableState<Map<String, GedFile>>,
    private val busyState: MutableState<Boolean>,
    private val completingState: MutableState<ExpenseLine?>,
    private val viewingState: MutableState<GedFile?>,
    private val deletingLineState: MutableState<ExpenseLine?>,
    private val editingLineState: MutableState<ExpenseLine?>,
) {

    /**
     * Declared as operator invoke so the object can be called like a composable, with the lazy
     * item's scope as receiver.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) = scope.run {
        // Zero padding lets the rows and dividers reach the card's edges.
        KrmCard(
            padding = 0.dp,
        ) {
            lines.forEachIndexed { idx, line ->
                val chantierLabel = ExpenseLinks.summary(ExpenseLinks.lineAffaire(line, detail), ExpenseLinks.lineCustomer(line, detail))
                // The resolved receipt is null when the line has no receiptUuid or it is not
                // cached yet. onResolved assigns a new map so Compose sees the change. Callbacks
                // that capture the line are remembered with the line as key.
                ExpenseLineRow(
                    line = line,
                    linkText = chantierLabel,
                    gedRepo = gedRepo,
                    resolved = line.receiptUuid?.let { receiptFilesState.value[it] },
                    onResolved = remember {
                        { f: GedFile ->
                            receiptFilesState.value = receiptFilesState.value + (f.uuid to f)
                        }
                    },
                    canDelete = canEdit && !busyState.value,
                    onOpenReceipt = remember { { f: GedFile -> viewingState.value = f } },
                    onDelete = remember(line) { { deletingLineState.value = line } },
                    canEdit = canModify && !busyState.value,
                    onEdit = remember(line) { { editingLineState.value = line } },
                    amountText = ExpenseQuick.lineAmountText(line, detail.amountPending, detail.isMine),
                    // Flag « à contrôler » : jamais sur ses propres notes.
                    review = detail.isMine != true && line.needsReview == true,
                    // Icône « valider » : hors de ses propres notes, si la ligne peut être
                    // complétée et qu'aucune action n'est en cours.
                    onComplete = if (detail.isMine != true && ExpenseQuick.canComplete(detail.can, line) && !busyState.value) {
                        // When any condition fails, null is passed and no complete callback is
                        // given to the row.
                        remember(line) { { completingState.value = line } }
                    } else null,
                )
                // Dividers go only between rows: three lines (lastIndex 2) get dividers after idx
                // 0 and 1, and an empty list draws nothing.
                if (idx < lines.lastIndex) KrmDivider(indent = 14.dp)
            }
        }
    }
}
