/*
 * Renders the header block of an expense detail screen inside the caller's Column: the title and
 * reference beside a status badge, a divider, then an optional total, a review warning, the
 * validated amount, notes, and links to the affaire and customer. Each optional part appears only
 * when its data is present and non-blank. The affaire and customer rows can also appear when the
 * shared linkErrors state holds a message for them. That state is only read here and never
 * written.
 */
package com.renmefen.mobile.ui.expenses

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.forms.FieldErrorText
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * As a ColumnScope extension, its rows stack directly in the caller's column, and primary colours
 * the total once it is settled.
 */
@Composable
internal fun ColumnScope.detailHeaderSection(
    detail: ExpenseDetail,
    primary: Color,
    linkErrors: MutableState<Map<String, String>>,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // A null or blank title falls back to "Note de frais". The badge label below falls
            // back the same way to expenseStatusLabel.
            Text(detail.title?.takeIf { it.isNotBlank() } ?: "Note de frais", style = KrmTheme.headingFont, color = KrmTheme.Gray.g900)
            detail.reference?.takeIf { it.isNotBlank() }?.let {
                Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
            }
        }
        KrmBadge(detail.status, detail.statusLabel?.takeIf { it.isNotBlank() } ?: expenseStatusLabel(detail.status), domain = "expense_status", key = expenseBadgeKey(detail.status))
    }
    Spacer(Modifier.height(12.dp))
    KrmDivider()
    Spacer(Modifier.height(12.dp))
    // The total row is drawn only when totalText returns non-null. A null amountPending counts as
    // settled, so that total is shown bold at 20 in primary rather than grey at 14.
    ExpenseQuick.totalText(detail.amountPending, detail.totalAmount, detail.captureMode, detail.isMine)?.let { total ->
        val pending = detail.amountPending == true
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text("Total", Modifier.weight(1f), style = KrmTheme.bodyFont, color = KrmTheme.Gray.g700)
            Text(
                total,
                style = if (pending) KrmTheme.font(14, FontWeight.SemiBold) else KrmTheme.font(20, FontWeight.Bold),
                color = if (pending) KrmTheme.Gray.g500 else primary,
            )
        }
    }
    // The warning shows only on someone else's expense (isMine false or null) with a positive
    // count. A null count is treated as zero, and orEmpty covers a null badge text.
    if (detail.isMine != true && (detail.needsReviewCount ?: 0) > 0) {
        Spacer(Modifier.height(8.dp))
        Text(ExpenseQuick.reviewBadge(detail.needsReviewCount).orEmpty(), style = KrmTheme.font(12.5, FontWeight.SemiBold), color = KrmTheme.warning)
    }
    // The validated amount shows only for approved, paid or manager_approved. For example, status
    // "submitted" hides it even when approvedAmount is set.
    detail.approvedAmount?.takeIf { detail.status == "approved" || detail.status == "paid" || detail.status == "manager_approved" }?.let { amount ->
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text("Montant validé", Modifier.weight(1f), style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
            Text(expenseFmtMoney(amount), style = KrmTheme.font(14, FontWeight.SemiBold), color = KrmTheme.success)
        }
    }
    detail.notes?.takeIf { it.isNotBlank() }?.let {
        Spacer(Modifier.height(10.dp))
        Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g600)
    }
    // A link with both id and name null is treated as absent.
    val affaire = detail.affaire?.takeIf { it.id != null || it.name != null }
    val customer = detail.customer?.takeIf { it.id != null || it.name != null }
    // An error under any key opens this column, but rows are built only for affaire_id and
    // customer_id.
    if (affaire != null || customer != null || linkErrors.value.isNotEmpty()) {
        Spacer(Modifier.height(10.dp))
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            listOf(
                Triple("affaire_id", "Affaire", affaire?.label),
                Triple("customer_id", "Client", customer?.label),
            ).forEach { (field, label, value) ->
                if (value != null || linkErrors.value[field] != null) {
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(label, style = KrmTheme.font(12.5, FontWeight.SemiBold), color = KrmTheme.Gray.g500)
                        Text(
                            value ?: "Non renseigné",
                            Modifier.weight(1f),
                            style = KrmTheme.captionFont,
                            color = if (value == null) KrmTheme.danger else KrmTheme.Gray.g800,
                        )
                    }
                    FieldErrorText(linkErrors.value[field])
                }
            }
        }
    }
}
